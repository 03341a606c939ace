package com.belrarix.amm.client;

import com.belrarix.amm.common.IExceptionListener;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.common.queue.ActiveQueue;
import com.belrarix.amm.common.queue.IActiveQueueSubscriber;
import com.belrarix.amm.message.AddRemoteHost;
import com.belrarix.amm.message.Command;
import com.belrarix.amm.message.MQTools;
import com.belrarix.amm.message.RemoteHostIdsList;
import com.belrarix.amm.message.RemoteHostMonitoringConfiguration;
import com.belrarix.amm.message.RemoteHostStatusUpdate;
import com.belrarix.amm.message.RemoteHostsSubscription;
import com.belrarix.amm.transport.GenericTelegramTransport;
import com.belrarix.amm.transport.TransportStatus;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericMessageQueueClient<T extends GenericTelegramTransport<?>> implements ExceptionListener,
        MessageListener {

    // =========================================================================
    // Members & constants
    // =========================================================================

    public static final int DEFAULT_SERVER_RECONNECT_ATTEMPTS = 5;

    private static final long DEFAULT_MESSAGE_TIMEOUT_MILLIS = 5 * 1000;

    private static final long SERVER_CHECK_INTERVAL_MILLIS = 5000;

    private static final long SERVER_CHECK_TIMEOUT_MILLIS = 500;

    private static final String MSG_TAG_FAILED_CMD = "GMQC_CMD";

    private static Logger log = LoggerFactory.getLogger(GenericMessageQueueClient.class);

    private String broker;
    private String queue;
    private MessageProducer producer;
    private MessageConsumer consumer;
    private ConnectionFactory factory;
    private Connection connection;
    private Session session;
    private Destination replyDest;

    private IConnectionListener connectionListener;
    private IGenericMessageListener<T> messageListener;
    private ICommandReplyListener commandReplyListener;
    private IControlListener controlListener;
    // Map from remote host id to its listener
    private Map<String, IRemoteHostMonitorListener> remoteHostListeners;
    // Receives the status updates of remote hosts that have no listener of their own
    private IRemoteHostMonitorListener remoteHostMonitorListener;

    private ActiveQueue<MessageWrapper> inboundMessageQueue;
    // Map from correlation id to sent transport, removed again when its status update is received
    private Map<String, T> sentMessages;

    private Set<String> currentRemoteIdSubscriptions;
    private Set<AbstractNetworkAddress<?>> currentNetworkAddressSubscriptions;
    private Map<String, GenericMessageRelay<T>> currentQueueSubscriptions;
    private final Map<String, MessageConsumer> queueConsumers = new HashMap<String, MessageConsumer>();
    private boolean currentSubscribeAll;

    private IExceptionListener exceptionListener;
    private long expirationTimeMillis;
    private boolean disconnecting;

    private String onlineRequestId;
    private Semaphore onlineRequestSemaphore;
    private Timer onlineChecker;
    private long onlineCheckIssuedAt;
    private boolean onlineCheckEnabled;
    private boolean online;
    private boolean wasOnline;
    private boolean reconnectFailed;
    private boolean deliverAllExceptions;
    private String defaultOriginatorId;

    // =========================================================================
    // Constructors
    // =========================================================================

    public GenericMessageQueueClient() {
        this(DEFAULT_SERVER_RECONNECT_ATTEMPTS);
    }

    public GenericMessageQueueClient(int maxReconnectAttempts) {
        this(SERVER_CHECK_INTERVAL_MILLIS, 2500L, maxReconnectAttempts, null, null, null, null,
                null, null);
    }

    public GenericMessageQueueClient(IConnectionListener connectionListener,
            IGenericMessageListener<T> messageListener, ICommandReplyListener commandReplyListener,
            IExceptionListener exceptionListener, String broker, String queue) {
        this(SERVER_CHECK_INTERVAL_MILLIS, 2500L, DEFAULT_SERVER_RECONNECT_ATTEMPTS,
                connectionListener, messageListener, commandReplyListener, exceptionListener, broker, queue);
    }

    public GenericMessageQueueClient(int maxReconnectAttempts, IConnectionListener connectionListener,
            IGenericMessageListener<T> messageListener, ICommandReplyListener commandReplyListener,
            IExceptionListener exceptionListener, String broker, String queue) {
        this(SERVER_CHECK_INTERVAL_MILLIS, 2500L, maxReconnectAttempts, connectionListener,
                messageListener, commandReplyListener, exceptionListener, broker, queue);
    }

    public GenericMessageQueueClient(long checkIntervalMillis, long checkTimeoutMillis, int maxReconnectAttempts,
            IConnectionListener connectionListener, IGenericMessageListener<T> messageListener,
            ICommandReplyListener commandReplyListener, IExceptionListener exceptionListener, String broker,
            String queue) {

        this.broker = broker;
        this.queue = queue;
        this.onlineCheckEnabled = maxReconnectAttempts >= 0;
        this.reconnectFailed = maxReconnectAttempts < 1;
        this.onlineRequestSemaphore = new Semaphore(0);
        this.remoteHostListeners = new HashMap<String, IRemoteHostMonitorListener>();
        this.currentRemoteIdSubscriptions = new HashSet<String>();
        this.currentNetworkAddressSubscriptions = new HashSet<AbstractNetworkAddress<?>>();
        this.sentMessages = new ConcurrentHashMap<String, T>();

        setConnectionListener(connectionListener);
        setMessageListener(messageListener);
        setCommandReplyListener(commandReplyListener);
        setExceptionListener(exceptionListener);

        this.inboundMessageQueue = new ActiveQueue<MessageWrapper>(new IActiveQueueSubscriber<MessageWrapper>() {

            @Override
            public void elementFromQueue(MessageWrapper element) {
                handleIncomingMessages(element);
            }
        }, "MessageQueueClient inbound message queue");

        if (onlineCheckEnabled) {
            long effectiveIntervalMillis = checkIntervalMillis;
            long effectiveTimeoutMillis = checkTimeoutMillis;

            // Make sure check interval and timeout are in proper ranges
            if (checkIntervalMillis < 100) {
                effectiveIntervalMillis = SERVER_CHECK_INTERVAL_MILLIS;
                log.info("Server check interval set to " + effectiveIntervalMillis + "; " + checkIntervalMillis
                        + " is too low");
            }
            if (checkTimeoutMillis < 100) {
                effectiveTimeoutMillis = effectiveIntervalMillis / 2;
                log.info("Server check timeout set to " + effectiveTimeoutMillis + "; " + checkTimeoutMillis
                        + " is too low");
            }

            // The onlineChecker timer will check background if the server is online. If not online,
            // and automatic server reconnection is in use, this timer will also handle reconnection
            // attempts and re-subscription. When repeated reconnection attempts fail, as defined by
            // maxReconnectAttempts, onlineChecker will initiate a disconnect
            this.onlineChecker = new Timer("Server monitor (" + effectiveIntervalMillis + ")", true);
            log.info("Checking server availability every " + effectiveIntervalMillis + " ms with a ping timeout of "
                    + effectiveTimeoutMillis + " ms");

            final long pingTimeoutMillis = effectiveTimeoutMillis;
            this.onlineChecker.schedule(new TimerTask() {
                int reconnectAttempts = 0;
                boolean prevOnline = false;
                // Only a new connection lacks the subscriptions and replies of the previous one
                boolean reconnected = false;

                @Override
                public void run() {
                    // Do not attempt anything here unless client code has actively connected
                    if (!wasOnline)
                        return;

                    if (!online) {
                        // Nothing more is done once the client is actively disconnecting or the
                        // server has been given up
                        if (reconnectFailed || disconnecting)
                            return;

                        // If reconnect not in use, treat the server as disconnected
                        if (maxReconnectAttempts <= 0) {
                            log.warn("Server unavailable. Reconnect not attempted!");
                            reconnectFailed = true;
                            doDisconnected(false);
                        } else {
                            // Only retry to reconnect in case we're not actively disconnecting
                            // and reconnecting has not failed. If the reconnect fails,
                            // the boolean "online" will be false.
                            online = connect(true);
                            reconnected = true;

                            log.trace("Connect " + (online ? "succeeded" : "failed"));
                            if (!online) {
                                reconnectAttempts++;
                                if (reconnectAttempts >= maxReconnectAttempts) {
                                    reconnectFailed = true;
                                    log.warn("Server unavailable after " + reconnectAttempts
                                            + " attempts to reconnect");

                                    doDisconnected(false);
                                } else
                                    log.debug("Reconnect attempt " + reconnectAttempts + " failed");
                            }
                        }
                    } else
                        online = onlineCheck(pingTimeoutMillis);

                    if (online) {
                        if (!prevOnline) {
                            log.info("Server online!");

                            reconnectFailed = false;
                            reconnectAttempts = 0;

                            // Re-establish subscriptions before retransmitting messages
                            if (reconnected) {
                                replaySubscriptions();
                                retransmitSentMessages();
                                reconnected = false;
                            }

                            if (getConnectionListener() != null)
                                getConnectionListener().online(true);
                        }
                    } else if (prevOnline) {
                        log.info("Server offline!");
                        if (getConnectionListener() != null)
                            getConnectionListener().online(false);
                    }

                    // Remember previous online status to be abe to detect change
                    prevOnline = online;
                }
            }, effectiveIntervalMillis, effectiveIntervalMillis);
        } else
            log.info("Checking server availability not enabled!");

        // Prefix default originator id with the "client type"/category
        this.defaultOriginatorId = "Client_" + Tools.getLocalHostName(Tools.toHexString(Tools.getRandomBytes(20)));

        log.info("Using default originator id: {}", this.defaultOriginatorId);
    }

    /* ==========================================================================================
     * 
     * Private - called when server is online again
     * 
     * ==========================================================================================
     */

    /**
     * Attempts to re-transmit all messages that have been waiting for a reply from the server.
     * Typically called after server has reconnected.
     */
    protected void retransmitSentMessages() {
        if (this.sentMessages.isEmpty())
            return; // Nothing to do

        log.info("Retransmitting {} previously sent messages", this.sentMessages.size());

        // Loop over all messages from the previous session that should receive a reply
        synchronized (this.sentMessages) {
            for (Map.Entry<String, T> entry : this.sentMessages.entrySet()) {
                T transport = entry.getValue();

                // Get command
                Object obj = transport.getTag(MSG_TAG_FAILED_CMD);
                if (obj == null || !(obj instanceof Command))
                    continue;

                // Convert to command type for transmit() call
                Command command = Command.class.cast(obj);

                // Get original originator id, so we don't end up sending using our current one
                obj = transport.getTag("OriginatorId");

                // Transmit on previous correlation id
                boolean success = transmit(String.class.isInstance(obj) ? String.class.cast(obj)
                        : this.defaultOriginatorId, entry.getKey(), command, transport);

                if (!success) {
                    // Something went wrong; aborting
                    break;
                }
            }
        }
    }

    /**
     * Start re-transmitting known subscriptions. Typically called after server has reconnected.
     */
    private void replaySubscriptions() {
        if (this.currentSubscribeAll) {
            log.info("Retransmitting subscription to all");
            subscribeAll();
        }

        if (!this.currentRemoteIdSubscriptions.isEmpty()) {
            log.info("Retransmitting remote id subscriptions: {}",
                    Tools.listToString(this.currentRemoteIdSubscriptions, ", "));
            subscribeToIds(this.currentRemoteIdSubscriptions);
        }

        if (!this.currentNetworkAddressSubscriptions.isEmpty()) {
            log.info("Retransmitting address subscriptions: {}",
                    Tools.listToString(this.currentNetworkAddressSubscriptions, ", "));
            subscribeToAddresses(this.currentNetworkAddressSubscriptions);
        }

        if (this.currentQueueSubscriptions != null && !this.currentQueueSubscriptions.isEmpty()) {
            GenericMessageRelay<T> msgBridge;
            Iterator<String> iter = this.currentQueueSubscriptions.keySet().iterator();
            while (iter.hasNext()) {
                String queueName = iter.next();
                msgBridge = this.currentQueueSubscriptions.get(queueName);
                if (subscribeToQueue(queueName, msgBridge))
                    log.info("Re-subscribe to queue \"" + queueName + "\" successful");
                else {
                    iter.remove();
                    log.info("Re-subscribing to queue \"" + queueName + "\" failed; removing reference");
                }
            }

        }
    }

    /* ==========================================================================================
     * 
     * Listeners
     * 
     * ==========================================================================================
     */

    private void doDisconnected(boolean silent) {
        online = false;

        // Only a "real" disconnect (no online check, reconnecting failed or an explicit
        // disconnect) clears the remembered subscriptions and notifies the connection listener
        if (!onlineCheckEnabled || reconnectFailed || disconnecting) {

            log.info("Server disconnected!!");

            this.currentRemoteIdSubscriptions.clear();
            this.currentNetworkAddressSubscriptions.clear();

            if (!silent && connectionListener != null)
                connectionListener.disconnected();
        }
    }

    /**
     * Provide a listener that will receive exceptions for all connection issues.
     * 
     * @param exceptionListener
     */
    public void setExceptionListener(IExceptionListener exceptionListener) {
        setExceptionListener(exceptionListener, false);
    }

    /**
     * Provide a listener that will receive exceptions for all connection issue.
     * 
     * <p>
     * JMS exceptions are only delivered to the listener when the online check is disabled, unless
     * deliverAllExceptions is set.
     * </p>
     * 
     * @param exceptionListener
     * @param deliverAllExceptions
     */
    public void setExceptionListener(IExceptionListener exceptionListener, boolean deliverAllExceptions) {
        this.exceptionListener = exceptionListener;
        this.deliverAllExceptions = deliverAllExceptions;
    }

    public void setConnectionListener(IConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    private IConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public void setMessageListener(IGenericMessageListener<T> messageListener) {
        this.messageListener = messageListener;
    }

    public void setCommandReplyListener(ICommandReplyListener commandReplyListener) {
        this.commandReplyListener = commandReplyListener;
    }

    public void setControlListener(IControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * Provide a listener for the status updates of all remote hosts that were not given a listener of their own in
     * monitorRemoteHost().
     */
    public void setRemoteHostMonitorListener(IRemoteHostMonitorListener remoteHostMonitorListener) {
        this.remoteHostMonitorListener = remoteHostMonitorListener;
    }

    /* ==========================================================================================
     * 
     * Connection
     * 
     * ==========================================================================================
     */

    public synchronized boolean connect(String broker, String queue) throws IllegalArgumentException {
        this.broker = broker;
        this.queue = queue;

        return connect();
    }

    /**
     * @return True if connection was successful
     * @throws IllegalStateException
     */
    public boolean connect() throws IllegalStateException {
        return connect(false);
    }

    public synchronized boolean connect(boolean reconnectIfAvailable) throws IllegalStateException {
        if (Tools.isNullOrEmpty(broker) || Tools.isNullOrEmpty(queue))
            throw new IllegalStateException("Broker URI or queue name not specified!!");

        boolean success = true;

        disconnecting = false;
        reconnectFailed = false;

        factory = new ActiveMQConnectionFactory(broker);
        // ActiveMQ only deserializes ObjectMessage payloads of trusted packages
        ((ActiveMQConnectionFactory) factory).setTrustedPackages(
                Arrays.asList("com.belrarix", "java.lang", "java.util", "java.net"));

        log.debug("Attempting to connect to {}:{}", broker, queue);

        try {
            if (consumer != null)
                consumer.close();
        } catch (Exception e) {
            log.debug("consumer.close() caused an exception: " + e.toString());
        }
        try {
            if (producer != null)
                producer.close();
        } catch (Exception e) {
            log.debug("producer.close() caused an exception: " + e.toString());
        }
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {
            log.debug("connection.close() caused an exception: " + e.toString());
        }

        try {
            connection = factory.createConnection();

            connection.setExceptionListener(this);

            connection.start();

            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue destinationQueue = session.createQueue(queue);

            replyDest = session.createTemporaryQueue();

            // Default message expiration
            if (expirationTimeMillis <= 0)
                expirationTimeMillis = DEFAULT_MESSAGE_TIMEOUT_MILLIS;

            producer = session.createProducer(destinationQueue);
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            producer.setTimeToLive(expirationTimeMillis);

            consumer = session.createConsumer(replyDest);
            consumer.setMessageListener(this);

            if (!reconnectIfAvailable && connectionListener != null)
                connectionListener.connected(true);
        } catch (Exception e) {
            success = false;

            // For reconnect attempts, listeners should not be called
            if (!reconnectIfAvailable) {
                if (connectionListener != null)
                    connectionListener.connected(false);

                // Pass exception to listener
                callExceptionListener(e);
            }
        }

        // The server check only starts acting after a first successful connect
        if (success & !wasOnline)
            wasOnline = true;

        online = success;

        return success;
    }

    /**
     * Disconnect the server and optionally notify any connection listener.
     * 
     * @param silent
     *            <code>true</code> to not call disconnected() on the listener
     */
    public synchronized void disconnect(boolean silent) {
        if (disconnecting)
            return;
        else {
            disconnecting = true;

            log.warn("Disconnecting server");

            try {
                doDisconnected(silent);
            } catch (Exception e) {
                log.warn("A(n) " + e.getClass().getName()
                        + " occured while calling the IConnectionListeners disconnect() method");

                callExceptionListener(e);
            }
        }

        if (producer != null) {
            try {
                producer.close();
                producer = null;
            } catch (Exception e) {
                log.debug("MQ Client: " + e.getClass().getName() + " while closing the producer");
            }
        }

        if (consumer != null) {
            try {
                consumer.close();
                consumer = null;
            } catch (Exception e) {
                log.debug("MQ Client: " + e.getClass().getName() + " while closing the consumer");
            }
        }

        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (Exception e) {
                log.debug("MQ Client: " + e.getClass().getName() + " while closing the session");
            }
        }
        if (connection != null) {
            try {
                connection.stop();
                connection.close();
            } catch (Exception e) {
                log.debug("MQ Client: " + e.getClass().getName() + " while stopping the connection");
            } finally {
                connection = null;
            }
        }
    }

    // =========================================================================
    // Send message
    // =========================================================================

    public boolean onlineCheck() {
        return onlineCheck(SERVER_CHECK_TIMEOUT_MILLIS);
    }

    /**
     * 
     * @param timeout
     * @return True if the server responded to the ping
     */
    public synchronized boolean onlineCheck(long timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException("The specified timeout must be a positive number!");
        }
        if (onlineRequestId != null) {
            throw new IllegalStateException("An online check is already in progress!!");
        }

        // Timestamp the ping process start time, so we can measure the send time
        this.onlineCheckIssuedAt = System.currentTimeMillis();

        onlineRequestId = ping();

        if (onlineRequestId == null) {
            return false;
        }

        // Set up a timer that releases the semaphore if no reply arrives within the timeout
        Timer timer = new Timer("Online check timer: " + onlineRequestId, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only reached on timeout; onlineRequestId is then still set
                if (onlineRequestSemaphore.hasQueuedThreads()) {
                    onlineRequestSemaphore.release();
                }
            }
        }, timeout);

        try {
            onlineRequestSemaphore.acquire();
        } catch (InterruptedException e) {
            log.error("Online check interrupted. Msg: {}", e.getMessage());
            log.debug("", e);
        } // Wait for the acquired semaphore

        boolean success = onlineRequestId == null;
        if (!success) {
            log.debug("Ping timeout in " + timeout + " - with request id {}!", onlineRequestId);
            // And don't forget to clear the request ID
            onlineRequestId = null;
        } else if (log.isDebugEnabled()) {
            long millis = System.currentTimeMillis() - this.onlineCheckIssuedAt;
            log.debug(String.format("Ping time %d ms", millis));
        }

        timer.cancel();
        timer.purge();
        return success;
    }

    public String ping() {
        return transmit(Command.Ping, "");
    }

    private String transmit(Command command, Serializable serializable) {
        String correlationId = MQTools.nextCorrelationId();
        return transmit(null, correlationId, command, serializable) ? correlationId : null;
    }

    private synchronized boolean transmit(String originatorId, String correlationId, Command command,
            Serializable serializable) {
        boolean success = connection != null && producer != null & session != null;

        if (success) {
            ObjectMessage message = null;

            try {
                success = false;

                message = session.createObjectMessage(serializable);

                // Replies are sent to the temporary queue
                message.setJMSReplyTo(replyDest);
                // Attach command for receipt
                MQTools.setCommand(command, message);
                // Set originator id
                MQTools.setOriginatorId(message, originatorId);
                // Set correlation id
                message.setJMSCorrelationID(correlationId);

                producer.send(message);

                success = true;
            } catch (JMSException je) {
                if (!disconnecting) {
                    log.error("A JMSException occured while sending!!");

                    doDisconnected(false);
                }
            }

            if (log.isTraceEnabled()) {
                log.trace((success ? "Sent message: " : "Failed sending message: ") + Tools.toString(message));
            }
        }

        return success;
    }

    public String transmit(T message, boolean registerSubscription) {
        final String correlationId = MQTools.nextCorrelationId();

        if (log.isTraceEnabled()) {
            log.trace("Transmitting: {}", message);
        }

        if (message == null || message.getTelegram() == null) {
            return correlationId;
        }

        message.setStatus(TransportStatus.Send);

        // Include the subscription instruction in the send command if applicable
        Command command = registerSubscription ? Command.TransmitAndSubscribe : Command.TransmitTelegram;

        // Retrieve any originator id tag that has been included in the transport
        Object obj = message.getTag("OriginatorId");
        String originatorId = String.class.isInstance(obj) ? String.class.cast(obj) : this.defaultOriginatorId;

        // Attempt to send the message
        if (!transmit(originatorId, correlationId, command, message)) {
            return null;
        }

        // Message was sent; now deal with the "registerSubscription" flag
        if (registerSubscription) {
            if (onlineCheckEnabled) {
                // Add the subscription to local memory so we can re-subscribe in case
                // the server restarts during our session
                rememberSubscription(message);

                // If the ON-line check is enabled, also make sure that a message is
                // kept around, so we can attempt to re-send in case the server goes
                // down for a while
                message.addTag(MSG_TAG_FAILED_CMD, command);

                sentMessages.put(correlationId, message);
            }
        }

        return correlationId;
    }

    private void rememberSubscription(T transport) {
        if (transport.getRemoteHostId() != null && !currentRemoteIdSubscriptions.contains(transport.getRemoteHostId())) {
            if (log.isTraceEnabled()) {
                log.trace("Remembering subscription: {}", transport.getRemoteHostId());
            }
            currentRemoteIdSubscriptions.add(transport.getRemoteHostId());
        }

        if (transport.getNetworkAddress() != null
                && !currentNetworkAddressSubscriptions.contains(transport.getNetworkAddress())) {
            if (log.isTraceEnabled()) {
                log.trace("Remembering subscription: {}", transport.getNetworkAddress());
            }
            currentNetworkAddressSubscriptions.add(transport.getNetworkAddress());
        }
    }

    // =========================================================================
    // Remote host status & subscription management
    // =========================================================================

    /**
     * Request the server to send a list with all connected remote host ids to this client. The reply will be sent to
     * the client's specified listener.
     * 
     * @return A message id that identifies the request
     */
    public String getRemoteHostIdList() {
        return transmit(Command.HostListRequest, null);
    }

    /**
     * Request the server to send the current status of a remote host. The reply goes to the remote host monitor
     * listener.
     * 
     * @param remoteHostId
     * @return A message id that identifies the request
     */
    public String getRemoteHostStatusUpdate(String remoteHostId) {
        return transmit(Command.RemoteHostStatusRequest, remoteHostId);
    }

    /**
     * Request the server to add a remote host, reached at the given address. The reply goes to the command reply
     * listener.
     * 
     * @param remoteHostId
     * @param address
     * @return A message id that identifies the request
     */
    public String addRemoteHost(String remoteHostId, AbstractNetworkAddress<?> address) {
        return transmit(Command.AddRemoteHostRequest, new AddRemoteHost(remoteHostId, address));
    }

    private String subscribe(RemoteHostsSubscription sub) {
        if (onlineCheckEnabled) {
            if (sub.toAll()) {
                currentSubscribeAll = !sub.isUnsubscribe();

                if (!currentSubscribeAll) {
                    log.trace("Clearing all remembered subscriptions");
                    this.currentRemoteIdSubscriptions.clear();
                    this.currentNetworkAddressSubscriptions.clear();
                }
            } else {
                for (String remoteHostId : sub.getRemoteHostIds()) {
                    if (sub.isUnsubscribe()) {
                        currentRemoteIdSubscriptions.remove(remoteHostId);
                    } else if (remoteHostId != null && !currentRemoteIdSubscriptions.contains(remoteHostId)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Remembering subscription: {}", remoteHostId);
                        }
                        currentRemoteIdSubscriptions.add(remoteHostId);
                    }
                }
                for (AbstractNetworkAddress<?> remoteAddress : sub.getRemoteAddresses()) {
                    if (sub.isUnsubscribe()) {
                        currentNetworkAddressSubscriptions.remove(remoteAddress);
                    } else if (remoteAddress != null && !currentNetworkAddressSubscriptions.contains(remoteAddress)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Remembering subscription: {}", remoteAddress);
                        }
                        currentNetworkAddressSubscriptions.add(remoteAddress);
                    }
                }
            }
        }

        return transmit(Command.HostSubscriptionRequest, sub);
    }

    /**
     * Request the server to subscribe this client to all remote hosts.
     * 
     * @return A message id that identifies the request
     */
    public String subscribeAll() {
        RemoteHostsSubscription subscription = new RemoteHostsSubscription();
        subscription.toAll(true);
        return subscribe(subscription);
    }

    /**
     * Request the server to unsubscribe this client from all remote hosts.
     * 
     * @return A message id that identifies the request
     */
    public String unsubscribeAll() {
        RemoteHostsSubscription subscription = new RemoteHostsSubscription();
        subscription.toAll(true);
        subscription.unsubscribe(true);
        return subscribe(subscription);
    }

    /**
     * Request the server to subscribe this client to a single remote host id.
     * 
     * @param remoteHostId
     * @return A message id that identifies the request
     */
    public String subscribe(String remoteHostId) {
        List<String> l = new ArrayList<String>();
        l.add(remoteHostId);
        return subscribeToIds(l);
    }

    /**
     * Request the server to subscribe this client to a list of remote host ids.
     * 
     * @param remoteHostIds
     * @return A message id that identifies the request
     */
    public String subscribeToIds(Collection<String> remoteHostIds) {
        RemoteHostsSubscription subscription = new RemoteHostsSubscription();
        subscription.setRemoteHostIds(remoteHostIds);
        return subscribe(subscription);
    }

    /**
     * Request the server to subscribe this client to a list of remote addresses.
     * 
     * @param remoteAddresses
     * @return A message id that identifies the request
     */
    public String subscribeToAddresses(Collection<? extends AbstractNetworkAddress<?>> remoteAddresses) {
        RemoteHostsSubscription subscription = new RemoteHostsSubscription();
        subscription.setRemoteAddresses(remoteAddresses);
        return subscribe(subscription);
    }

    /**
     * Request the server to subscribe this client to a single remote address.
     * 
     * @param remoteAddress
     * @return A message id that identifies the request
     */
    public String subscribe(AbstractNetworkAddress<?> remoteAddress) {
        List<AbstractNetworkAddress<?>> l = new ArrayList<AbstractNetworkAddress<?>>();
        l.add(remoteAddress);
        return subscribeToAddresses(l);
    }

    /**
     * Request the server to unsubscribe a single remote host id.
     * 
     * @param remoteHostId
     * @return A message id that identifies the request
     */
    public String unsubscribe(String remoteHostId) {
        List<String> l = new ArrayList<String>();
        l.add(remoteHostId);
        return unsubscribe(l, null);
    }

    /**
     * Request the server to unsubscribe a single remote address.
     * 
     * @param remoteAddress
     * @return A message id that identifies the request
     */
    public String unsubscribe(AbstractNetworkAddress<?> remoteAddress) {
        List<AbstractNetworkAddress<?>> l = new ArrayList<AbstractNetworkAddress<?>>();
        l.add(remoteAddress);
        return unsubscribe(null, l);
    }

    /**
     * Request the server to unsubscribe a list of remote address and/or host ids.
     * 
     * @param remoteHostIds
     * @param remoteAddresses
     * @return A message id that identifies the request
     */
    public String unsubscribe(List<String> remoteHostIds, List<AbstractNetworkAddress<?>> remoteAddresses) {
        RemoteHostsSubscription subscription = new RemoteHostsSubscription();
        subscription.unsubscribe(true);
        subscription.setRemoteHostIds(remoteHostIds);
        subscription.setRemoteAddresses(remoteAddresses);
        return subscribe(subscription);
    }

    /**
     * Tells the client to start monitoring the availability of the selected remote host, with a keepalive interval
     * of 5 seconds and at most 5 failures.
     * 
     * @param remoteHostId
     *            The id of the remote host to monitor
     * @param testTelegram
     *            The telegram the server will send to the remote host as a routine test to see if it responds
     * @param listener
     *            The listener that will receive messages about the remote host status
     * @return A message id that identifies the request
     */
    public String monitorRemoteHost(String remoteHostId, T testTelegram, IRemoteHostMonitorListener listener) {
        return monitorRemoteHost(remoteHostId, testTelegram, listener, 5, 5);
    }

    /**
     * Tells the client to start monitoring the availability of the selected remote host.
     * 
     * @param remoteHostId
     *            The id of the remote host to monitor
     * @param testTelegram
     *            The telegram the server will send to the remote host as a routine test to see if it responds
     * @param listener
     *            The listener that will receive messages about the remote host status
     * @param keepAliveIntervalSecs
     *            The rate at which monitoring telegrams will be sent to the remote host
     * @param maxFailures
     *            The amount of consecutive missing replies before the remote host is deemed offline
     * @return A message id that identifies the request
     */
    public String monitorRemoteHost(String remoteHostId, T testTelegram, IRemoteHostMonitorListener listener,
            int keepAliveIntervalSecs, int maxFailures) {

        RemoteHostMonitoringConfiguration conf = new RemoteHostMonitoringConfiguration(testTelegram);
        conf.setKeepaliveIntervalSecs(keepAliveIntervalSecs);
        conf.setMaxFailures(maxFailures);

        this.remoteHostListeners.put(remoteHostId, listener);

        return transmit(Command.RemoteHostMonitoringRequest, conf);
    }

    /**
     * Tells the client to stop monitoring the availability of the selected remote host.
     * 
     * @param remoteHostId
     *            The id of the remote host to stop monitoring
     * @return A message id that identifies the request
     */
    public String stopMonitoringRemoteHost(String remoteHostId) {
        RemoteHostMonitoringConfiguration conf = new RemoteHostMonitoringConfiguration(remoteHostId, true);

        this.remoteHostListeners.remove(remoteHostId);

        return transmit(Command.RemoteHostMonitoringRequest, conf);
    }

    /*
     * ==========================================================================================
     * 
     * Private
     * 
     * ==========================================================================================
     */

    private void callExceptionListener(Throwable e) {
        if (exceptionListener != null) {
            exceptionListener.onException(e);
        } else {
            log.warn("An {} occured in the MessageQueueClient, but no IExceptionListener specified", e.getClass()
                    .getName());
            log.debug("", e);
        }
    }

    /* ==========================================================================================
     * 
     * Received messages
     * 
     * ==========================================================================================
     */

    private void handleIncomingMessages(MessageWrapper messageWrapper) {
        switch (messageWrapper.command()) {

            case RemoteHostMonitoringReply:
                RemoteHostMonitoringConfiguration reply = RemoteHostMonitoringConfiguration.class
                        .cast(messageWrapper.object());

                if (reply != null && commandReplyListener != null) {
                    commandReplyListener.monitorRemoteHostReply(reply.success(), messageWrapper.id());
                }
                break;

            case RemoteHostStatus:

                RemoteHostStatusUpdate status = RemoteHostStatusUpdate.class.cast(messageWrapper.object());

                String remoteHostId = status.getRemoteHostId();
                if (remoteHostId == null) {
                    log.warn("Got a remote host status update without remote host id!??");
                } else {
                    IRemoteHostMonitorListener l = this.remoteHostListeners.getOrDefault(remoteHostId,
                            remoteHostMonitorListener);
                    if (l != null) {
                        if (status.isOnline()) {
                            l.onRemoteHostOnline(remoteHostId, status.getAddress());
                        } else {
                            l.onRemoteHostOffline(remoteHostId, status.getAddress());
                        }
                    }
                }
                break;

            case PingReply:

                if (controlListener != null) {
                    controlListener.pingReply(messageWrapper.id());
                } else {
                    log.warn("Ping reply received, but no control listener set!!");
                }
                break;

            case HostListReply:

                RemoteHostIdsList idList = RemoteHostIdsList.class.cast(messageWrapper.object());

                if (commandReplyListener != null) {
                    List<Boolean> onlineStatus = new ArrayList<Boolean>();
                    List<AbstractNetworkAddress<?>> addresses = new ArrayList<AbstractNetworkAddress<?>>();
                    for (String id : idList.getIds()) {
                        onlineStatus.add(idList.getOnlineStatus(id));
                        addresses.add(idList.getAddress(id));
                    }
                    commandReplyListener.remoteHostsListReply(idList.getIds(), onlineStatus, addresses,
                            messageWrapper.id());
                } else {
                    log.warn("Remote host list reply received, but no command listener set!! Telegram: " + idList);
                }

                break;

            case HostSubscriptionReply:

                RemoteHostsSubscription reply1 = RemoteHostsSubscription.class.cast(messageWrapper.object());

                if (commandReplyListener != null) {
                    commandReplyListener.subscriptionReply(reply1.success(), messageWrapper.id());
                } else {
                    log.warn("Host subscription reply received, but no command listener set!! Telegram: " + reply1);
                }

                break;

            case AddRemoteHostReply:

                AddRemoteHost addReply = AddRemoteHost.class.cast(messageWrapper.object());

                if (commandReplyListener != null) {
                    commandReplyListener.addRemoteHostReply(addReply.isSuccess(), messageWrapper.id());
                } else {
                    log.warn("Add remote host reply received, but no command listener set!!");
                }

                break;

            case UpdateTelegramStatus:

                T transport = objCast(messageWrapper.object());

                // Give client indication of originator id
                if (messageWrapper.originatorId() != null)
                    transport.addTag("OriginatorId", messageWrapper.originatorId());
                
                if (onlineCheckEnabled) {
                    // Clear the sent message from the storage so we don't attempt to resend
                    // if the server goes offline
                    sentMessages.remove(messageWrapper.id());
                }

                if (messageListener != null) {
                    messageListener.statusUpdate(transport, messageWrapper.id());
                } else {
                    log.warn("Status update received, but no message listener set!! Telegram: " + transport);
                }

                break;

            case TransmitTelegram:

                T transport1 = objCast(messageWrapper.object());

                if (messageWrapper.originatorId() != null) {
                    transport1.addTag("OriginatorId", messageWrapper.originatorId());
                }

                if (messageWrapper.id() != null) {
                    transport1.addTag("CorrelationId", messageWrapper.id());
                }

                if (messageListener != null) {
                    messageListener.message(transport1);
                } else {
                    log.warn("Message received, but no message listener set!! Telegram: " + transport1);
                }

                break;

            default:
                log.warn("MQ Client: Unknown or unexpected command received: " + messageWrapper.command());

                break;
        }
    }

    @SuppressWarnings("unchecked")
    T objCast(Object obj) {
        T transport = null;

        try {
            transport = (T) obj;
        } catch (ClassCastException cce) {
            log.warn("Unsupported telegram transport type received: " + obj);
        }

        return transport;
    }

    /*
     * ==========================================================================================
     * 
     * Life time
     * 
     * ==========================================================================================
     */

    public boolean setExpirationTimeMillis(long millis) {
        if (producer != null) {
            try {
                producer.setTimeToLive(millis);
            } catch (JMSException exc) {
                log.warn("Failed setting producer time to live to " + millis + ": " + exc.getMessage());

                return false;
            }
        }

        log.debug("Setting expiration time {} ms", millis);

        expirationTimeMillis = millis;

        return true;
    }

    public long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    /*
     * ==========================================================================================
     * 
     * ExceptionListener
     * 
     * ==========================================================================================
     */

    @Override
    public void onException(JMSException ex) {
        if (deliverAllExceptions || !onlineCheckEnabled)
            callExceptionListener(ex);
        // Without the online check nothing else notices the lost connection: close it and tell the listener
        if (!onlineCheckEnabled && !disconnecting)
            disconnect(false);
    }

    /*
     * ==========================================================================================
     * 
     * MessageListener
     * 
     * ==========================================================================================
     */

    @Override
    public void onMessage(Message message) {
        Command cmd = null;
        ObjectMessage replyMessage = null;

        try {
            if (message instanceof ObjectMessage) {
                replyMessage = ObjectMessage.class.cast(message);

                cmd = MQTools.getCommand(replyMessage);
                Serializable payload = replyMessage.getObject();

                MessageWrapper wrapper = new MessageWrapper(cmd, payload, message.getJMSCorrelationID(),
                        MQTools.getOriginatorId(replyMessage));

                if (Command.Ping.equals(cmd) || Command.PingReply.equals(cmd)) {
                    if (log.isTraceEnabled()) {
                        log.trace("Got message: " + wrapper);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug("Got message: " + wrapper);
                }

                if (Command.PingReply.equals(cmd) && onlineRequestId != null &&
                        onlineRequestId.equals(wrapper.id)) {
                    // Reset the online check request Id and release the semaphore
                    onlineRequestId = null;
                    onlineRequestSemaphore.release();
                } else {
                    inboundMessageQueue.add(wrapper);
                }
            } else {
                log.error("The received message was not a object message, but a "
                        + message.getClass().getName());
                log.debug("Message Id: " + message.getJMSMessageID() + ", Reply To:"
                        + message.getJMSReplyTo().toString());
            }
        } catch (Exception e) {
            // We do not want to die, just serve
            log.error("Exception in onMessage() (Command: {}): {}", cmd, e);
            if (e instanceof ClassCastException) {
                log.debug(Tools.toString(replyMessage));
            }
            e.printStackTrace();
        }
    }

    public synchronized boolean unsubscribeQueue(String name) {
        if (currentQueueSubscriptions != null && !currentQueueSubscriptions.isEmpty()) {
            boolean success = false;
            try {
                // A queue has no durable subscription: its consumer is closed
                MessageConsumer consumer = queueConsumers.remove(name);
                if (consumer == null)
                    return false;
                consumer.close();
                currentQueueSubscriptions.remove(name);
                log.debug("Successfully unsubsribed from queue {}", name);
                success = true;
            } catch (JMSException e) {
                log.error("Error unsubscribing queue \"" + name + "\"", e);
            }

            return success;
        }

        return false;
    }

    public synchronized boolean subscribeToQueue(String name, GenericMessageRelay<T> messageRelay) {
        boolean success = false;

        try {
            Queue queue = session.createQueue(name);

            if (queue != null) {

                MessageConsumer client = session.createConsumer(queue);

                messageRelay.id(queue.toString());
                client.setMessageListener(messageRelay);
                queueConsumers.put(name, client);

                success = true;

                if (currentQueueSubscriptions == null)
                    currentQueueSubscriptions = new HashMap<String, GenericMessageRelay<T>>();

                currentQueueSubscriptions.put(name, messageRelay);

                log.debug("Subscribing to queue {} with message relay {}", name, messageRelay.id());
            } else
                log.warn("Failed to create queue {}. Cannot subscribe", name);

        } catch (Exception e) {
            log.error("Failed to subscribe to queue {}", name);
            log.debug("Stack trace: ", e);
        }

        return success;
    }

    // =========================================================================
    // MessageWrapper
    // =========================================================================

    private class MessageWrapper {
        private Command command;
        private Object messageObject;
        private String id;
        private String originatorId;

        public MessageWrapper(Command command, Object messageObject, String id, String originatorId) {
            this.command = command;
            this.messageObject = messageObject;
            this.id = id;
            this.originatorId = originatorId;
        }

        public String id() {
            return id;
        }

        public Command command() {
            return command;
        }

        public Object object() {
            return messageObject;
        }

        public String originatorId() {
            return originatorId;
        }

        @Override
        public String toString() {
            return "Message Id: " + id + ", cmd: " + command + ", originator Id: " + originatorId + ", msg: "
                    + Tools.toString(messageObject);
        }
    }
}
