package com.belrarix.amm.common;

/**
 * This interface is handy when an object, running in an other thread than the calling thread,
 * needs to pass an exception to the main thread or some other parent process
 * 
 */
public interface IExceptionListener {
	/**
	 * Called to indicate that an exception should be passed to the main thread
	 * or other parent thread
	 * 
	 * @param e
	 */
	public void onException(Throwable e);
}
