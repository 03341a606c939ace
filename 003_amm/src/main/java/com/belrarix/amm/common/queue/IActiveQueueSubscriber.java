/*
 * Callback through which a subscriber receives each element an active queue delivers.
 */
package com.belrarix.amm.common.queue;

public interface IActiveQueueSubscriber<T> {

	public void elementFromQueue(T rec);
}
