/*
 * Runs a worker thread that drains a queue of telegram transports passing between a gateway and
 * the client connection of a SingleGatewayServer. Each transport is dispatched by status: received
 * SmartAMM telegrams get an automatic ACK or time response where needed and are forwarded to the
 * client; transports marked for transmission are numbered, sent to the gateway, given an outcome
 * status and requeued so a later pass reports them to the client; any other status goes straight
 * to the client. At most one sent telegram awaits an ACK, watched by a 5-second timer.
 * queueTransport accepts nothing until start has run.
 */
package com.belrarix.amm.singlegateway.server;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTelegramHandler implements Runnable {
	private static Logger log = LoggerFactory.getLogger(ServerTelegramHandler.class);
	
	/**
	 * Seconds to wait for a gateway ACK before reporting DeliveryTimeout.
	 */
	private static final int deliveryTimeoutInterval = 5;
	
	/**
	 * Static, so one timer thread serves the pending-ACK timeouts of every handler instance.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	/**
	 * Unbounded, so offer never fails; stop does not clear it, so transports left in it are
	 * handled after a restart.
	 */
	private LinkedBlockingQueue<GenericTelegramTransportVer01> transportQueue = new LinkedBlockingQueue<GenericTelegramTransportVer01>();
	/**
	 * The single transport awaiting an ACK; guarded by this object's lock because the timer thread
	 * also reads and clears it.
	 */
	private GenericTelegramTransportVer01 transportPendingAck = null;
	private ScheduledFuture<?> pendingAckTimer = null;
	
	private SingleGatewayServer server;
	private Thread myThread = null;
	private boolean doRun = false;
	/**
	 * Seeded from the clock at construction and incremented for each transport packed here.
	 */
	private long transactionId;
	private int smartAMMTelegramNumber = 1;
	/**
	 * Version stamped on outgoing SmartAMM telegrams; it starts at 3 and follows the last SmartAMM
	 * telegram received from the gateway.
	 */
	private int telegramVersionNumber = 3;
	
	public ServerTelegramHandler(SingleGatewayServer server) {
		this.server = server;
		transactionId = System.currentTimeMillis();
	}
	
	@Override
	public void run() {
		log.debug("ServerTelegramHandler started");
		// The loop ends once stop clears doRun or a newer thread has replaced this one; stop also
		// interrupts the blocking take so a waiting worker wakes and rechecks.
		while (isCurrentWorker()) {
			try {
				GenericTelegramTransportVer01 transport;
				TransportStatus status;
				
				log.trace("Getting next telegram from transportQueue using a blocking take");
				transport = transportQueue.take(); // Blocking take is used
				
				if ((false == doRun) || (null == transport)) {
					log.warn("ServerTelegramHandler not running. Discarding transport.");
				}
				else {
					status = transport.getStatus();
					// Outcome statuses set by handleTelegramToGateway land in the last branch when
					// the requeued transport comes round again.
					if (TransportStatus.Received == status) {
						// Telegram received from gateway
						handleTelegramFromGateway(transport);
					}
					else if (TransportStatus.Transmission == status) {
						// Telegram to transmit to gateway
						handleTelegramToGateway(transport);
					}
					else {
						// Any other status: forward it to the client
						sendTransportToClient(transport);
					}
				}
			} catch (InterruptedException e) {
				log.debug("Interrupted while trying to retrieve a transport from the transportQueue");
			}
		}
		log.debug("ServerTelegramHandler stopped");
	}
	
	/**
	 * Refuses while stopped and for null, which also catches a null from packTelegramInTransport.
	 */
	public final boolean queueTransport(GenericTelegramTransportVer01 transport) {
		if (false == doRun) {
			log.warn("Cannot queue transport when telegram handler is not running");
			return false;
		}
		
		if (null == transport) {
			log.warn("Cannot queue null transport");
			return false;
		}

		transportQueue.offer(transport);
		return true;
	}
	
	private synchronized boolean isCurrentWorker() {
		return doRun && (Thread.currentThread() == myThread);
	}
	
	public final synchronized boolean start() {
		// Only start if not running
		if (null == myThread) {
			doRun = true;
			myThread = new Thread(this, "ServerTelegramHandler thread");
			myThread.start();
			return true;
		}
		
		return false;
	}
	
	/**
	 * The reference is dropped after interrupting, so a later start launches a fresh worker while
	 * the old one exits through isCurrentWorker.
	 */
	public final synchronized boolean stop() {
		// Only stop if already running
		if (null != myThread) {
			doRun = false;
			myThread.interrupt();
			myThread = null;
			return true;
		}
		
		return false;
	}
	
	private void handleTelegramToGateway(GenericTelegramTransportVer01 transport) {
		SmartAMMTelegramProtocol smartAMMTelegram;
		boolean checkQueue = true;
		
		// The remote host id must equal the server's, compared case-sensitively; a mismatch is
		// only reported back to the client.
		if (false == transport.getRemoteHostId().equals(server.getRemoteHostId())) {
			log.warn("Remote Host Id {} does not match the Remote Host Id registered by the server: {}", 
				transport.getRemoteHostId(), server.getRemoteHostId());
			transport.setStatus(TransportStatus.DestinationNotFound);
		}
		else if (((transport.getTelegramType() != TelegramType.SmartAMM_v3_v4) 
				&& (transport.getTelegramType() != TelegramType.MEP_APP)) 
				|| (null == transport.getSinglePayload())) {
			log.warn("Telegrams of type {} or null telegrams are not supported by Single Gateway Server", transport.getTelegramType());
			transport.setStatus(TransportStatus.InvalidTelegramType);
		}
		else {
			IProtocolPart payload = null;
			
			if (transport.getTelegramType() == TelegramType.SmartAMM_v3_v4) {
				payload = smartAMMTelegram = transport.getSmartAMMTelegram();
				
				// ACKs and time replies keep the number of the telegram they answer; ACKs are also
				// not requeued, so their outcome never reaches the client.
				if ((smartAMMTelegram.isAckTelegram()) || (smartAMMTelegram.isTimeReply())) {
					// Not updating telegram number of ACK and Time Response telegrams
					// ACK telegrams are not requeued
					if (smartAMMTelegram.isAckTelegram()) {
						checkQueue = false;
					}
				}
				else {
					// Example: after 255 is assigned the counter reaches 256 and is reset to 1, so
					// numbers run from 1 to 255 and 0 is never assigned.
					smartAMMTelegram.setTelegramNo(smartAMMTelegramNumber++);
					
					if (smartAMMTelegramNumber > 255) {
						smartAMMTelegramNumber = 1;
					}
				}
				
				// A failed version update is only logged; the telegram is still sent.
				if ((telegramVersionNumber != smartAMMTelegram.getVersion()) && 
					(false == smartAMMTelegram.setVersion(telegramVersionNumber))) {
					log.warn("Failed updating telegram version to {}", telegramVersionNumber);
				}
			}
			else {
				// MEP_APP payloads are sent unchanged, without numbering, version change or ACK
				// tracking.
				payload = transport.getSinglePayload();
			}
			
			if (true == sendTelegramToGateway(payload)) {
				// Set pending ACK timer
				if (transport.getTelegramType() == TelegramType.SmartAMM_v3_v4) {
					// Only one telegram can await an ACK: a new one replaces any earlier pending
					// transport and restarts the timer, so the earlier one never gets a Delivered
					// or DeliveryTimeout report.
					if (((SmartAMMTelegramProtocol)payload).isAckRequired()) {
						synchronized (this) {
							this.transportPendingAck = transport;
							this.restartPendingAckTimer();
						}
					}
				}
				
				transport.setStatus(TransportStatus.Transmitted);
			}
			else {
				transport.setStatus(TransportStatus.TransmissionError);
				if (null != server) {
					log.debug("Failed attempting to send telegram to gateway. Ask telegram transmitter to close connection");
					server.closeTransmitterConnection();
				}
			}
			
			// Only transports that passed validation get the server's connection address stamped
			// on them.
			transport.setConnectionAddress(server.getConnectionAddress());
			transport.setConnectionAddressFormat(server.getConnectionAddressFormat());
		}
		
		// Requeuing sends the transport, now carrying its outcome status, back through run, which
		// forwards it to the client.
		if (true == checkQueue) {
			// Requeue the transport
			queueTransport(transport);
		}
	}
	
	private void handleTelegramFromGateway(GenericTelegramTransportVer01 transport) {
		boolean checkQueue = true;
		
		if (transport.getTelegramType() == TelegramType.SmartAMM_v3_v4) {
			SmartAMMTelegramProtocol smartAMMtelegram = transport.getSmartAMMTelegram();
			SmartAMMTelegramProtocol responseTelegram = null;
			
			// Remembered so outgoing SmartAMM telegrams use the version the gateway last sent.
			telegramVersionNumber = smartAMMtelegram.getVersion();
			
			if (smartAMMtelegram.isAckTelegram()) {
				// We've received an ACK.
				// If it matches the pending ACK, set the status of the pending transport as delivered and forward it to client 
				
				synchronized (this) {
					// The ACK is matched to the pending transport by telegram number only; a match
					// reports Delivered to the client in place of the ACK, while an unmatched ACK
					// is forwarded like any other telegram.
					if (null != transportPendingAck) {
					    SmartAMMTelegramProtocol pendingAckTelegram = transportPendingAck.getSmartAMMTelegram();
					    
						if ((null != pendingAckTelegram) && 
							(pendingAckTelegram.getTelegramNo() == smartAMMtelegram.getTelegramNo())) {
							cancelPendingAckTimer();
							
							transportPendingAck.setStatus(TransportStatus.Delivered);
							sendTransportToClient(transportPendingAck);
							
							checkQueue = false;
							transportPendingAck = null;
						}
					}
				}
			}
			
			if (smartAMMtelegram.isAckRequired()) {
				log.debug("Generating SmartAMM ACK with telegram number {}", smartAMMtelegram.getTelegramNo());
				// The ACK reuses the received telegram number and is given the received SAPs in
				// destination, source order.
				responseTelegram = SmartAMMTelegramProtocol.getAckTelegram(smartAMMtelegram.getTelegramNo(),
						smartAMMtelegram.getDestSAP(), smartAMMtelegram.getSourceSAP());
				
				transport.setStatus(TransportStatus.ReceivedAcked);
			}

			
			// If a telegram both requires an ACK and requests the time, the time response replaces
			// the ACK, so only one reply is queued while the status stays ReceivedAcked.
			if (smartAMMtelegram.isTimeRequest()) {
				// Automatically handle time requests
				// Do not include time zone information
				log.debug("Generating Time Response without timezone");
				responseTelegram = SmartAMMTelegramProtocol.getTimeResponseTelegram(smartAMMtelegram.getTelegramNo(),
						smartAMMtelegram.getDestSAP(), false);
			}

			if (null != responseTelegram) {
				// The reply carries Transmission status, so a later pass runs it through
				// handleTelegramToGateway.
				queueTransport(packTelegramInTransport(responseTelegram, TransportStatus.Transmission));
			}
		}
		
		if (true == checkQueue) {
			// Forward the transport to the client
			sendTransportToClient(transport);
		}
	}
	
	/**
	 * Called from both the worker and the timer thread; returns false when the server or its
	 * client connection is missing.
	 */
	private boolean sendTransportToClient(GenericTelegramTransportVer01 transport) {
		if ((null == server) || (null == server.getConnection())) {
			log.debug("Client connection is null. Cannot send transport to client");
			return false;
		}
		
		return server.getConnection().sendGenericTelegramTransport(transport);
	}
	
	private boolean sendTelegramToGateway(IProtocolPart payload) {
		if ((null == server) || (null == server.getTelegramTransmitter())) {
			log.debug("Gateway connection is null. Cannot send telegram to gateway");
			return false;
		}
		
		return server.getTelegramTransmitter().transmitTelegram(payload);
	}
	
	/**
	 * An empty remote host id is only logged and the transport is still built with it. Returns
	 * null if payload or status is null or setTelegram rejects the payload.
	 */
	protected GenericTelegramTransportVer01 packTelegramInTransport(IProtocolPart payload, TransportStatus status) {
		GenericTelegramTransportVer01 transport;
		String remoteHostId;
		
		if ((null == payload) || (null == status)) {
			log.warn("Cannot wrap null telegram in transport");
			return null;
		}
		
		remoteHostId = server.getRemoteHostId();
		if (true == remoteHostId.isEmpty()) {
			try {
				log.warn("Remote Host Id is not set. Cannot pack telegram properly in transport: {}", 
						payload.getToHexString());
			} catch (ProtocolPartException e) {
				log.error("Cannot get telegram HEX", e);
			}
		}
		
		transport = new GenericTelegramTransportVer01(IProtocolPart.PayloadInterpretation.None);
		transport.setRemoteHostId(remoteHostId);
		transport.setTransactionId(transactionId++);
		transport.setStatus(status);
		transport.setConnectionAddress(server.getConnectionAddress());
		transport.setConnectionAddressFormat(server.getConnectionAddressFormat());
		transport.setTimestampNow();
		transport.setTransportMetadata("");
		transport.generateTransportInitiatorIdentity(server.getListenerPort());
		
		if (false == transport.setTelegram(payload)) {
			transport = null;
		}
		
		return transport;	
	}
	
	/**
	 * Its only caller holds this object's lock, keeping the timer task paired with
	 * transportPendingAck.
	 */
	protected final void restartPendingAckTimer() {
		cancelPendingAckTimer();
		startPendingAckTimer();
	}
	
	private void startPendingAckTimer() {
		// The task captures the transport it was started for and acts only while that same
		// transport is still pending, so an acknowledged or replaced one is not timed out.
		final GenericTelegramTransportVer01 timedTransport = transportPendingAck;
		pendingAckTimer = executor.schedule(new Runnable() {
			@Override
			public void run() {
				log.debug("Pending Ack Timeout occurred");
				
				synchronized (ServerTelegramHandler.this) {
					if ((null != transportPendingAck) && (timedTransport == transportPendingAck)) {
						// Forward the current transport pending ACK to the client
						transportPendingAck.setStatus(TransportStatus.DeliveryTimeout);
						sendTransportToClient(transportPendingAck);
						
						transportPendingAck = null;
					}
				}

				// This runs even when the captured transport is no longer pending, so any timer
				// task that fires closes the gateway connection.
				if (null != server) {
					// Close the connection to the gateway
					server.closeTransmitterConnection();
				}
			}
		}, deliveryTimeoutInterval, TimeUnit.SECONDS);
		
		log.trace("Pending ACK timeout timer started");
	}
	
	private void cancelPendingAckTimer() {
		if (null != pendingAckTimer) {
			// cancel(true) may interrupt the timer task if it is already running.
			pendingAckTimer.cancel(true);
			pendingAckTimer = null;
			log.trace("Pending ACK timeout timer cancelled");
		}
	}
}
