package com.belrarix.amm.client.settings;

import com.belrarix.amm.client.UserHomeFolderHandler;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.common.util.XStreamUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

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
 * This is an enhanced version of the {@link Settings} class.
 * The general difference is that a settings file can contain unlimited amount of settings objects.
 * The exception to this rule is that there can only be one settings object instance per class.
 * Settings objects shall now be accessed by their class type, but loads the same type into the same
 * XML node. See JavaDoc in the {@link #SettingsEnhanced(java.lang.String, java.lang.String, java.lang.String) constructor} for more information
 * 
 */
public class SettingsEnhanced {
  static private Logger log = LoggerFactory.getLogger(SettingsEnhanced.class);
  
  private File userHomeFolder = null;
  
  private File settingsFile;
  private XStream x = null;
    
  private SettingsContainerEnhanced s;
  private String invalidClass = ""; // Set to class name, when a missing plugin containing that class is detected
  
  /**
   * Creates new settings object without any alias name for root node
   * @param filename
   *  Name of the file of this settings. 
   *  If this is a relative path, then the absolute paht will be this filename in the user home folder
   *  
   * @param userHome
   * Optional argument of user home folder to be used. If null, the {@link UserHomeFolderHandler#getDefaultUserHomeFolder() default user home folder} is used
   * @throws java.io.FileNotFoundException 
   *  Thrown if the filename is relative and no user home folder is available
   */
  protected SettingsEnhanced(String filename, String userHome) throws FileNotFoundException {
    this(filename, userHome, null);
  }
  
  /**
   * Creates settings object with alias for the root XML node. If the alias is missing, then the name of the class
   * {@link SettingsContainerEnhanced} is used
   * @param filename
   *  See {@link #SettingsEnhanced(java.lang.String, java.lang.String) for more information}
   * @param userHome 
   *  See {@link #SettingsEnhanced(java.lang.String, java.lang.String) for more information}
   * @param rootNode 
   *  Name of root XML node of this settings
   * @throws java.io.FileNotFoundException 
   *  Thrown if the filename is relative and no user home folder is available
   */
  protected SettingsEnhanced(String filename, String userHome, String rootNode) throws FileNotFoundException {
    if (userHome != null) {
      userHomeFolder = UserHomeFolderHandler.getUserHomeFolder(userHome);
    } else {
      userHomeFolder = UserHomeFolderHandler.getDefaultUserHomeFolder();
    }
    
    settingsFile = getSettingsFile(filename);
    xStreamEnhanced(rootNode);
    s = new SettingsContainerEnhanced();
  }
  
  private File getSettingsFile(String fileName) throws FileNotFoundException {
    File mySettingsFile = null;
    if (!Tools.isNullOrEmpty(fileName)) {
      File f = new File(fileName);
      if (!f.isAbsolute()) {
        if (userHomeFolder == null) {
          throw new FileNotFoundException("Cannot load settings when user home folder has not been set");
        }
        mySettingsFile = new File(userHomeFolder, fileName);
        log.info("Absolute settings filepath: " + mySettingsFile);
      } else {
        mySettingsFile = f;
        log.info("Relative settings filepath: " + mySettingsFile);
      }
        
    }
    return mySettingsFile;
  }
  
  public boolean doesSettingsExist() {
    return settingsFile != null && settingsFile.exists();
  }
  
  /**
   * Will replace the current loaded settings with the new settings. The new settings are loaded
   * and then saved to this settings file. If filepath is relative and inUserHomeFolder is set,
   * then it will be in the user home folder.
   * @param newSettings
   *  Filepath to the new settings. This must not be empty or null, if you want the overwrite to succeed
   * @param inUserHomeFolder 
   * If true, then settings are assumed to be in current user home folder
   * @param automaticallyDeleteOldSettings
   *  If set, then the new settings file is deleted upon successful overwrite
   * @return true if the settings were overwritten
   * @throws FileNotFoundException 
   *  thrown if the new settings path is relative, inUserHomeFolder is set and no user home folder is available
   */
  public boolean overwriteSettings(String newSettings, boolean inUserHomeFolder, boolean automaticallyDeleteOldSettings) throws FileNotFoundException {
    if (newSettings == null || newSettings.isEmpty()) {
      log.warn("Cannot overwrite existing settings with empty new settings path");
      return false;
    }

    File file;
    if (inUserHomeFolder) {
      file = getSettingsFile(newSettings);
    } else {
      file = new File(newSettings);
    }
    
    log.debug("Attempting to load new settings");
    if (_load(file)) {
      log.debug("Loaded new settings. Attempting to save these settings in real settings path: {}", settingsFile);
      if (flush()) {
        log.debug("Succesfully ovewritten settings from path [{}] to path [{}]", file.getPath(), settingsFile);
        if (automaticallyDeleteOldSettings) {
          log.debug("Deleting settings after overwritng");
          file.delete();
        }
        return true;
      }
    }
    log.info("Failed overwriting settings");
    s = null;
    return false;
  }
    
  public boolean load() {
    log.debug("Attempting to load enhanced settings");
    boolean loadResult = _load(settingsFile);
    if (!loadResult && !invalidClass.isEmpty()) {
      // Retry again, if loading of the same file got a missing plugin and aborted.
      // It will then not load the instances of the missing plugin. So on the next retry,
      // it shall skip these instances
      log.warn("Loading settings failed due to invalid class: {}. Trying again", invalidClass);
      loadResult = _load(settingsFile);
    }
    log.debug("Settings load status: {}", loadResult ? "success" : "failure");
    return loadResult;
  }
  
  private boolean _load(File settingsFile) {
    // Check if settingsFile refers to a real file
    if (settingsFile == null) {
      log.warn("Invalid settings filename");
      return false;
    }
    if (!settingsFile.exists()) {
      log.info("Settings file does not exist: {}", settingsFile);
      return false;
    }

    // Get object from file and try to cast it to SettingsContainer object
    boolean res = false;
    FileReader reader = null;
    try {
      reader = new FileReader(settingsFile);
      s = null;
      Object o = x.fromXML(reader);
      if ((o != null) && (o instanceof SettingsContainerEnhanced)) {
        SettingsContainerEnhanced temp = (SettingsContainerEnhanced) o;
        if (temp.saveTimestamp == null || temp.items == null || temp.items.isEmpty()) {
          // Probably things shall have been unmarshalled correctly
          log.error("Error during enhanced settings load");
        } else {
          s = temp;
          log.debug("Settings successfully loaded [{}]", settingsFile);
          res = true;
        }
      } else {
        log.error("Error during enhanced settings load");
      }
    } catch (XStreamException ex) {
      // XML error
      log.error("XML Error during enhancedsettings load", ex);
    } catch (FileNotFoundException ex) {
      // File not found
      log.error("File not found during settings load", ex);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          log.error("Failed closing file reader", ex);
        }
      }
    }
    if (!res) {
      log.info("Failed loading settings [{}]", settingsFile);
    }
    return res;
  }
  
  /**
   * Saves current loaded settings to file
   * @return false if save operation failed. 
   */
  public boolean flush() {
    if (settingsFile == null || s == null) {
      log.warn("Cannot flush settings not set");
      return false;
    }
    
    // Set save timestamp and clean up objects.
    // In this cleanup, ensure that the SettingsContainer does not contain any SettingsItems
    // with null settings object. 
    s.setSaveTimeNow();
    s.cleanUp();
    
    // Serialize newly modified SettingsContainer object to file
    try (FileWriter writer = new FileWriter(settingsFile, false)) {
      x.toXML(s, writer);
      log.debug("Settings successfully saved [{}]", settingsFile);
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
  
  private void xStreamEnhanced(String rootNode) {
    x = new XStream();
        
    if (!Tools.isNullOrEmpty(rootNode)) {
      x.alias(rootNode, SettingsContainerEnhanced.class);
    }
    x.autodetectAnnotations(true);
    
    // Ensure that items in the SettingsContainerEnhanced are marhsalled and unmarshalled by the custom SettingsItemConverter
    x.addImplicitCollection(SettingsContainerEnhanced.class, "items", "setting", SettingItem.class);
    x.registerConverter(new SettingItemConverter());
    x.registerConverter(XStreamUtil.getColorConverter());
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
    //  then remove them first and then add the new object. This is done in the SettingsContianerEnhanced.set(..)
    if (s == null) {
      // Create new settings and add new object
      s = new SettingsContainerEnhanced();
    }
    s.set(obj);
    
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
    if (type == null || s == null) {
      log.info("Failed to get setting of type [{}]", type);
      return null;
    }
    
    T res = (T)s.get(type);
    
    if (res != null) {
      log.trace("Retrieved setting of type [{}]", type.getCanonicalName());
    } else {
      log.info("Failed to get setting of type [{}]", type.getCanonicalName());
    }
    return res;
  }
  
  /**
   * Removes specific type of settings object
   * @param type
   *  The type of object that is being removed imn the settings file
   * @return boolean for whether an item was successfully removed
   * 
   */
  public boolean remove(Class type) {
    if (type == null || s == null) {
      log.info("Failed to removing setting of type [{}]", type);
      return false;
    }
    
    boolean res = s.remove(type);

    if (res) {
      log.debug("Removed setting of type [{}]", type.getCanonicalName());
    } else {
      log.debug("Failed to remove setting of type [{}]", type.getCanonicalName());
    }
    return res;
  }
  
  // Settings to save
  static public class SettingsContainerEnhanced {
    private ArrayList<SettingItem> items;
    private Date saveTimestamp;
    
    public void setSaveTimeNow() {
      saveTimestamp = new Date();
    }
    
    public <T> T get(Class<T> type) {
      if (items == null) {
        return null;
      }
      
      T res = null;
      for (SettingItem item : items) {
        if (item == null || item.itemObj == null) {
          continue; // Not that likely, but this should not throw an exception
        }
        
        if (item.itemObj.getClass().equals(type)) {
          res = (T)item.itemObj;
          break;
        }
      }
      return res;
    }
    
    public boolean remove(Class type) {
      if (items == null) {
        return false;
      }
      
      SettingItem itemToRemove = null;
      for (SettingItem item : items) {
        if (item == null || item.itemObj == null) {
          continue; // Not that likely, but this should not throw an exception
        }
        
        if (item.itemObj.getClass().equals(type)) {
          itemToRemove = item;
          break;
        }
      }
      if (itemToRemove != null) {
        return items.remove(itemToRemove);
      }
      return false;
    }
    
    public void set(Object obj) {
      if (items == null || obj == null) {
        items = new ArrayList<>();
      }
      
      for (SettingItem item : items) {
        if (item == null || item.itemObj == null) {
          continue; // Not that likely, but this should not throw an exception
        }
        
        if (item.itemObj.getClass().equals(obj.getClass())) {
          items.remove(item);
          break;
        }
      }
      if (obj != null) {
        items.add(new SettingItem(obj));
      }      
    }
    
    public void cleanUp() {
      if (items != null) {
        // Remove any SettingsItems with null settings object
        ArrayList<SettingItem> tempList = (ArrayList<SettingItem>)items.clone();
        for (SettingItem item : tempList) {
          if (item == null || item.itemObj == null) {
            items.remove(item); 
          }
        }
      }
    }
  }
  
  static public class SettingItem {
    public Object itemObj = null;
    public Date saveTimestamp;
    
    public SettingItem(Object itemObj) {
      this.itemObj = itemObj;
      this.saveTimestamp = new Date();
    }
  }
  
  // Defines custom marshalling/unmarshalling for setting item. Does the following:
  //  - Add timestamp for when settings was created and saved
  //  - Add attribute for obj type when marshalling/unmarshalling the obj
  //  - Scraps an entire settings item when it cannot not deserialize the obj, due to missing plugin
  public class SettingItemConverter implements Converter {

    @Override
    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {
      SettingItem item = (SettingItem)o;
      
      if (item.itemObj == null) {
        return; // Skip adding this settings object to the settings list
      }
      
      // Write timestamp node
      writer.startNode("saveTimestamp");
      mc.convertAnother(item.saveTimestamp);
      writer.endNode(); // Return back to first XML level
      
      // Write class type node and image itemObj node
      writer.startNode("itemObj");
      writer.addAttribute("class", item.itemObj.getClass().getName());
      // Autodetected annotations (e.g. @XStreamOmitField) take effect only after the first object
      // of a type has been written, so they are processed before it is
      x.processAnnotations(item.itemObj.getClass());
      mc.convertAnother(item.itemObj);
      writer.endNode(); // Return back to first XML level
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
      SettingItem item = new SettingItem(null);
      while(reader.hasMoreChildren()) {
        reader.moveDown();
        if ("saveTimestamp".equals(reader.getNodeName())) {
          item.saveTimestamp = (Date)uc.convertAnother(item, Date.class);
        } else if ("itemObj".equals(reader.getNodeName())) {
          String className = reader.getAttribute("class");
          if (className.equals(invalidClass)) {
            // Already tried to unmarshall this object and this failed, so skip it
            reader.moveUp();
            continue;
          }

          try {
            Class classType = Class.forName(className);
            item.itemObj = uc.convertAnother(item, classType);
          } catch (ClassNotFoundException | NoClassDefFoundError | XStreamException ex) {
            // Disable trying to unmarshall this object
            log.warn("Failed unmarshalling setting:", ex);
            invalidClass = className;
          }
        }
        reader.moveUp();
      }
      
      return item;
    }

    @Override
    public boolean canConvert(Class type) {
      return type.equals(SettingItem.class);
    }
    
  }
  
  
}
