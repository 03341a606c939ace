/*
 * Wraps a SmartAMMMessageQueueClient so callers do not run client work on their own thread. Each
 * command (connect, transmit, subscribe, ping and so on) becomes an Executable on one
 * single-threaded daemon executor, so commands run one at a time in the order they were submitted.
 * The client's connection events and ping replies come back through anonymous listeners that queue
 * Executables too, so they take their turn with the commands. Incoming messages and status updates
 * are filtered for each registered IMessageListener and passed to that listener's own
 * single-threaded executor, with optional decryption first. Command replies, remote host monitor
 * events and exceptions go straight to the set listener on the calling thread, or are logged when
 * none is set.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.common.DaemonThreadFactory;
import com.belrarix.amm.common.IExceptionListener;
import com.belrarix.amm.crypto.TelegramCryptoFactory;
import com.belrarix.amm.gateway.Gateway;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.TransportStatus;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.TelephoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Asynchronous wrapper around SmartAMMMessageQueueClient
 * 
 * Commands and connection events are handled in order on its own executor thread,
 * messages are delivered to each listener on that listener's own thread
 * 
 *
 */
public class AsyncServerConnector implements ICommandReplyListener, IMessageListener, IExceptionListener, IRemoteHostMonitorListener {
	
	static private Logger log = LoggerFactory.getLogger(AsyncServerConnector.class);

	private SmartAMMMessageQueueClient client;

	private IConnectionListener connListener;	
	/**
	 * Maps each registered listener to its wrapper, which holds its SAP filter and its delivery
	 * thread. A listener has at most one entry, and the add, remove and deliver methods change or
	 * walk the map under this object's lock.
	 */
	private Map<IMessageListener, AsyncMessageSubscriberWrapper> msgListeners;
	private ICommandReplyListener cmdReplyListener;
	private IExceptionListener exceptionListener;
	private IControlListener controlListener;
	private IRemoteHostMonitorListener remoteHostMonitorListener;

	/**
	 * The single worker thread that runs every Executable in submission order. Connection events
	 * from the client share this queue with user commands.
	 */
	private ExecutorService executor;

	/**
	 * These are read only when the queued Connect action runs. If connect is called twice before
	 * the first action runs, both actions use the second call's values.
	 */
	private String uri, queue;

	/**
	 * Shared by transmitEncrypted and Delivery. Each use first calls init with that gateway's key
	 * and unique id.
	 */
	private TelegramCryptoFactory cryptoFactory;

	/**
	 * Looked up by remote host id to find the key for encryption and, when decrypt is set, for
	 * decrypting incoming telegrams. The first two constructors leave it null and turn decrypt
	 * off.
	 */
	private IGatewayRepository gateways;
	private boolean decrypt;

	public AsyncServerConnector() {
		this(5, null, false);
	}

	public AsyncServerConnector(int maxTelegrams) {
		this(maxTelegrams, null, false);
	}

	public AsyncServerConnector(IGatewayRepository gateways, boolean decrypt) {
		this(5, gateways, decrypt);
	}
	
	/**
	 * Registers this connector as the client's message, command reply and exception listener. It
	 * passes null for uri and queue because connect supplies them later through the Connect
	 * action.
	 */
	public AsyncServerConnector(int maxTelegrams, IGatewayRepository gateways, boolean decrypt) {
		this.gateways = gateways;
		this.decrypt = decrypt;
		this.cryptoFactory = new TelegramCryptoFactory();
		
		this.executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("async-conn"));

		// Each boolean event maps to its own Action value, so an Executable needs no extra field
		// to carry the flag.
		this.client = new SmartAMMMessageQueueClient(maxTelegrams, new IConnectionListener() {

			@Override
			public void disconnected() {
				executor.execute(new Executable(Action.Disconnected));
			}

			@Override
			public void connected(boolean isConnected) {
				executor.execute(new Executable(isConnected ? Action.ConnectedTrue : Action.ConnectedFalse));
			}

			@Override
			public void online(boolean isOnline) {
				executor.execute(new Executable(isOnline ? Action.Online : Action.Offline));
			}
		}, this, this, this, null, null);
		
		client.setControlListener(new IControlListener() {
			
			@Override
			public void pingReply(String requestId) {
				executor.submit(new Executable(Action.PingReply).requestId(requestId));
			}
		});

		// The client reports monitor events here, and onRemoteHostOnline and onRemoteHostOffline
		// pass them on to the listener set through setRemoteHostMonitorListener.
		client.setRemoteHostMonitorListener(this);

		msgListeners = new HashMap<IMessageListener, AsyncMessageSubscriberWrapper>();
		
		log.debug("AsyncServerConnector auto-decrypt: " + (decrypt ? "yes" : "no"));
	}

	public void connectionListener(IConnectionListener listener) {
		connListener = listener;
	}

	/**
	 * Subscribes the listener to every source SAP. For a listener that is already registered, this
	 * only sets the flag; its SAP list and its delivery thread stay as they are.
	 */
	public synchronized void addMessageListener(IMessageListener listener) {
		if (listener != null) {
			if (msgListeners.containsKey(listener)) {
				msgListeners.get(listener).subscribeToAll = true;
			} else {
				msgListeners.put(listener, new AsyncMessageSubscriberWrapper(listener, true));
			}
		}
	}

	/**
	 * Adds one source SAP to the listener's filter, creating a wrapper with the all flag off if
	 * needed. A repeated SAP is stored once. If the listener already has all set, the SAP is
	 * recorded but has no effect until removeMessageListener clears the flag.
	 */
	public synchronized void addMessageListener(IMessageListener listener, int sourceSap) {
		if (listener != null) {
			AsyncMessageSubscriberWrapper sub = null;
			if (msgListeners.containsKey(listener)) {
				sub = msgListeners.get(listener);
			} else {
				sub = new AsyncMessageSubscriberWrapper(listener, false);
				msgListeners.put(listener, sub);
			}
			
			sub.addSapId(sourceSap);
		}
	}

	/**
	 * Clears only the subscribe-to-all flag. The wrapper stays while SAP entries remain: a
	 * listener added for SAP 5 and then for all still receives SAP 5 after this call.
	 */
	public synchronized void removeMessageListener(IMessageListener listener) {
		if (listener != null && msgListeners.containsKey(listener)) {
			AsyncMessageSubscriberWrapper sub = msgListeners.get(listener);
			sub.subscribeToAll = false;
			if (!sub.valid()) {
				msgListeners.remove(listener);
				sub.exec.shutdown();
			}			
		}
	}

	/**
	 * Once the flag is off and the SAP list is empty, the wrapper leaves the map and its executor
	 * shuts down. Deliveries already queued still run, but the listener gets no new ones.
	 */
	public synchronized void removeSapIdSubscription(IMessageListener listener, int sourceSap) {
		if (listener != null && msgListeners.containsKey(listener)) {
			AsyncMessageSubscriberWrapper sub = msgListeners.get(listener);
			sub.removeSapId(sourceSap);
			if (!sub.valid()) {
				msgListeners.remove(listener);
				sub.exec.shutdown();
			}			
		}
	}

	public void commandReplyListener(ICommandReplyListener listener) {
		cmdReplyListener = listener;
	}
	
	public void setControlListener(IControlListener listener) {
		controlListener = listener;
	}

	public void setRemoteHostMonitorListener(IRemoteHostMonitorListener listener) {
		remoteHostMonitorListener = listener;
	}

	public void exceptionListener(IExceptionListener listener) {
		exceptionListener = listener;
	}

	/**
	 * Only stores the target and queues the connection. Its outcome reaches connListener through
	 * connected on the executor thread.
	 */
	public void connect(String uri, String queue) {
		this.uri = uri;
		this.queue = queue;
		executor.submit(new Executable(Action.Connect));
	}

	/**
	 * The queued action unsubscribes everything and disconnects the client, then queues a
	 * Disconnected event.
	 */
	public void disconnect() {
		executor.submit(new Executable(Action.Disconnect));
	}
	
	public void ping() {
		executor.submit(new Executable(Action.Ping));
	}
	
	/**
	 * Calls the client directly on the caller's thread, not through the executor.
	 */
	public boolean onlineCheck(long timeout) {
		return client.onlineCheck(timeout);
	}

	public void transmit(SmartAMMTransport message) {
		transmit(message, false);
	}

	/**
	 * The send result is reported later, as a status update to the message listeners, when the
	 * Transmit action runs.
	 */
	public void transmit(SmartAMMTransport message, boolean subscribeToResponse) {
		executor.submit(new Executable(Action.Transmit).telegram(message).autoSubscribeOnTransmit(subscribeToResponse));
	}
	
	//only transmits if the target gateway is known to the repository and authorized
	public boolean transmitEncrypted(SmartAMMTransport message) {
		return transmitEncrypted(message, false);
	}
	
	/**
	 * Encrypts the telegram in place, on the caller's thread and under this object's lock, then
	 * queues the same Transmit action that transmit uses. It returns false and queues nothing when
	 * the gateway is unknown, is not authorized or encryption fails. A true result only means the
	 * telegram was queued.
	 */
	public synchronized boolean transmitEncrypted(SmartAMMTransport message, boolean autoSubscribe) {	
		Gateway g = gateways.getGateway(message.getRemoteHostId());
		if (g != null && g.isAuthorized()) {
			cryptoFactory.init(g.getEncryptionKey(), g.getUniqId());
			if (cryptoFactory.encryptTelegram(message.getTelegram())) {
				executor.submit(new Executable(Action.Transmit).telegram(message).autoSubscribeOnTransmit(autoSubscribe));
				return true;
			}
		}
		return false;
	}

	public void getRemoteHostIdList() {
		executor.submit(new Executable(Action.GetIds));
	}

	/**
	 * A single id is wrapped in a list because Executable carries lists. GetStatus reads only
	 * element 0.
	 */
	public void getRemoteHostStatusUpdate(String id) {
		List<String> tmp = new ArrayList<String>();
		tmp.add(id);
		executor.submit(new Executable(Action.GetStatus).remoteHostIds(tmp));
	}

	/**
	 * AddRemoteHost also reads only the first id, together with the address.
	 */
	public void addRemoteHost(String id, AbstractNetworkAddress<?> address) {
		List<String> tmp = new ArrayList<String>();
		tmp.add(id);
		executor.submit(new Executable(Action.AddRemoteHost).remoteHostIds(tmp).address(address));
	}

	public void subscribeIDs(List<String> ids) {
		executor.submit(new Executable(Action.Subscribe).remoteHostIds(ids));
	}

	public void subscribeTels(List<TelephoneNumber> telephoneNumbers) {
		executor.submit(new Executable(Action.Subscribe).telephoneNumbers(telephoneNumbers));
	}

	public void subscribe(String id) {
		List<String> tmp = new ArrayList<String>();
		tmp.add(id);
		subscribeIDs(tmp);
	}

	public void subscribe(TelephoneNumber tel) {
		List<TelephoneNumber> tmp = new ArrayList<TelephoneNumber>();
		tmp.add(tel);
		subscribeTels(tmp);
	}

	/**
	 * The all flag outranks any ids or numbers in the Subscribe action.
	 */
	public void subscribeAll() {
		executor.submit(new Executable(Action.Subscribe).subscribeAll(true));
	}

	public void unsubscribeAll() {
		executor.submit(new Executable(Action.Unsubscribe).subscribeAll(true));
	}

	public void unsubscribeIDs(List<String> ids) {
		executor.submit(new Executable(Action.Unsubscribe).remoteHostIds(ids));
	}

	public void unsubscribeTels(List<TelephoneNumber> telephoneNumbers) {
		executor.submit(new Executable(Action.Unsubscribe).telephoneNumbers(telephoneNumbers));
	}

	public void unsubscribe(String id) {
		List<String> tmp = new ArrayList<String>();
		tmp.add(id);
		unsubscribeIDs(tmp);
	}

	public void unsubscribe(TelephoneNumber tel) {
		List<TelephoneNumber> tmp = new ArrayList<TelephoneNumber>();
		tmp.add(tel);
		unsubscribeTels(tmp);
	}

	@Override
	public void message(SmartAMMTransport message) {
		if (msgListeners.size() > 0) {
			deliverMessageToMessageListeners(message);				
		} else {
			log.warn("ServerConnector.message called, but no messageListeners available");
		}
	}

	@Override
	public void statusUpdate(SmartAMMTransport message, String replyId) {
		if (msgListeners.size() > 0) {
			deliverStatusUpdateToMessageListeners(message, replyId);
		} else {
			log.warn("statusUpdate called, but no messageListeners available");
		}
	}

	/**
	 * Command replies skip the executor and run on the thread that calls this connector. The same
	 * holds for the monitor events and exceptions below.
	 */
	@Override
	public void remoteHostsListReply(List<String> remoteHosts, List<Boolean> onlineStatus, List<AbstractNetworkAddress<?>> addresses, String requestId) {
		if (cmdReplyListener != null) {
			cmdReplyListener.remoteHostsListReply(remoteHosts, onlineStatus, addresses, requestId);
		} else {
			log.warn("remoteHostsListReply called, but no CommandReplyListener available");
		}
	}

	@Override
	public void subscriptionReply(boolean subscribed, String requestId) {
		if (cmdReplyListener != null) {
			cmdReplyListener.subscriptionReply(subscribed, requestId);
		} else  {
			log.warn("subscriptionReply called, but no CommandReplyListener available");
		}
	}

	@Override
	public void monitorRemoteHostReply(boolean online, String requestId) {
		if (cmdReplyListener != null) {
			cmdReplyListener.monitorRemoteHostReply(online, requestId);
		} else  {
			log.warn("monitorRemoteHostReply called, but no CommandReplyListener available");
		}
	}

	@Override
	public void addRemoteHostReply(boolean success, String requestId) {
		if (cmdReplyListener != null) {
			cmdReplyListener.addRemoteHostReply(success, requestId);
		} else  {
			log.warn("addRemoteHostReply called, but no CommandReplyListener available");
		}
	}

	@Override
	public void onRemoteHostOnline(String remoteHostId, AbstractNetworkAddress<?> address) {
		if (remoteHostMonitorListener != null) {
			remoteHostMonitorListener.onRemoteHostOnline(remoteHostId, address);
		} else  {
			log.warn("onRemoteHostOnline called, but no RemoteHostMonitorListener available");
		}
	}

	@Override
	public void onRemoteHostOffline(String remoteHostId, AbstractNetworkAddress<?> address) {
		if (remoteHostMonitorListener != null) {
			remoteHostMonitorListener.onRemoteHostOffline(remoteHostId, address);
		} else  {
			log.warn("onRemoteHostOffline called, but no RemoteHostMonitorListener available");
		}
	}
	
	public boolean setClientExpirationTimeMillis(long millis) {
		if (client == null) {
			return false;
		}
		return client.setExpirationTimeMillis(millis);
	}
	
	public long getClientExpirationTimeMillis() {
		if (client == null) {
			return -1;
		}
		return client.getExpirationTimeMillis();
	}
	
	/**
	 * The returned relay has no listener yet. Until the caller sets one with setMessageListener,
	 * the relay's onMessage drops every incoming message.
	 */
	public MessageRelay listenToQueue(String destination) {
		if (client == null) {
			return null;
		}
		return client.subscribeToQueue(destination);
	}
	
	/**
	 * Synchronized so that add and remove calls cannot change the wrapper map during the loop. The
	 * Transmit action also calls the status method below from the executor thread.
	 */
	private synchronized void deliverMessageToMessageListeners(SmartAMMTransport message) {
		for (AsyncMessageSubscriberWrapper sub : msgListeners.values()) {
			sub.message(message);
		}
	}

	private synchronized void deliverStatusUpdateToMessageListeners(SmartAMMTransport message, String replyId) {
		for (AsyncMessageSubscriberWrapper sub : msgListeners.values()) {
			sub.statusUpdate(message, replyId);
		}
	}	
	
	@Override
	public void onException(Throwable t) {
		if (exceptionListener != null) {
			exceptionListener.onException(t);	
		} else {
			log.warn("Error in qeueue client:", t);
		}
	}
	
	/**
	 * Each listener gets its own daemon thread, so a slow listener does not hold up other
	 * listeners or the command executor.
	 */
	private class AsyncMessageSubscriberWrapper implements IMessageListener {
		private IMessageListener listener;
		private List<Integer> requestedSapIds;
		private boolean subscribeToAll;
		private ExecutorService exec; 
		
		public AsyncMessageSubscriberWrapper(IMessageListener listener, boolean subscribeToAll) {
			exec = Executors.newSingleThreadExecutor(new DaemonThreadFactory("async-listener"));
			this.listener = listener;
			requestedSapIds = new ArrayList<Integer>();			
			this.subscribeToAll = subscribeToAll;
		}
		
		/**
		 * Rejects a null transport or telegram. Otherwise the telegram passes when all is set or
		 * when its source SAP is in the list.
		 */
		private boolean isMessageValid(SmartAMMTransport message) {
			return  message != null && 
					message.getTelegram() != null &&			
					(subscribeToAll || requestedSapIds.contains(message.getTelegram().sourceSAP()));
		}
		
		@Override
		public void message(SmartAMMTransport message) {
			if (isMessageValid(message)) {
				exec.submit(new Delivery(message, null));
			}
		}

		@Override
		public void statusUpdate(SmartAMMTransport message, String replyId) {
			if (isMessageValid(message)) {
				exec.submit(new Delivery(message, replyId));
			}	
		}

		public void addSapId(int sapId) {
			if (!requestedSapIds.contains(sapId)) {
				requestedSapIds.add(sapId);
			}
		}

		/**
		 * The parameter is an Integer, so an int argument is boxed and List.remove(Object) removes
		 * that value, not the element at that index.
		 */
		public void removeSapId(Integer sapId) {
			requestedSapIds.remove(sapId);
		}
		
		/**
		 * When this returns false, the wrapper receives nothing, and the remove methods discard
		 * it.
		 */
		public boolean valid() {
			return subscribeToAll || requestedSapIds.size() > 0;
		}
		
		/**
		 * Decryption happens in the constructor, so it runs on the thread that called message or
		 * statusUpdate, before the task is queued. If the gateway is unknown or not authorized,
		 * the telegram is delivered as received.
		 */
		private class Delivery implements Runnable {
			SmartAMMTransport message;
			String messageId;
			
			Delivery(SmartAMMTransport message, String messageId) {
				if (AsyncServerConnector.this.decrypt && message.getTelegram().hasEncryptionHeader()) {
					Gateway gateway = gateways.getGateway(message.getRemoteHostId());										
					if (gateway != null && gateway.isAuthorized()) {
						cryptoFactory.init(gateway.getEncryptionKey(), gateway.getUniqId());
						cryptoFactory.decryptTelegram(message.getTelegram());
					}
				}
							
				this.message = message;
				this.messageId = messageId;
			}
			
			@Override
			public void run() {
				// A null id means a plain message. So when client.transmit returns null, the
				// TransmissionError update reaches the listener through message, not statusUpdate.
				if (messageId != null) {
					listener.statusUpdate(message, messageId);
				} else {
					listener.message(message);
				}				
			}
		}
	}
	
	/**
	 * Connection booleans are split into separate values, such as ConnectedTrue and
	 * ConnectedFalse, so one field describes each event.
	 */
	private enum Action {
		Noop, Ping, PingReply, Connect, Disconnect, ConnectedTrue, ConnectedFalse, Disconnected, Online, Offline, Transmit, GetIds, GetStatus, AddRemoteHost, Subscribe, Unsubscribe
	}

	/**
	 * Carries one action and its arguments. The chained setters fill in the arguments before
	 * submission, and run reads only the fields its action needs.
	 */
	private class Executable implements Runnable {
		private Action action;
		private String requestId;
		
		List<String> remoteHostIds;
		List<TelephoneNumber> telephoneNumbers;
		AbstractNetworkAddress<?> address;
		SmartAMMTransport outboundTelegram;
		boolean subscribeAll;
		boolean autoSubscribe;
		
		Executable(Action action) {
			this.action = action;
		}

		public Executable requestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Executable telegram(SmartAMMTransport message) {
			outboundTelegram = message;
			return this;
		}

		public Executable remoteHostIds(List<String> remoteHostIds) {
			this.remoteHostIds = remoteHostIds;
			return this;
		}

		public Executable telephoneNumbers(List<TelephoneNumber> telephoneNumbers) {
			this.telephoneNumbers = telephoneNumbers;
			return this;
		}

		public Executable address(AbstractNetworkAddress<?> address) {
			this.address = address;
			return this;
		}

		public Executable subscribeAll(boolean subscribeAll) {
			this.subscribeAll = subscribeAll;
			return this;
		}

		public Executable autoSubscribeOnTransmit(boolean subscribeOnTransmit) {
			autoSubscribe = subscribeOnTransmit;
			return this;
		}

		@Override
		public void run() {
			String status = "n/a";
			log.trace("Executing {}", action);			
			
			switch (action) {
			case Noop:
				break;
			case Ping:
				client.ping();
				break;
			case PingReply:
				if (controlListener != null) {
					controlListener.pingReply(requestId);
				}
				break;				
			case Online:
				if (connListener != null) {
					connListener.online(true);
				}
				break;
			case Offline:
				if (connListener != null) {
					connListener.online(false);
				}
				break;
			case ConnectedFalse:
				if (connListener != null) {
					connListener.connected(false);
				}
				break;
			case ConnectedTrue:
				if (connListener != null) {
					connListener.connected(true);
				}
				break;
			case Disconnected:
				if (connListener != null) {
					connListener.disconnected();
				}
				break;
			case Connect:
				client.connect(uri, queue);
				break;
			case Disconnect:
				client.unsubscribeAll();
				client.disconnect(true);
				// Queued rather than called directly, so connListener hears disconnected only
				// after any events the client queued during disconnect.
				executor.execute(new Executable(Action.Disconnected));
				break;
			case Transmit:
				if (outboundTelegram != null) {
					// The client's return value becomes the correlation id of the status update,
					// and null marks a failed send.
					status = client.transmit(outboundTelegram, autoSubscribe);
					if (msgListeners.size() > 0) {
						// The status is set on the telegram before fan-out, so every listener sees
						// Transmission, or TransmissionError when the client returned null.
						outboundTelegram.setStatus(status == null ? TransportStatus.TransmissionError : TransportStatus.Transmission);
						deliverStatusUpdateToMessageListeners(outboundTelegram, status);
					}
				}
				break;
			case GetIds:
				client.getRemoteHostIdList();
				break;
			case GetStatus:
				client.getRemoteHostStatusUpdate(remoteHostIds.get(0));
				break;
			case AddRemoteHost:
				client.addRemoteHost(remoteHostIds.get(0), address);
				break;
			case Subscribe:
				if (subscribeAll) {
					client.subscribeAll();
				} else if (remoteHostIds != null) {
					client.subscribeToIds(remoteHostIds);
				} else if (telephoneNumbers != null) {
					client.subscribeToAddresses(telephoneNumbers);
				}
				subscribeAll = false;
				break;
			case Unsubscribe:
				if (subscribeAll) {
					client.unsubscribeAll();
				} else {
					// Either list may be null. Telephone numbers are copied into a list of the
					// general address type, and ids and numbers go together in one unsubscribe
					// call.
					client.unsubscribe(remoteHostIds, telephoneNumbers == null ? null : new ArrayList<AbstractNetworkAddress<?>>(telephoneNumbers));
				}
				break;
			}

			log.trace("Execution of {} finished", action);
			// After running once, the action becomes Noop, so running this object again does
			// nothing.
			action = Action.Noop;
		}
	}
}
