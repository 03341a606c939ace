package com.belrarix.amm.common;

/**
 * Implement this interface if you are going to be called on shutdown. This is
 * needed input for {@link RuntimeHandler#addSubscriber(IShutdownSubscriber subscriber)}
 * 
 */
public interface IShutdownSubscriber {
	/**
	 * This method will be called on shutdown.
	 */
	public void shutdown();
}
