package com.belrarix.amm.client.settings;

import com.belrarix.amm.client.UserHomeFolderHandler;
import com.belrarix.amm.common.Tools;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings object, used for CRUD operations on a single
 * settings file.
 * In general prefer using {@link UserSettings} for constructing this object.
 * 
 */
public class Settings {
  static private Logger log = LoggerFactory.getLogger(Settings.class);
  
  // Settings to save
  static public class SettingsContainer {
    public ArrayList<Object> items;
    public Date saveTimestamp;
    
    public ArrayList<Object> getItems() {
      if (items == null) {
        items = new ArrayList<>();
      }
      return items;
    }
  }
  
  private File settingsFile;
  private XStream x = new XStream();
    
  private SettingsContainer s;
  
  /**
   * Creates new settings object without any alias name for root node
   * @param filename
   *  Name of the file of this settings. Using absolute path is HIGHLY recommended
   *  but not required. If you try to write into a file 
   *  with only a filename without any prefixed directories, then it is assumed that
   *  the root directory is the directory you can get when calling 
   *  {@link UserHomeFolderHandler#getDefaultUserHomeFolder()}
   */
  public Settings (String filename) {
    // Default XML root node alias is the settings container class name
    // If for some reason there are different root node names during marshalling and unmarshalling, then this will fail. 
    this(filename, null); 
  }
  
  /**
   * Creates settings object with alias for the root XML node
   * @param filename
   *  See {@link Settings#Settings(java.lang.String) for more information}
   * @param rootNode 
   *  Name of root XML node of this settings
   */
  public Settings(String filename, String rootNode) {
    if (!Tools.isNullOrEmpty(rootNode)) {
      x.alias(rootNode, SettingsContainer.class);
    }
    File f = null;
    if (!Tools.isNullOrEmpty(filename)) {
      f = new File(filename);
      if (!f.isAbsolute()) {
        f = new File(UserHomeFolderHandler.getDefaultUserHomeFolder(), filename);
        log.info("Absolute settings filepath: " + f.getPath());
      }
    }
    this.settingsFile = f;
    load();
  }
  
  /**
   * Loads the settings
   * @return false is load operation failed
   */
  public final boolean load() {
    // Check if settingsFile refers to a real file
    if (settingsFile == null) {
      return false;
    }
    if (!settingsFile.exists()) {
      return false;
    }

    // Get object from file and try to cast it to SettingsContainer object
    try (FileReader r = new FileReader(settingsFile)) {
      s = null;

      Object o = x.fromXML(r);
      if ((o != null) && (o instanceof SettingsContainer)) {
        s = (SettingsContainer) o;
        log.debug("Settings successfully loaded [{}]", settingsFile);
        return true;
      }
    } catch (XStreamException ex) {
      // XML error
      log.error("XML Error during settings load", ex);
    } catch (FileNotFoundException ex) {
      // File not found
      log.error("File not found during settings load", ex);
    } catch (IOException ex) {
      // Something went wrong with file/IO
      log.error("I/O or file error during settings load", ex);
    }

    s = new SettingsContainer();
    log.info("Failed loading settings [{}]", settingsFile);
    return false;
  }
  
  /**
   * Saves current loaded settings to file
   * @return false if save operation failed. 
   */
  public boolean flush() {
    if (settingsFile == null || s == null) {
      return false;
    }
    
    // Set save timestamp and serialize newly modified settings object
    s.saveTimestamp = new Date();
    try (FileWriter w = new FileWriter(settingsFile, false)) {
      x.toXML(s, w);
      return true;
    } catch (IOException ex) {
      // Something went wrong with file/IO
      log.error("I/O or file error during settings flush", ex);
    } catch (XStreamException ex) {
      // XML error
      log.error("XML Error during settings flush", ex);
    }
    return false;
  }
  
  /**
   * Returns all items stored in the settings object
   * @return the item array. If settings object not created, then it returns null
   */
  protected ArrayList<Object> getItems() {
    if (s == null) {
      return null;
    }
    return s.getItems();
  }
  
  /**
   * Saves settings object in memory and tries to flush them to file. 
   * If an object of the same object type already exists, then it will be overwritten
   * @param obj
   *  Object to be saved along with the other settings objects specific to this settings file
   * @return boolean for whether the save operation succeeded
   */
  public boolean save(Object obj) {
    if (obj == null || settingsFile == null) {
      return false;
    }
    //  If the settings contain any objects of the same type as the input object,
    //  then remove them first and then add the new object
    if (s == null) {
      // Create new settings and add new object
      s = new SettingsContainer();
      s.getItems().add(obj);
    } else {
      Object rm = get(obj.getClass());
      if (rm != null) {
        s.getItems().remove(rm);
      }
      s.getItems().add(obj);
    }
    
    // Save to file
    log.debug("Saving setting of type [{}]", obj.getClass());
    return flush();
  }
  
  /**
   * Get specific type of settings object as the given return type
   * @param <T>
   * @param type
   *  The type of object that is being retrieved
   * @return type object if available. Otherwise null
   * 
   */
  public <T> T get(Class<? super T> type) {
    if (type == null || s == null || s.getItems().isEmpty()) {
      log.info("Failed to get setting of type [{}]", type);
      return null;
    }
    T res = null;
    for (Object o : s.getItems()) {
      if (o.getClass().equals(type)) {
        res = (T)o;
        break;
      }
    }
    if (res != null) {
      log.debug("Retrieved setting of type [{}]", type.getCanonicalName());
    } else {
      log.info("Failed to get setting of type [{}]", type.getCanonicalName());
    }
    return res;
  }
  
  
}
