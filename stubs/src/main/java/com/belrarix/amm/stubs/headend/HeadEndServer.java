/*
 * Stand-in for the AMM head-end server, a host outside this project that serves the JMS command
 * queue of 002's GenericMessageQueueClient (and so of AsyncServerConnector and 001's
 * ServerConnection in ActiveMQ mode) and commands the gateways. It starts the real ActiveMQ broker
 * embedded and answers with the project's own message classes (003 com.belrarix.amm.message and
 * transport); what each reply carries follows the client's dispatch in GenericMessageQueueClient.
 * It does not send keepalive telegrams: a gateway is online while it is registered.
 */
package com.belrarix.amm.stubs.headend;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.message.AddRemoteHost;
import com.belrarix.amm.message.Command;
import com.belrarix.amm.message.MQTools;
import com.belrarix.amm.message.RemoteHostIdsList;
import com.belrarix.amm.message.RemoteHostListRequest;
import com.belrarix.amm.message.RemoteHostMonitoringConfiguration;
import com.belrarix.amm.message.RemoteHostStatusUpdate;
import com.belrarix.amm.message.RemoteHostsSubscription;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.TransportStatus;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Head-end stand-in: an embedded ActiveMQ broker on tcp://localhost:port and a consumer of the
 * command queue "client" that answers each command to its JMSReplyTo under its correlation id,
 * from what it received and the gateways registered through IGatewayPort. A gateway's telegrams go
 * as TransmitTelegram to the clients subscribed to it and to the queue "inbound"; its going online
 * or offline goes as RemoteHostStatus to the clients subscribed to or monitoring it.
 */
public class HeadEndServer implements IGatewayPort, MessageListener {
	private static final Logger log = LoggerFactory.getLogger(HeadEndServer.class);

	public static final int DEFAULT_PORT = 62000;
	public static final String COMMAND_QUEUE = "client";
	public static final String INBOUND_QUEUE = "inbound";
	private static final long MESSAGE_TTL_MILLIS = 60 * 1000;

	private final int port;
	private BrokerService broker;
	private String brokerUri;
	private Connection connection;
	private Session session;
	private MessageProducer producer;
	private Queue inbound;

	/** The remote hosts known, by id, in the order they became known */
	private final Map<String, Host> hosts = new LinkedHashMap<String, Host>();
	/** What each client subscribed to, by its reply destination */
	private final Map<Destination, Subscription> clients = new HashMap<Destination, Subscription>();

	/**
	 * @param port the broker's TCP port; 0 takes a free one
	 */
	public HeadEndServer(int port) {
		this.port = port;
	}

	public synchronized void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("headend");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		TransportConnector connector = broker.addConnector("tcp://localhost:" + port);
		broker.start();
		broker.waitUntilStarted();
		brokerUri = "tcp://localhost:" + connector.getConnectUri().getPort();

		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(getBrokerUri());
		factory.setTrustedPackages(Arrays.asList("com.belrarix", "java.lang", "java.util", "java.net"));
		connection = factory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(null);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		producer.setTimeToLive(MESSAGE_TTL_MILLIS);
		inbound = session.createQueue(INBOUND_QUEUE);
		session.createConsumer(session.createQueue(COMMAND_QUEUE)).setMessageListener(this);
		log.info("Head-end stand-in listening on {}", getBrokerUri());
	}

	/**
	 * Stops the head-end and the broker. Not synchronized: closing the connection waits for a
	 * running onMessage.
	 */
	public void stop() throws Exception {
		try {
			connection.close();
		} finally {
			broker.stop();
			broker.waitUntilStopped();
		}
	}

	public String getBrokerUri() {
		return brokerUri;
	}

	// =========================================================================
	// Commands from the clients
	// =========================================================================

	@Override
	public synchronized void onMessage(Message message) {
		Command command = null;
		try {
			if (!(message instanceof ObjectMessage)) {
				log.warn("Ignoring a message that is not an ObjectMessage: {}", message);
				return;
			}
			command = MQTools.getCommand(message);
			Serializable payload = ((ObjectMessage) message).getObject();
			Destination client = message.getJMSReplyTo();
			String correlationId = message.getJMSCorrelationID();
			log.info("{} from {}: {}", command, client, payload);

			switch (command) {
				case Ping:
					send(client, correlationId, Command.PingReply, payload);
					break;
				case HostSubscriptionRequest:
					send(client, correlationId, Command.HostSubscriptionReply,
							subscribe(client, (RemoteHostsSubscription) payload));
					break;
				case HostListRequest:
					send(client, correlationId, Command.HostListReply, hostList(payload));
					break;
				case TransmitTelegram:
				case TransmitAndSubscribe:
					transmit(client, correlationId, command, (SmartAMMTransport) payload);
					break;
				case RemoteHostMonitoringRequest:
					monitor(client, correlationId, (RemoteHostMonitoringConfiguration) payload);
					break;
				case RemoteHostStatusRequest:
					send(client, correlationId, Command.RemoteHostStatus, status((String) payload));
					break;
				case AddRemoteHostRequest:
					send(client, correlationId, Command.AddRemoteHostReply, addRemoteHost((AddRemoteHost) payload));
					break;
				default:
					log.warn("Unexpected command {}", command);
			}
		} catch (JMSException | RuntimeException e) {
			log.warn("Failed to answer " + command, e);
		}
	}

	private Subscription subscription(Destination client) {
		Subscription s = clients.get(client);
		if (s == null) {
			s = new Subscription();
			clients.put(client, s);
		}
		return s;
	}

	private RemoteHostsSubscription subscribe(Destination client, RemoteHostsSubscription request) {
		Subscription s = subscription(client);
		if (request.toAll()) {
			s.all = !request.isUnsubscribe();
			if (request.isUnsubscribe()) {
				s.ids.clear();
				s.addresses.clear();
			}
		} else if (request.isUnsubscribe()) {
			s.ids.removeAll(request.getRemoteHostIds());
			s.addresses.removeAll(request.getRemoteAddresses());
		} else {
			s.ids.addAll(request.getRemoteHostIds());
			s.addresses.addAll(request.getRemoteAddresses());
		}
		request.success(true);
		return request;
	}

	private RemoteHostIdsList hostList(Serializable request) {
		RemoteHostIdsList list = new RemoteHostIdsList(request instanceof RemoteHostListRequest
				? (RemoteHostListRequest) request : new RemoteHostListRequest(false));
		for (Map.Entry<String, Host> e : hosts.entrySet()) {
			list.addId(e.getKey(), e.getValue().isOnline(), e.getValue().address);
		}
		return list;
	}

	/**
	 * Reports the status to the client, then hands the telegram to the gateway, which may answer at
	 * once.
	 */
	private void transmit(Destination client, String correlationId, Command command, SmartAMMTransport transport)
			throws JMSException {
		String id = transport.getRemoteHostId() != null ? transport.getRemoteHostId()
				: idOf(transport.getNetworkAddress());
		if (command == Command.TransmitAndSubscribe) {
			Subscription s = subscription(client);
			if (transport.getRemoteHostId() != null)
				s.ids.add(id);
			if (transport.getNetworkAddress() != null)
				s.addresses.add(transport.getNetworkAddress());
		}
		Host host = id == null ? null : hosts.get(id);
		boolean online = host != null && host.isOnline();
		transport.setStatus(online ? TransportStatus.Transmitted : TransportStatus.DestinationNotFound);
		send(client, correlationId, Command.UpdateTelegramStatus, transport);
		if (online) {
			host.gateway.transmit(transport.getTelegram());
		}
	}

	private String idOf(AbstractNetworkAddress<?> address) {
		for (Map.Entry<String, Host> e : hosts.entrySet()) {
			if (address != null && address.equals(e.getValue().address))
				return e.getKey();
		}
		return null;
	}

	private void monitor(Destination client, String correlationId, RemoteHostMonitoringConfiguration conf)
			throws JMSException {
		String id = conf.getRemoteHostId() != null ? conf.getRemoteHostId()
				: conf.getKeepaliveTelegram() != null ? conf.getKeepaliveTelegram().getRemoteHostId() : null;
		Subscription s = subscription(client);
		if (conf.isUnsubscribe())
			s.monitored.remove(id);
		else if (id != null)
			s.monitored.add(id);
		conf.success(id != null);
		send(client, correlationId, Command.RemoteHostMonitoringReply, conf);
		if (id != null && !conf.isUnsubscribe())
			send(client, MQTools.nextCorrelationId(), Command.RemoteHostStatus, status(id));
	}

	private RemoteHostStatusUpdate status(String id) {
		Host host = id == null ? null : hosts.get(id);
		return new RemoteHostStatusUpdate(false, id, host != null && host.isOnline(), host == null ? null : host.address);
	}

	private AddRemoteHost addRemoteHost(AddRemoteHost request) {
		String id = request.getRemoteHostId();
		request.setSuccess(!Tools.isNullOrEmpty(id));
		if (request.isSuccess()) {
			Host host = host(id);
			if (request.getAddress() != null)
				host.address = request.getAddress();
		}
		return request;
	}

	private Host host(String id) {
		Host host = hosts.get(id);
		if (host == null) {
			host = new Host();
			hosts.put(id, host);
		}
		return host;
	}

	// =========================================================================
	// Gateways
	// =========================================================================

	@Override
	public synchronized void register(String remoteHostId, AbstractNetworkAddress<?> address, IGateway gateway) {
		Host host = host(remoteHostId);
		host.address = address;
		host.gateway = gateway;
		log.info("Gateway {} online at {}", remoteHostId, address);
		push(remoteHostId, host.address, true, Command.RemoteHostStatus, status(remoteHostId));
	}

	@Override
	public synchronized void unregister(String remoteHostId) {
		Host host = hosts.get(remoteHostId);
		if (host != null && host.isOnline()) {
			host.gateway = null;
			log.info("Gateway {} offline", remoteHostId);
			push(remoteHostId, host.address, true, Command.RemoteHostStatus, status(remoteHostId));
		}
	}

	@Override
	public synchronized void receive(String remoteHostId, SmartAMMTelegram telegram) {
		Host host = hosts.get(remoteHostId);
		if (host == null || !host.isOnline()) {
			log.warn("Dropping a telegram from unregistered gateway {}", remoteHostId);
			return;
		}
		SmartAMMTransport transport = new SmartAMMTransport(remoteHostId, telegram);
		transport.setNetworkAddress(host.address);
		transport.setStatus(TransportStatus.Received);
		push(remoteHostId, host.address, false, Command.TransmitTelegram, transport);
		try {
			send(inbound, MQTools.nextCorrelationId(), Command.TransmitTelegram, transport);
		} catch (JMSException e) {
			log.warn("Failed to push to queue " + INBOUND_QUEUE, e);
		}
	}

	/**
	 * Sends to each client subscribed to the remote host (or monitoring it, for status); drops the
	 * clients that are gone.
	 */
	private void push(String id, AbstractNetworkAddress<?> address, boolean toMonitors, Command command,
			Serializable object) {
		Iterator<Map.Entry<Destination, Subscription>> it = clients.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Destination, Subscription> e = it.next();
			Subscription s = e.getValue();
			if (s.all || s.ids.contains(id) || (address != null && s.addresses.contains(address))
					|| (toMonitors && s.monitored.contains(id))) {
				try {
					send(e.getKey(), MQTools.nextCorrelationId(), command, object);
				} catch (JMSException ex) {
					log.info("Client {} is gone: {}", e.getKey(), ex.getMessage());
					it.remove();
				}
			}
		}
	}

	private void send(Destination destination, String correlationId, Command command, Serializable object)
			throws JMSException {
		ObjectMessage message = session.createObjectMessage(object);
		MQTools.setCommand(command, message);
		message.setJMSCorrelationID(correlationId);
		producer.send(destination, message);
	}

	private static class Host {
		AbstractNetworkAddress<?> address;
		/** null while the gateway is offline */
		IGateway gateway;

		boolean isOnline() {
			return gateway != null;
		}
	}

	private static class Subscription {
		boolean all;
		Set<String> ids = new HashSet<String>();
		Set<AbstractNetworkAddress<?>> addresses = new HashSet<AbstractNetworkAddress<?>>();
		Set<String> monitored = new HashSet<String>();
	}

	/**
	 * Starts the broker and the head-end: [-port N] [-gatewayPort N] [gateway id ...]. Each gateway
	 * id is served by an AckingGateway; with -gatewayPort, gateways also connect over TCP
	 * (TcpGatewayPort).
	 */
	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		int gatewayPort = -1;
		List<String> gatewayIds = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if ("-port".equals(args[i]) && i + 1 < args.length)
				port = Integer.parseInt(args[++i]);
			else if ("-gatewayPort".equals(args[i]) && i + 1 < args.length)
				gatewayPort = Integer.parseInt(args[++i]);
			else
				gatewayIds.add(args[i]);
		}
		HeadEndServer server = new HeadEndServer(port);
		server.start();
		for (String id : gatewayIds) {
			server.register(id, null, new AckingGateway(server, id));
		}
		if (gatewayPort >= 0) {
			new TcpGatewayPort(server, gatewayPort).start();
		}
		System.out.println("Head-end stand-in on " + server.getBrokerUri() + ", gateways: " + gatewayIds
				+ (gatewayPort >= 0 ? ", gateway port " + gatewayPort : ""));
		Thread.currentThread().join();
	}
}
