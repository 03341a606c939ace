package com.belrarix.amm.common;

import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * A small collection of static reflection based operations
 * 
 */
public class Reflection {
	
	/**
	 * Checks if the type to be inspected has a constructor without any parameters
	 * or it has no constructor at all (default constructor available) 
	 * 
	 * @param type the type to check
	 * @return <code>true</code> if there is a constructor with no parameters or
	 * 		   no constructors at all
	 */
	public static boolean hasEmptyOrNoConstructor(Class<?> type) {
		return hasSpecificConstructor(type, (Class<?>[])null);
	}
	

	/**
	 * Checks if the specified type has a constructor with the parameters
	 * listed in <code>paramTypes</code> or no constructor (this implies that
	 * a default empty constructor can be called on the checked type). If 
	 * <code>paramTypes</code> is null, it is interpreted as looking for a 
	 * constructor without any parameters was wanted. 
	 * 
	 * @param type The type to inspect
	 * @param paramTypes the parameters to test for.
	 * @return <code>true</code> if the required constructor is available or
	 * 			if there is no constructor at all.
	 */
	public static boolean hasSpecificConstructor(Class<?> type, Class<?>[] paramTypes) {
		boolean result = false;
		if (type != null) {
			if (paramTypes == null) {
				// A null list is treated as the empty list, so both mean the no-argument
				// constructor.
				paramTypes = new Class<?>[0];
			}
			// With no parameters requested, a type without public constructors returns true at
			// once; otherwise the constructor is looked up. getConstructors lists only public
			// ones, so a type whose constructors are all non-public also yields true.
			if (paramTypes.length > 0 || (result = type.getConstructors().length == 0) == false) {
				try {	// Check for the constructor requested
					// Only public constructors are considered, and getConstructor throws instead
					// of returning null when none matches.
					result = type.getConstructor(paramTypes) != null;
				} catch (NoSuchMethodException e) {
					result = false;	// Required constructor not found
				}
			}
		}
		
		return result;
	}

	/**
	 * Obtain the specified constructor with the single parameter <code>paramType</code>. If the 
	 * constructor isn't available the method will return null.
	 * 
	 * @param type The type to inspect
	 * @param paramType the parameter to test for.
	 * @return the required constructor, or null if it isn't available
	 */
	public static <T> Constructor<T> getSpecificConstructor(Class<T> type, Class<?> paramType) {
		return getSpecificConstructor(type, new Class<?>[] {paramType});
	}

	/**
	 * Obtain the specified constructor with parameters <code>paramTypes</code>. If the 
	 * constructor isn't available the method will return null.
	 * 
	 * @param type The type to inspect
	 * @param paramTypes the parameters to test for.
	 * @return the required constructor, or null if it isn't available
	 */
	public static <T> Constructor<T> getSpecificConstructor(Class<T> type, Class<?>[] paramTypes) {
		Constructor<T> constructor = null;
		try {	// Check for the constructor requested
			// Only a public constructor with exactly these parameter types is found. A missing one
			// yields null rather than an exception.
			constructor = type.getConstructor(paramTypes);
		} catch (NoSuchMethodException e) {
			constructor = null;	// Required constructor not found
		}
		return constructor;
	}
	
	/**
     * <p>
     * Prints the path to and file name for a class, or the class path if
     * the class is not found
     * </p>
     * 
     * @param inputName
     *            The name of the class
     */
    public static void which(String inputName) {
        String name = inputName;
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        // For example, "java.lang.String" becomes "/java/lang/String.class". The leading slash
        // makes the lookup start at the class path root rather than this class's package.
        name = name.replace('.', '/');
        String resourcePathClass = name + ".class";
        // This class is on the class path, so the search goes through the application class
        // loader, which also finds the platform's classes.
        URL result = Reflection.class.getResource(resourcePathClass);
        if (result != null) {
        	System.out.println("\nClass '" + resourcePathClass + "' found in \n'" + result.getFile() + "'");
			return;
		}
        
		System.out.println("\nClass '" + resourcePathClass + "' not found in \n'" +
        		System.getProperty("java.class.path") + "'");
    }
}
