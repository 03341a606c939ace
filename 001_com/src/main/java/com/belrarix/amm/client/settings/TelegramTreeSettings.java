package com.belrarix.amm.client.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class to hold settings for loading/saving in the telegram tree panel
 * 
 */
public final class TelegramTreeSettings
{
  private List<String> collapseNodeList;
  
  protected TelegramTreeSettings() {
    readResolve();
  }
  
  protected final TelegramTreeSettings readResolve() {
    if (this.collapseNodeList == null) {
      collapseNodeList = new ArrayList<>();
    }
    return this;
  }
  
  public List<String> getCollapseNodeList() {
    return collapseNodeList;
  }
  
  /**
   * If new collapse node has been added to the tree panel
   * AND it has been saved in the settings, then shall this method
   * be used to insert it into this settings object
   * 
   * @param nodeTitle 
   *  New title of the collapse node to be added to treepanel's collapse node list
   * @return 
   *  false if already present, otherwise see {@link ArrayList#add(java.lang.Object)}
   */
  public boolean addToCollapseNodeList(String nodeTitle) {
    if (collapseNodeList.contains(nodeTitle)) {
      return false;
    }
    boolean res = collapseNodeList.add(nodeTitle);
    return res;
  }
  
  /**
   * If a collapse node has been removed from the tree panel
   * AND it has been saved in the settings, then shall this method
   * be used to remove it from this settings object
   * 
   * @param nodeTitle 
   *  String title of the collapse node to be removed
   * @return 
   *  See {@link ArrayList#remove(java.lang.Object)}
   */
  public boolean removeFromCollapseNodeList(String nodeTitle) {
    boolean res = collapseNodeList.remove(nodeTitle);
    return res;
  }
  
  /**
   * Given a node title, this method will return true,
   * if telegram tree panel should be collapsed when loaded/reloaded.
   * 
   * @param nodeTitle
   *  Title of the collapse node to be searched for
   * @return 
   *  Whether this node is in collapse tree list or not
   */
  public boolean isInCollapseNodeList(String nodeTitle) {
    return collapseNodeList.contains(nodeTitle);
  }
  
  /**
   * @return default settings
   */
  static public TelegramTreeSettings getDefaultSettings() {
    // Create object
    TelegramTreeSettings settings = new TelegramTreeSettings();
    
    // Populate with default values
    settings.addToCollapseNodeList("Generic Telegram Transport");
    settings.addToCollapseNodeList("Generic Telegram Transport");
    
    return settings;
  }
}
