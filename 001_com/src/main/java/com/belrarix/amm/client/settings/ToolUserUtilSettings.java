/*
 * Holds one public boolean flag, with no methods or validation.
 */
package com.belrarix.amm.client.settings;

public class ToolUserUtilSettings {
  
  /**
   * Starts false until a caller assigns it.
   */
  public boolean manuallySetUsername;
  
}
