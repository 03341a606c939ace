package com.belrarix.amm.client.settings;

import java.io.File;
import java.io.IOException;

/**
 * Container for all settings related to sequence handling in the plug-in
 *
 */
public final class SequenceSettings {
  
  private String myXMLFilePath = "";
  
  private String myTelegramLogBasePath = "";
  private String myProductionLogBasePath = "";
  
  // Values: none / default / <production db url>
  private String myProductionDBPath = "none";
  private String mySQLUsername = "";
  private String mySQLPassword = "";
  
  /**
   * Retrieves last selected File in the file brower used to choose 
   * which XML to be used for sequences
   * @return Canonical File or null if XML file path is not set
   */
  public File getLastSelectedXMLFile() {
    if (myXMLFilePath == null || myXMLFilePath.isEmpty()) {
      return null;
    }
    File myFile = new File(myXMLFilePath);
    return myFile;
  }
  
  /**
   * Sets the saved telegram XML file
   * @param file
   *  File will be stored with its canonical path
   * @return false if call failed
   */
  public boolean setLastSelectedXMLFile(File file) {
    try {
      myXMLFilePath = file.getCanonicalPath();
    } catch (IOException ex) {
      return false;
    }
    return true;
  }
  
  /**
   * Gets the telegram log base path. The set path is canonical
   * @return the telegram base log path or null if not path set
   */
  public File getTelegramLogBasePath() {
    if (myTelegramLogBasePath == null || myTelegramLogBasePath.isEmpty()) {
      return null;
    }
    return new File(myTelegramLogBasePath);
  }
  
  /**
   * Sets to file path. Will be stored as canonical path
   * @param file
   * @return false if call failed
   */
  public boolean setTelegramLogBasePath(File file) {
    try {
      myTelegramLogBasePath = file.getCanonicalPath();
    } catch (IOException ex) {
      return false;
    }
    return true;
  }
  
  /**
   * Gets the production log base path. The set path is canonical
   * @return the production base log path or null if not path set
   */
  public File getProductionLogBasePath() {
    if (myProductionLogBasePath == null || myProductionLogBasePath.isEmpty()) {
      return null;
    }
    return new File(myProductionLogBasePath);
  }
  
  /**
   * Sets the production log base file path. The path is stored according to its 
   * canonical path
   * @param file
   * @return false if call failed
   */
  public boolean setProductionLogBasePath(File file) {
    try {
      myProductionLogBasePath = file.getCanonicalPath();
    } catch (IOException ex) {
      return false;
    }
    return true;
  }
  
  /**
   * @return true if a custom production DB is given. False otherwise
   */
  public boolean isSubstituteProductionDB() {
    return doLogToProductionDB() && !myProductionDBPath.equals("default");
  }
  
  /**
   * @return true if production log to DB is set
   */
  public boolean doLogToProductionDB() {
    return myProductionDBPath != null && !myProductionDBPath.isEmpty() && !myProductionDBPath.equals("none");
  }
  
  /**
   * @return URL of the DB or null if {@link #isSubstituteProductionDB()} returns false
   */
  public String getProductionDBURL() {
    if (isSubstituteProductionDB()) {
      return myProductionDBPath;
    }
    return null;
  }

  public String getMySQLUsername() {
    return mySQLUsername;
  }

  public String getMySQLPassword() {
    return mySQLPassword;
  }
  
}
