package com.belrarix.amm.common;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * A class for wrapping an object with a close method as an instance of {@link AutoCloseable}.
 * <p>
 * The purpose is to enable the wrapping of any other object which has a <code>void close()</code> or
 * equivalent method that can be renamed to fit in a try-with-resources statement.
 */
public class AnyCloseable<T> implements AutoCloseable {

	/**
	 * Shared empty arrays for looking up and invoking the zero-argument close method.
	 */
	private static Class<?> []NO_ARGS_TYPES = new Class[0];
	private static Object []NO_ARGS = new Object[0];

	/**
	 * The object to wrap
	 */
	private T closeObj;
	/**
	 * The close method on the {@link #closeObj}.
	 */
	private Method closeMethod;

	/**
	 * Wraps an object whose close method is named <code>close</code>.
	 *
	 * @param o the object implementing some close method ({@link AutoCloseable#close close()})
	 */
	public AnyCloseable(T o) {
		this(o, "close");
	}

	/**
	 * Only a public method with no parameters, whether declared or inherited, can be found. Any
	 * other name is rejected here with IllegalArgumentException.
	 */
	public AnyCloseable(T o, String closeMethodName) {
		closeObj = Objects.requireNonNull(o, "closeObject must not be null!");
		String methodName = Objects.requireNonNull(closeMethodName, "closeMethodName must not be null!");

		try {
			closeMethod = closeObj.getClass().getMethod(methodName, NO_ARGS_TYPES);
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("closeMethodName doesn't meet the correct criteria. " +
					"See the inner exception for details", e);
		}
	}

	public T getObject() {
		return closeObj;
	}

	/**
	 * Calls the close method of the wrapped object.
	 * <p>
	 * {@inheritDoc}
	 *
	 * @throws Exception from the call of the close method (if any)
	 */
	@Override
	public void close() throws Exception {
		// An exception thrown by the wrapped method reaches the caller wrapped in an
		// InvocationTargetException.
		closeMethod.invoke(closeObj, NO_ARGS);
	}
}
