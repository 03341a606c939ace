package com.belrarix.amm.common;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads resources from the classpath
 *
 */
public class ResourceLoader {
	private static Logger log = LoggerFactory.getLogger(ResourceLoader.class);
	
	/**
	 * <p>Gets the specified resource located <strong>in this jar</strong> 
	 * as an input stream.</p>
	 * 
	 * <p>The format of the resource string is case sensitive and must
	 * correspond with the one of the name parameter</p>
	 * 
	 * @param resourceName The resource located in the jar
	 * @return an InputStream to reach the specified resource
	 */
	public static InputStream getAsStream(String resourceName) {
		// If the context class loader misses, the resource is resolved from this class.
		return getAsStream(ResourceLoader.class, resourceName);
	}
	
	/**
	 * <p>Gets the specified resource located <strong>in this project</strong> 
	 * as an input stream. The current thread's context class loader
	 * is used to access the resource.</p><p>Use this version to 
	 * handle project depending resources and other type. The calling
	 * class is used as base for retrieval of the resource. It does
	 * mean however, that you need to define the path depending on the
	 * project's structure.</p>
	 * 
	 * @param type The type to use when calling resource methods such
	 * 	as the getResourceAsStream() method.
	 * @param resourceName The resource to load from the classpath as a stream.
	 * @return an input stream with the contents of this resource
	 */
	@SuppressWarnings("resource")
	public static InputStream getAsStream(Class<?> type, String resourceName) {
		// Lookups run in this order and stop at the first hit. ClassLoader names take no leading
		// slash, while Class names use one to mean the class path root.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		InputStream stream = null;
		if (contextClassLoader != null) {
			stream = contextClassLoader.getResourceAsStream(resourceName);
		}
		if (stream == null) {
			// The following resource path syntax is is valid for our purpose
			stream = type.getResourceAsStream("/" + resourceName);
		}
		if (stream == null) {
			// Try with the ClassLoader of this class
			stream = (type.getClassLoader()).getResourceAsStream(resourceName);
		}
		// Resolved relative to the package of type. This attempt is made only when a context class
		// loader exists.
		if (stream == null && contextClassLoader != null) {
			// Perhaps just check if it is close to the ones who called
			stream = type.getResourceAsStream("./" + resourceName);
		}
		
		if (stream == null) {
			// Give up
			log.warn("Resource '" + resourceName + "' not found");
		}
		// Returns null when nothing was found. The caller owns any returned stream and must close
		// it.
		return stream;
	}
}
