package com.belrarix.amm.client;

import com.belrarix.amm.common.IExceptionListener;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;

public class SmartAMMMessageQueueClient extends GenericMessageQueueClient<SmartAMMTransport> {
	
	public SmartAMMMessageQueueClient() {
		super();
	}
	
	public SmartAMMMessageQueueClient(int maxTelegramCount) {
		super(maxTelegramCount);
	}
	
	public SmartAMMMessageQueueClient(IConnectionListener connListener, IMessageListener messageListener,
			ICommandReplyListener cmdReplyListener, IExceptionListener exceptionListener, String uri, String queue) {
		this(5, connListener, messageListener, cmdReplyListener, exceptionListener, uri, queue);
	}

	/**
	 * @param maxTelegramCount
	 * 	Max amount of telegrams
	 * @param connListener
	 * 	Attach listener of connection events
	 * @param messageListener
	 * 	Attach listener of telegrams and status updates
	 * @param cmdReplyListener
	 * 	Attach listener of command replies
	 * @param exceptionListener
	 * 	Attach listener of thrown exceptions from queue client
	 * @param uri
	 * 	Endpoint to connect to
	 * @param queue
	 * 	Name of incoming queue
	 */
	public SmartAMMMessageQueueClient(int maxTelegramCount, IConnectionListener connListener, IMessageListener messageListener,
			ICommandReplyListener cmdReplyListener, IExceptionListener exceptionListener, String uri, String queue) {
		super(maxTelegramCount, connListener, messageListener, cmdReplyListener, exceptionListener, uri, queue);				
	}
	
	public SmartAMMMessageQueueClient(IConnectionListener connListener, IGenericMessageListener<SmartAMMTransport> messageListener,
			ICommandReplyListener cmdReplyListener, IExceptionListener exceptionListener, String uri, String queue) {
		super(connListener, messageListener, cmdReplyListener, exceptionListener, uri, queue);				
	}

	
	public SmartAMMMessageQueueClient(int maxTelegramCount, IConnectionListener connListener, IGenericMessageListener<SmartAMMTransport> messageListener,
			ICommandReplyListener cmdReplyListener, IExceptionListener exceptionListener, String uri, String queue) {
		super(maxTelegramCount, connListener, messageListener, cmdReplyListener, exceptionListener, uri, queue);				
	}
	
	public SmartAMMMessageQueueClient(long maxTimeWaitMillis, long expirationCheckInterval, int maxTelegramCount, IConnectionListener connListener, IGenericMessageListener<SmartAMMTransport> messageListener,
			ICommandReplyListener cmdReplyListener, IExceptionListener exceptionListener, String uri, String queue) {
		super(maxTimeWaitMillis, expirationCheckInterval, maxTelegramCount, connListener, messageListener, cmdReplyListener, exceptionListener, uri, queue);
	}
	
	/**
	 *	Gives you a new subscription to a queue.
	 * @param origin
	 * 	The destination that we want to subscribe to
	 * @return
	 * 	Returns a {@link MessageRelay} that has been pre-subscribed the <b>origin</b> destination specified,
	 * 	or null if the subscription failed.
	 * 	Use this relay to attach a listener capable of receiving incoming telegrams.
	 */
	public MessageRelay subscribeToQueue(String origin) {
		MessageRelay msg = new MessageRelay();
		if (!super.subscribeToQueue(origin, msg)) {
			msg = null;
		}
		
		return msg;
	}
	
	private SmartAMMTransport createPingMessage(String network) {
		SmartAMMTelegram ping = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		ping.ackRequired(true);
		ping.destinationSAP(0);
		ping.sourceSAP(192);
		return new SmartAMMTransport(network, ping);	
	}	
	
	/**
	 * @see GenericMessageQueueClient#monitorRemoteHost
	 */	
	public String monitorRemoteHost(String remoteHostId, IRemoteHostMonitorListener listener) {
		return super.monitorRemoteHost(remoteHostId, createPingMessage(remoteHostId), listener);
	}
	
	/**
	 * @see GenericMessageQueueClient#monitorRemoteHost
	 */	
	public String monitorRemoteHost(String remoteHostId, IRemoteHostMonitorListener listener, int healthCheckInterval, int aggressiveness) {
		return super.monitorRemoteHost(remoteHostId, createPingMessage(remoteHostId), listener, healthCheckInterval, aggressiveness);
	}
}
