/*
 * Reads version, build and application-name values from a properties resource as soon as an
 * instance is built, and hands them out through plain getters. The constructor calls
 * loadProperties, which opens the stream via ResourceLoader and fills all four fields in one pass.
 */
package com.belrarix.amm.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * Encapsulates the main application info
 *
 */
public class ApplicationInfo {
	/**
	 * The year comes from the system clock once, when the class is first loaded.
	 */
	public final static String COPYRIGHT = 
		    "Copyright " + Calendar.getInstance().get(Calendar.YEAR) + ", Acme Products Ltd";

	public final static String PROPERTIES_FILE = "app.properties";
	public final static String KEY_MAJOR = "version.major";
	public final static String KEY_MINOR = "version.minor";
	public final static String KEY_MAINTENANCE = "version.maintenance";
	public final static String KEY_BUILD_NUMBER = "version.build";
	public final static String KEY_BUILD_DATE = "build.date";
	public final static String KEY_APP_NAME = "application.name";

	private String resource;
	/**
	 * These stay null if reading the resource throws an IOException, since the catch blocks only
	 * print the error.
	 */
	private String version, buildNumber, buildDate, applicationName;
	
	public ApplicationInfo() {
		this(PROPERTIES_FILE);
	}

	public ApplicationInfo(String resourceFile) {
		this.resource = resourceFile;
		loadProperties();
	}

	private void loadProperties() {
		Properties properties = new Properties();
		try (InputStream in = ResourceLoader.getAsStream(resource)) {
			// Go load our properties.  If there ain't any, we'll throw exceptions.
			properties.load(in);
			// Each missing part defaults to "0", so major 2, no minor and maintenance 5 give
			// "2.0.5".
			version = 	properties.getProperty(KEY_MAJOR, "0") + "." +
					 	properties.getProperty(KEY_MINOR, "0") + "." +
					 	properties.getProperty(KEY_MAINTENANCE, "0");
			
			buildNumber = properties.getProperty(KEY_BUILD_NUMBER, "unknown");
			buildDate = properties.getProperty(KEY_BUILD_DATE, "unknown");
			applicationName = properties.getProperty(KEY_APP_NAME, "Acme application");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Thrown if error reading the properties resource
			e.printStackTrace();
		}
	}
	
	public String buildNumber() {
		return buildNumber;
	}

	public String version() {
		return version;
	}

	public String applicationName() {
		return applicationName;
	}

	public String buildDate() {
		return buildDate;
	}

}
