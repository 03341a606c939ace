package com.belrarix.amm.client.settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for managing file paths for input and output to various dialogs and 
 * functions throughout the plugin. The internal structure maps string keys to file paths.
 * Use only the static methods to put and get file paths.
 * 
 */
public final class FilePathSettings {
  static private Logger log = LoggerFactory.getLogger(FilePathSettings.class);
  
  private Map<String, String> filePathMap;
  
  private String _getFilePath(String key) {
    if (filePathMap == null || filePathMap.isEmpty()) {
      return null;
    }
    return filePathMap.get(key);
  }
  
  private void _setFilePath(String key, String path) {
    if (filePathMap == null) {
      filePathMap = new HashMap<>();
    }
    filePathMap.put(key, path);
  }
  
  /**
   * Retrieves a tagged file path stored in settings
   * @param key
   * @return the retrieved file path. Null if failed to find tagged file path in storage or if storage is invalid
   */
  static public File getFilePath(String key) {
    String fileName = null;
    FilePathSettings settings = UserSettings.get(FilePathSettings.class);
    if (settings != null) {
      fileName = settings._getFilePath(key);
    }
    if (fileName == null) {
      return null;
    }
    return new File(fileName);
  }
  
  /**
   * Saves a tagged file path in the settings
   * @param key
   * @param file
   *  The file which will be stored in the settings. Its path will be saved
   */
  static public void setFilePath(String key, File file) {
    setFilePath(key, file.getPath());
  }
  
  /**
   * Saves a tagged file path in the settings
   * @param key
   * @param path 
   *  The path which will be saved in the settings
   */
  static public void setFilePath(String key, String path) {
    FilePathSettings settings = UserSettings.get(FilePathSettings.class);
    if (settings == null) {
      settings = new FilePathSettings();
    }
    settings._setFilePath(key, path);
    log.debug("Updated setting file path with key [{}]: {}", key, path);
    UserSettings.set(settings);    
  }
}
