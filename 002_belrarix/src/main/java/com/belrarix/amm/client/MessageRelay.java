/*
 * Fixes the relay's transport type to SmartAMMTransport. subscribeToQueue returns this type.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.transport.SmartAMMTransport;

public class MessageRelay extends GenericMessageRelay<SmartAMMTransport> {
	
	public MessageRelay() {
		super();
	}
	
	public MessageRelay(IMessageListener messageListener, String id) {
		super(messageListener, id);
	}
}
