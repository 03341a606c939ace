/*
 * Registration of transport receivers; removal reports its outcome as a boolean.
 */
package com.belrarix.amm;

public interface ITransportReceptor {
	void addTransportListener(ITransportReceiver transportListener);
	boolean removeTransportListener(ITransportReceiver transportListener);
}
