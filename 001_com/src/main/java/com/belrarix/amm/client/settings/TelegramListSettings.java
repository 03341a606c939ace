package com.belrarix.amm.client.settings;

import com.belrarix.amm.client.telegram.TelegramListModel;

import java.io.File;
import java.io.IOException;

/**
 * Settings used in the telegram list panel
 * 
 */
public final class TelegramListSettings {
  
  private String myFilePath = "";
  
  // View settings
  private boolean useColorCode = true;
  private boolean useAutoScroll = true;
  private TelegramListModel.ViewMode viewMode;
  
  /**
   * Retrieves the file last input file.
   * @return the File within this settings object. Null is returned if file path is empty
   */
  public File getLastSelectedFile() {
    if (myFilePath.isEmpty()) {
      return null;
    }
    File myFile = new File(myFilePath);
    return myFile;
  }
  
  /**
   * Sets the saved file path to given File.
   * @param file
   * Canonical file path will be stored
   * @return false if call failed
   */
  public boolean setLastSelectedFile(File file) {
    try {
      myFilePath = file.getCanonicalPath();
    } catch (IOException ex) {
      return false;
    }
    return true;
  }
  
  /**
   * Gets whether to use color coding or not
   * @return boolean for whether color coding is enabled, or not
   */
  public boolean getUseColorCode() {
    return useColorCode;
  }
  
  /**
   * Sets whether to use color coding or not
   * @param b 
   */
  public void setUseColorCode(boolean b) {
    useColorCode = b;
  }
  
  /**
   * Gets whether to auto scroll the list, when inserting a new telegram
   * @return boolean for whether auto scroll is enabled, or not
   */
  public boolean getUseAutoScroll() {
    return useAutoScroll;
  }
  
  /**
   * Sets whether to auto scroll the list, when inserting a new telegram
   * @param b  
   */
  public void setUseAutoScroll(boolean b) {
    useAutoScroll = b;
  }

  public TelegramListModel.ViewMode getViewMode() {
    return this.viewMode;
  }
  
  public void setViewMode(TelegramListModel.ViewMode mode) {
    this.viewMode = mode;
  }
}
