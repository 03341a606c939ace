/*
 * Contract for components that read their settings from a ConfigurationWrapper and fail with
 * ConfigurationException.
 */
package com.belrarix.amm.config;

public interface IConfigurable {

	public void parseConfiguration(ConfigurationWrapper config) throws ConfigurationException ;
}
