package com.belrarix.amm.client.settings;

/**
 * Marker for a group of settings in {@link UserSettings} that is tagged as deprecated
 * 
 */
public interface DeprecatedSetting {
  
}
