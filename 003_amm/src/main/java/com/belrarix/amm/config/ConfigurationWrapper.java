/*
 * Wraps an Apache Commons hierarchical configuration, built from an XML file, an existing node or
 * a flat key/value map, and exposes typed getters over it. Each getter logs the raw string value
 * at debug level and then does the typed read. A Commons ConversionException is rethrown as the
 * project's checked ConfigurationException, so callers handle one exception type. subset lets
 * components walk into nested sections, and getClass loads implementation classes named in the
 * config.
 */
package com.belrarix.amm.config;

import com.belrarix.amm.common.Tools;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationWrapper {
	private static Logger log = LoggerFactory.getLogger(ConfigurationWrapper.class);
	
	/**
	 * Package-private backing store; autosave has an effect only when it is an XMLConfiguration,
	 * which both the file and map constructors create.
	 */
	HierarchicalConfiguration wrappedConfig;
	
	@SuppressWarnings("serial")
	public ConfigurationWrapper(File file) throws ConfigurationException
	{
		try {
			this.wrappedConfig = new XMLConfiguration(file);
		} catch (org.apache.commons.configuration.ConfigurationException e) {
			log.debug("Error while reading config", e);
			throw new ConfigurationException(e);
		}
		
		// Set after loading so that getString on a missing key returns null instead of throwing;
		// getClass relies on that null to return null.
		this.wrappedConfig.setThrowExceptionOnMissing(false);
	}

	public void autosave(boolean on) {
		// Other configuration types cannot auto-save, so for them the call does nothing.
		if(wrappedConfig instanceof XMLConfiguration) {
			XMLConfiguration c = XMLConfiguration.class.cast(wrappedConfig);
			c.setAutoSave(on);
		}
	}
	
	public ConfigurationWrapper(HierarchicalConfiguration config)
	{
		this.wrappedConfig = config;
	}

	@SuppressWarnings("serial")
	public ConfigurationWrapper(HashMap<String, Object> map)
	{
		// Each map entry is added as a property; with the default expression engine a dotted key
		// such as a.b becomes a nested node.
		this.wrappedConfig = new XMLConfiguration();
		for( Map.Entry<String,Object> entry : map.entrySet() ) {
			wrappedConfig.addProperty(entry.getKey(), entry.getValue());
		}
	}

	public boolean containsKey(String key) {
		return wrappedConfig.containsKey(key);
	}

	public boolean isEmpty() {
		return wrappedConfig.isEmpty();
	}

	public ConfigurationWrapper subset(String key) {
		Configuration base = wrappedConfig.subset(key);
		// Only a hierarchical subset is wrapped; for any other result the method returns null and
		// prints that result's class to standard output.
		if( base instanceof HierarchicalConfiguration ) {
			return new ConfigurationWrapper( HierarchicalConfiguration.class.cast(base) );
		}
		if( base != null) System.out.println( base.getClass() );
		return null;
	}
	
	/**
	 * Reads the class name under key, trims whitespace around it and resolves it; an absent or
	 * empty value yields null, not an error.
	 */
	public <T> Class<? extends T> getClass(String key, Class<T> base) throws ConfigurationException, ClassNotFoundException {
		String keyStr = getString(key);
		
		if( Tools.isNullOrEmpty(keyStr) ) return null;
		
		String className = keyStr.trim();
		
		log.debug("Reading key \"" + key + "\", class: " + className);
		
		return getClassFromName(className, base);
	}
	
	/**
	 * Loads className and throws ConfigurationException unless it is base or a subtype of it; an
	 * unknown name surfaces as ClassNotFoundException. Example: base Number with
	 * "java.lang.Integer" returns Integer.class, while "java.lang.String" throws.
	 */
	public static <T> Class<? extends T> getClassFromName(String className, Class<T> base) throws ConfigurationException, ClassNotFoundException {
		if( Tools.isNullOrEmpty(className) ) return null;
		
		if( !base.isAssignableFrom( Class.forName(className) ) ) {
			throw new ConfigurationException(className + " must be a subclass of: " + base.toString());
		}
		
		return Class.forName(className).asSubclass(base);
	}

	/**
	 * Every typed getter follows this pattern: it first logs the value read as a string, then does
	 * the typed read, and any ConversionException is rethrown as ConfigurationException with the
	 * cause kept.
	 */
	public boolean getBoolean(String key) throws ConfigurationException
	{
		try {
			log.debug("Reading key \"" + key + "\", boolean: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getBoolean(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public byte getByte(String key) throws ConfigurationException
	{
		try {
			log.debug("Reading key \"" + key + "\", byte: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getByte(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public double getDouble(String key) throws ConfigurationException
	{
		try {
			log.debug("Reading key \"" + key + "\", class: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getDouble(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public int getInt(String key) throws ConfigurationException
	{
		try {
			log.debug("Reading key \"" + key + "\", int: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getInt(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public Iterator<?> getKeys() {
		return wrappedConfig.getKeys();
	}
	
	public List<?> getList(String key) throws ConfigurationException {
		try {
			log.debug("Reading key \"" + key + "\", list: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getList(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public long getLong(String key) throws ConfigurationException {
		try {
			log.debug("Reading key \"" + key + "\", long: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getLong(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public Object getProperty(String key) {
		return wrappedConfig.getProperty(key);
	}
	
	public short getShort(String key) throws ConfigurationException {
		try {
			log.debug("Reading key \"" + key + "\", short: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getShort(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public String getString(String key) throws ConfigurationException
	{
		try {
			log.debug("Reading key \"" + key + "\", string: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getString(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}
	
	public String[] getStringArray(String key) throws ConfigurationException
	{
		try {
			log.debug("Reading key \"" + key + "\", string array: " + wrappedConfig.getString(key));
			
			return wrappedConfig.getStringArray(key);
		} catch (ConversionException e) {
			throw new ConfigurationException(e);
		}
	}

	public void dump() {
		this.dump(System.out);
	}

	/**
	 * Walks all keys in the order the configuration iterates them and prints each key, its value
	 * and the value's runtime class, one per line.
	 */
	public void dump(PrintStream out) {
		Iterator<?> itr = wrappedConfig.getKeys();
		while( itr.hasNext() ) {
			String key = itr.next().toString();
			Object obj = wrappedConfig.getProperty(key);
			out.println( key + " : " + obj + " : " + obj.getClass() );
		}
	}
}
