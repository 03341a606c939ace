/*
 * Connects one serial port to a single-gateway proxy through Apache MINA, choosing an
 * encoder/decoder pair from the framing mode and installing it as a codec filter on a
 * SerialConnector whose session is kept for all writes. Decoded objects arrive in messageReceived,
 * are wrapped as protocol parts, checked for gateway device announces that update the stored
 * gateway id, and passed on to the proxy and the gateway monitor. Outgoing telegrams and raw data
 * or ack frames are written to the same session by the synchronized transmit methods. If a frame
 * monitor listener is set, the codec filters report each frame back through newUartFrame, which
 * wraps it in a transport record for that listener. The serial address, and for monitoring the
 * listener and setupFrameMonitor, must be set before startUart, because the start reads them.
 */
package com.belrarix.amm.singlegateway.uartconnection;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.echelon.MEPDecoder;
import com.belrarix.amm.singlegateway.echelon.MEPEncoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.singlegateway.filters.DummyEncoder;
import com.belrarix.amm.singlegateway.filters.ExtKMPDecoder;
import com.belrarix.amm.singlegateway.filters.ExtKMPEncoder;
import com.belrarix.amm.singlegateway.filters.GenericUartFramingDecoder;
import com.belrarix.amm.singlegateway.filters.GenericUartFramingEncoder;
import com.belrarix.amm.singlegateway.filters.StxLenEtxFramingDecoder;
import com.belrarix.amm.singlegateway.filters.StxLenEtxFramingEncoder;
import com.belrarix.amm.singlegateway.filters.ZigBeeModemDecoder;
import com.belrarix.amm.singlegateway.filters.ZigBeeModemEncoder;
import com.belrarix.amm.singlegateway.interfaces.IFrameMonitor;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayMonitor;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.interfaces.IUartTransmitter;
import com.belrarix.amm.singlegateway.mbus.MbusDecoder;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.GatewayDeviceAnnounce;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.zigbee.EUI64Address;

import java.io.IOError;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.serial.SerialAddress;
import org.apache.mina.transport.serial.SerialConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the MINA handler for its own serial session, as the transmitter the proxy writes
 * through, and as the listener that codec filters report monitored frames to.
 */
public class UartTransceiver implements IoHandler, IUartTransmitter, IFrameMonitor,
		IUartFrameMonitor.IUartFrameMonitorListener {

	private static Logger log = LoggerFactory.getLogger(UartTransceiver.class);

	private SerialAddress portAddress;
	private IoConnector portConnector;
	private IoSession uartSender; // the one we send to and is bound to...
	private ISingleGatewayProxy uartProxy;
	/**
	 * Fixed at construction; it selects the codec pair in _startUart and the data bits, stop bits
	 * and parity in setSerialAddress.
	 */
	private UartFramingMode framingMode;
	/**
	 * Read only when the ExtKMP decoder is built.
	 */
	private boolean disableAck;
	private EUI64Address uartGatewayId = null; // Using remote id from device minguard in the pipe
	private String remoteHostId = ""; // Using remote id from device behind SC1 in the pipe; empty while none is known
	private ISingleGatewayMonitor uartGatewayMonitor = null;
	private IFrameMonitor.IFrameMonitorListener frameMonitorListener = null;
	/**
	 * Set by setupFrameMonitor; it prefixes the initiator identity of every monitored transport
	 * and is the default remote host id there.
	 */
	private String monitorId = "";
	private boolean isFrameRx = true; // Are we Rx or Tx transceiver?

	public UartTransceiver(ISingleGatewayProxy uartProxy, UartFramingMode framingMode) {
		// Acknowledgements stay enabled with this constructor.
		this(uartProxy, framingMode, false);
	}

	public UartTransceiver(ISingleGatewayProxy uartProxy, UartFramingMode framingMode, boolean disableAck) {
		this.uartProxy = uartProxy;
		this.framingMode = framingMode;
		this.disableAck = disableAck;
	}

	public void setUartGatewayMonitor(ISingleGatewayMonitor uartGatewayMonitor) {
		this.uartGatewayMonitor = uartGatewayMonitor;
	}

	/**
	 * Returns false if the connector is already active, if the mode is unknown, or if monitoring
	 * was requested but the decoder cannot report frames. It throws IOError when the connect
	 * fails, after dropping the connector so that isRunning reports false and a later start can
	 * retry.
	 */
	private boolean _startUart() throws IOError {
		ProtocolEncoder encodeFilter;
		CumulativeProtocolDecoder decodeFilter;
		
		// Short circuit
		if (this.isRunning()) {
			log.debug("UART is already running. Cannot be started again.");
			return false;
		}

		// Set up uart filters
		switch (framingMode) {
		// Each mode pairs a decoder for incoming bytes with an encoder for outgoing objects; the
		// ExtKMP and MEP decoders are also given this transceiver.
		case StxLenEtx:
			decodeFilter = new StxLenEtxFramingDecoder();
			encodeFilter = new StxLenEtxFramingEncoder();
			break;
		case UartFraming:
			decodeFilter = new GenericUartFramingDecoder();
			encodeFilter = new GenericUartFramingEncoder();
			break;
		case SmartAMM:
			decodeFilter = new AMMTelegramDecoder();
			encodeFilter = new AMMTelegramEncoder();
			break;
		case ExtKMP:
			encodeFilter = new ExtKMPEncoder();
			decodeFilter = new ExtKMPDecoder(this, disableAck);
			break;
		case ZigBeeModem:
			encodeFilter = new ZigBeeModemEncoder();
			decodeFilter = new ZigBeeModemDecoder();
			break;
		// M-Bus gets a DummyEncoder, so this mode still has an encoder to give the codec filter.
		case MBus:
			encodeFilter = new DummyEncoder();
			decodeFilter = new MbusDecoder();
			break;
		case MEP:
			encodeFilter = new MEPEncoder();
			decodeFilter = new MEPDecoder(this);
			break;
		default:
			log.error("Invalid filter - this should never happen");
			return false;
		}

		// Initialize FrameMonitor if supported
		if (framingMode.supportsFrameMonitor && frameMonitorListener != null) {
			// Monitoring is wired up only when the mode supports it and a listener was set before
			// the start. The decoder is marked RX or TX from setupFrameMonitor, while the encoder
			// is always marked TX.
			if (decodeFilter instanceof IUartFrameMonitor) {
				((IUartFrameMonitor)decodeFilter).setUartFrameMonitorListener(this);
				((IUartFrameMonitor)decodeFilter).setupUartFrameMonitor(isFrameRx);
				log.debug("{} Decoder {} setup with frame monitor for id [" + monitorId + "]", isFrameRx ? "RX" : "TX", decodeFilter.getClass().getSimpleName());
				if ((encodeFilter != null) && (encodeFilter instanceof IUartFrameMonitor)) {
					((IUartFrameMonitor)encodeFilter).setUartFrameMonitorListener(this);
					((IUartFrameMonitor)encodeFilter).setupUartFrameMonitor(false);
					log.debug("Encoder {} setup with frame monitor for id [" + monitorId + "]", encodeFilter.getClass().getSimpleName());
				}
			} else {
				log.error("FrameMonitor listener set - but decodeFilter does implement IFrameMonitor interface: {}", framingMode);
				return false;
			}
		}

		// A new connector is built on every successful start. The debug logger is added ahead of
		// the codec filter, so it sees the encoded bytes in both directions.
		this.portConnector = new SerialConnector();
		if (log.isDebugEnabled()) 
			this.portConnector.getFilterChain().addLast("logger", new LoggingFilter());
		this.portConnector.getFilterChain().addLast("AMM Telegram filter", new ProtocolCodecFilter(encodeFilter, decodeFilter));
		// Decoded messages and session events come back to this object's handler methods.
		this.portConnector.setHandler(this);

		try {
			ConnectFuture future = this.portConnector.connect(this.portAddress);
			// Blocks until the connect attempt finishes; a failed connect is raised from
			// getSession and ends in the catch below.
			future.await();
			uartSender = future.getSession();
			log.info("UART listener bound to {}", this.portAddress);
			return true;
		} catch (Exception e) {
			log.warn("Unable to bind the UART listener to {}", this.portAddress);
			// Disposing and clearing the connector leaves the transceiver in its not-running
			// state.
			this.portConnector.dispose();
			this.portConnector = null;
			throw new IOError(e);
		}
	}

	/**
	 * Only builds the address from the framing mode's line settings with no flow control; nothing
	 * is opened until startUart.
	 */
	public void setSerialAddress(String portName, int baudRate) {
		this.portAddress = new SerialAddress(portName, baudRate, this.framingMode.databitsSetting,
				this.framingMode.stopbitsSetting, this.framingMode.paritySetting, SerialAddress.FlowControl.NONE);
	}

	/**
	 * Fails fast when setSerialAddress was never called, since the connector needs an address.
	 */
	public boolean startUart() {
		if (this.portAddress == null) {
			log.warn("Cannot run with null portAddress");
			return false;
		}
		return startUart(this.portAddress);
	}

	/**
	 * The order matters: the session has to exist before the proxy is given this transmitter and
	 * the announce requests are written, or transmitTelegram would refuse them for a null session.
	 * An IOError from the connect is logged and turned into a false return.
	 */
	public boolean startUart(SerialAddress portAddress) {
		// Set port: Required to be able to open Uart port later, after having been connected
		this.portAddress = portAddress;
		boolean started = false;

		// Open connection, bind...
		try {
			if (_startUart() == false) {
				log.warn("Failed starting uart transceiver");
				return false;
			}
			
			if (uartProxy != null) {
				uartProxy.setTelegramTransmitter(this);
				// Request gateway announce from GW 
				requestGatewayAnnounce();
			} 
			else {
				log.debug("No UART proxy set");
			}
			
			started = true;
		} 
		catch(IOError e) {
			log.warn("An exception occured during start of uart");
			log.trace(e.toString());
		}
		return started;
	}

	/**
	 * Closes the session immediately without flushing pending writes, releases the connector, then
	 * tells the proxy the gateway is gone; each step is skipped when its object is null.
	 */
	public void shutdown() {
		log.debug("Shutting down UartTransceiver");
		if (this.uartSender != null)
			this.uartSender.close(true);
		if (this.portConnector != null) {
			this.portConnector.dispose();
			this.portConnector = null;
		}
		if (this.uartProxy != null)
			this.uartProxy.gatewayDisconnected();
	}

	/**
	 * Running means a connector exists and MINA reports it active; a failed or shut-down start
	 * leaves the connector null.
	 */
	public boolean isRunning() {
		if (this.portConnector != null) {
			return this.portConnector.isActive();
		} else
			return false;
	}

	//
	// MINA handler methods
	//
	@Override
	public void exceptionCaught(IoSession session, Throwable thr) throws Exception {
		// Errors in the session go to the monitor wrapped in an Exception; the session itself
		// stays open.
		log.warn("Exception Caught: session {}, throwable {}", session, thr);
		
		if(this.uartGatewayMonitor != null)
			this.uartGatewayMonitor.connectionErrorDetected(new Exception(thr));
	}

	@Override
	public void messageReceived(IoSession session, Object telegram) throws Exception {
		log.debug("Recieved message, class:" + telegram.getClass());
		// The StxLenEtx, ZigBeeModem and ExtKMP decoders emit the telegram class, the others parts
		if (telegram instanceof SmartAMMTelegram) {
			telegram = new SmartAMMTelegramProtocol((SmartAMMTelegram) telegram);
		}
		
		if (telegram instanceof IProtocolPart) {
			IProtocolPart ipp = (IProtocolPart) telegram;
			log.trace("Got message from: {}", session.getId());

			// A new filter is built for each message. A gateway announce updates the stored id
			// before the proxy receives the telegram, so the proxy already knows the new id when
			// it handles the announce.
			ProtocolPartFilter filter = new ProtocolPartFilter();
			filter.addProtocolPartClassToFilter(GatewayDeviceAnnounce.class);

			if (filter.runFilter(ipp) == true) {
				GatewayDeviceAnnounce gatewayDeviceAnnounce = filter
						.getProtocolPart(GatewayDeviceAnnounce.class);
				log.debug("Gateway Device Announce detected from: " + gatewayDeviceAnnounce.getId());
				updateUartGatewayId(gatewayDeviceAnnounce.getId());
			}

			if (uartProxy != null)
				uartProxy.receiveTelegram(ipp);
			
			// Notify registered monitor about new SmartAMMTelegram received from UART
			if (uartGatewayMonitor != null && telegram instanceof SmartAMMTelegramProtocol) 
				uartGatewayMonitor.rxMessage(((SmartAMMTelegramProtocol) ipp).getSmartAMMTelegram());
		}
		else {
			log.error("Something else than a known telegram got through the telegram parsing - maybe this is a good time for some unit testing?");
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		log.trace("Message sent");
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		log.debug("Session closed");
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		log.debug("Session created");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.trace("Session idle");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("Session opened");
	}

	//
	// ITelegramTransmitter implementation
	//
	@Override
	public synchronized boolean transmitTelegram(IProtocolPart telegram) {
		// Synchronized, so telegrams from several threads are written and awaited one at a time.
		if (this.uartSender == null) {
			log.warn("Cannot transmit with null uartSender");
			return false;
		}

		if (telegram == null) {
			log.warn("Cannot transmit null telegram");
			return false;
		}

		// For Zigbee modem - ensure that we only transmit SmartAMMTelegram with type Message
		if((telegram instanceof SmartAMMTelegramProtocol) && 
				(this.framingMode == UartFramingMode.ZigBeeModem) &&
				(telegram != null)) {
			// In ZigBee modem mode any SmartAMM type other than Message is refused without
			// touching the port.
			if(((SmartAMMTelegramProtocol)telegram).getType() != SmartAMMTelegram.TelegramType.Message) {
				log.warn("Only SmartAMM telegrams of type message must be send if framing mode is ZigBeeModem");
				return false;
			}
		}

		boolean ok = telegram != null;
		if (ok) {
			// The SmartAMM encoders take the telegram class, the MEP encoder its part
			Object message = telegram;
			// SmartAMM parts are unwrapped to the telegram object the SmartAMM encoders accept;
			// other parts, such as MEP ones, are written as they are.
			if (telegram instanceof SmartAMMTelegramProtocol) {
				try {
					message = ((SmartAMMTelegramProtocol) telegram).getSmartAMMTelegram();
				} catch (ProtocolPartException e) {
					log.warn("Cannot transmit invalid telegram: {}", e.getMessage());
					return false;
				}
			}
			WriteFuture future = this.uartSender.write(message);
			try {
				// Waits for the write to complete, so the result says whether the bytes actually
				// went out: true only when the future is done and written.
				future.await();
			} catch (Exception e) {
				log.error("Failed sending telegram to MINA");
				return false;
			}
			ok = future.isDone() && future.isWritten();
		}

		return ok;
	}

	//
	// Zigbee Modem and ExtKMP specific methods
	//
	@Override
	public synchronized boolean transmitUartDataFrame(UartDataFrame dataFrame) {
		// Unlike transmitTelegram this does not wait for the write, so true only means the frame
		// was handed to the session.
		if (this.uartSender == null) {
			log.warn("Cannot transmit with null uartSender");
			return false;
		}

		boolean ok = dataFrame != null;
		if (ok) 
			this.uartSender.write(dataFrame);

		return ok;
	}

	@Override
	public synchronized boolean transmitUartAckFrame(UartAckFrame ackFrame) {
		// Same fire-and-forget behavior as for data frames: true only means the ack frame was
		// queued.
		if (this.uartSender == null) {
			log.warn("Cannot transmit with null uartSender");
			return false;
		}

		boolean ok = ackFrame != null;
		if (ok) 
			this.uartSender.write(ackFrame);

		return ok;
	}

	@Override
	public boolean simulateGatewayAnnounce(byte[] ieeeAddress, boolean canUseString) {
		// The bytes are read either as an EUI-64 gateway id or, when canUseString is set, as a
		// remote host id built from their hex string; for example the bytes 0x01 0xAB become the
		// hex text of those two bytes.
		if(!canUseString) {
			// Unmarshall as EUI64 address
			EUI64Address uartId = EUI64Address.unmarshall(ieeeAddress, true);
			if (null == uartId) {
				log.error("Failed to turn ieeeAddress {} into valid EUI64 address. Skipped simulating Gateway Device Announce", Tools.toHexString(ieeeAddress));
				return false;
			}
			return simulateGatewayAnnounce(uartId);
		}
		else
			// Use as remote host id
			return simulateGatewayAnnounce(Tools.toHexString(ieeeAddress), null);
	}

	/**
	 * Both announce versions are requested because the shown code does not know which one the
	 * gateway speaks; the two write results are ignored.
	 */
	private void requestGatewayAnnounce() {
		log.debug("Requesting Gateway announce from GW, using both ver 3 and ver 4");
		this.transmitTelegram(getGatewayAnnounceTelegram(false, 3));
		this.transmitTelegram(getGatewayAnnounceTelegram(false, 4));
	}
	
	/**
	 * Builds an Id telegram with no ack, sent from the UART WAN admin SAP. With amm set it is
	 * addressed to the IP server SAP, otherwise to the gateway application SAP. Each SAP byte is
	 * converted to an unsigned int for the telegram setters.
	 */
	private SmartAMMTelegramProtocol getGatewayAnnounceTelegram(boolean amm, int version) {
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.setVersionNumber(version);

		int sourceSAP = Tools.uByteToInt(GatewaySapId.UartWanAdmin.value());
		int destinationSAPWithoutIpServer = Tools.uByteToInt(GatewaySapId.GwApp.value());
		int destinationSAPWithIpServer = Tools.uByteToInt(GatewaySapId.IpServer.value());

		telegram.type(SmartAMMTelegram.TelegramType.Id);
		telegram.ackRequired(false);
		telegram.destinationSAP(amm ? destinationSAPWithIpServer : destinationSAPWithoutIpServer);
		telegram.sourceSAP(sourceSAP);
		return new SmartAMMTelegramProtocol(telegram);
	}

	/**
	 * An empty remote host id selects the EUI-64 branch of the overload below.
	 */
	private boolean simulateGatewayAnnounce(EUI64Address uartId) {
		return simulateGatewayAnnounce("", uartId);
	}

	/**
	 * Builds a version 3 announce addressed to the IP server, stores the id locally, and hands the
	 * telegram straight to the proxy as if it had been received; nothing is written to the serial
	 * port.
	 */
	private boolean simulateGatewayAnnounce(String remoteHostId, EUI64Address uartId) {
		byte[] payload = null;
		if (remoteHostId != "") {
			payload = Tools.stringToBytes(remoteHostId);
		} else {
			payload = uartId.toByteArray(false);
		}

		SmartAMMTelegramProtocol deviceAnnounce = getGatewayAnnounceTelegram(true, 3);
		try {
			deviceAnnounce.getSmartAMMTelegram().payload(payload);
		} catch (ProtocolPartException e) {
			e.printStackTrace();
			return false;
		}
		if (uartId != null)
			updateUartGatewayId(uartId);
		else
			updateUartRemoteHostId(remoteHostId);

		log.debug("Simulating device announce with id: {}");
		return uartProxy.receiveTelegram(deviceAnnounce);
	}

	/**
	 * The proxy is told only when the id changes, so repeated announces from the same gateway cost
	 * nothing.
	 */
	private void updateUartGatewayId(EUI64Address gatewayDeviceAnnounceId) {
		if (null == uartGatewayId || false == uartGatewayId.equals(gatewayDeviceAnnounceId)) {
			uartGatewayId = gatewayDeviceAnnounceId;
			log.debug("New UART Gateway Id detected: {}. Updating Uart Proxy", uartGatewayId);
			if (uartProxy != null)
				uartProxy.updateGatewayId(uartGatewayId);
		}
	}

	/**
	 * Same change check as for the EUI-64 id, applied to the string id, with the same proxy update
	 * call.
	 */
	private void updateUartRemoteHostId(String gatewayDeviceAnnounceId) {
		if (null == remoteHostId || false == remoteHostId.equals(gatewayDeviceAnnounceId)) {
			remoteHostId = gatewayDeviceAnnounceId;
			log.debug("New UART Remote Host Id detected: {}. Updating Uart Proxy", remoteHostId);
			if (uartProxy != null)
				uartProxy.updateGatewayId(remoteHostId);
		}
	}

	@Override
	public EUI64Address getGatewayId() {
		return uartGatewayId;
	}
	
	public String getRemoteHostId() {
		return remoteHostId;
	}

	@Override
	public boolean closeConnection() {
		// Always returns false and leaves the session open; shutdown is the path that closes it.
		log.info("Connection close request is not yet supported for UART Transceiver");
		return false;
	}

	@Override
	public void setFrameMonitorListener(IFrameMonitor.IFrameMonitorListener frameMonitorListener) {
		// Must be called before startUart, because _startUart checks this listener when deciding
		// whether to wire the filters for monitoring.
		this.frameMonitorListener = frameMonitorListener;
		if(frameMonitorListener != null)
			log.debug("IFrameMonitorListener set to {}", frameMonitorListener.getClass().getSimpleName());
		else
			log.debug("IFrameMonitorListener set to null");
	}

	@Override
	public void setupFrameMonitor(String monitorId, boolean isRx) {
		// The direction and id take effect at the next start and in every later transport record.
		this.monitorId = monitorId;
		this.isFrameRx = isRx;
		log.debug("{} Frame Monitor setup with id [{}]", isRx ? "RX" : "TX", monitorId);
	}

	@Override
	public void newUartFrame(byte[] frame, TelegramType telegramType, boolean isFrameRx) {
		// Frames from this raw-byte path are stamped with the current time. If the given type does
		// not fit the bytes, the frame is still reported with type Unknown.
		if(frameMonitorListener == null) {
			// We shouldn't ever be able to get here...
			log.error("frameMonitorListener is null. It should not be possible to receive a newUartFrame");
			return;
		}

		// Create transport and set raw frame
		GenericTelegramTransportVer01 transport = createUartFrameTransport(isFrameRx, System.currentTimeMillis());
		// Try setting the telegram with the specified telegram type
		if(!transport.setTelegram(frame, telegramType)) {
			// Failed setting telegram - set it anyway as unknown
			transport.setTelegram(frame, TelegramType.Unknown);
		}

		log.debug("Informing frameMonitorListener of new {} frame of type {}: " + Tools.toHexString(frame), 
				transport.getStatus(), transport.getTelegramType());
		frameMonitorListener.newFrame(transport);
	}

	@Override
	public void newUartFrame(IProtocolPart telegram, long rxTimestamp, boolean isFrameRx) {
		if(frameMonitorListener == null) {
			// We shouldn't ever be able to get here...
			log.error("frameMonitorListener is null. It should not be possible to receive a newUartFrame");
			return;
		}

		// Uses the timestamp supplied by the filter. If the part cannot be stored in the
		// transport, its hex form is stored as Unknown; a ProtocolPartException is only logged and
		// the listener is not called.
		try {
			// Create transport and set telegram encoded frame
			GenericTelegramTransportVer01 transport = createUartFrameTransport(isFrameRx, rxTimestamp);
			// Try setting the telegram
			if(!transport.setTelegram(telegram)) {
				// Failed setting telegram - set it anyway as unknown
				transport.setTelegram(telegram.getToHexString(), TelegramType.Unknown);
			}

			log.debug("Informing frameMonitorListener of new {} frame of type {}: " + telegram.getToHexString(), 
					transport.getStatus(), transport.getTelegramType());
			frameMonitorListener.newFrame(transport);
		}
		catch(ProtocolPartException e) {
			log.warn("Failed setting telegram in transport:", e);
		}
	}

	/**
	 * The transaction id and the timestamp are both the given time, plus one for received frames,
	 * so an RX and a TX frame in the same millisecond still differ: for rxTimestamp 1000, RX gives
	 * 1001 and TX gives 1000.
	 */
	private GenericTelegramTransportVer01 createUartFrameTransport(boolean isFrameRx, long rxTimestamp) {
		// Determine transaction id and timestamp
		long id = rxTimestamp;
		if(isFrameRx)
			id += 1;
		long timestamp = id;
		TransportStatus status = isFrameRx ? TransportStatus.Received : TransportStatus.Transmitted;

		// Set fields that is always the same
		GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
		// The initiator identity joins the monitor id, the framing mode and the status with
		// hyphens.
		transport.setTransportInitiatorIdentity(monitorId + "-" + framingMode + "-" + status);
		transport.setTransactionId(id);
		transport.setTimestamp(timestamp);
		transport.setConnectionAddressFormat(this.getAddressFormat());
		// The address is port name and baud rate, for example "COM3:9600", or "Unknown" before any
		// address was set.
		transport.setConnectionAddress(portAddress != null ? portAddress.getName() + ":" + portAddress.getBauds() : "Unknown");
		// default to monitor id as host id
		String remoteHostId = monitorId;
		// If it's an MEP session lets try using the currently connected Serial no
		if(framingMode == UartFramingMode.MEP) {
			// For MEP the serial number in the current Echelon session context replaces the
			// monitor id. The local remoteHostId hides the field of the same name, which is not
			// read here.
			ProtocolPartContext protocolPartContext = EchelonKeys.getKeySessionContext();
			if(protocolPartContext != null) {
				remoteHostId = protocolPartContext.getParam(ProtocolPartContext.ContextKey.SERIAL_NO).toString();
			}
		}
		transport.setRemoteHostId(remoteHostId);
		transport.setTransportMetadata("");
		transport.setStatus(status);
		
		return transport;
	}

	private ConnectionAddressFormat getAddressFormat() {
		// Matches the lower-cased os.name: "Windows 10" contains "win" and "Linux" contains
		// "linux". The Windows check runs first; any other name gives Unknown with a warning.
		String os = System.getProperty("os.name").toLowerCase();
		
		if(os.contains("win")) {
			return ConnectionAddressFormat.Win32_COMport;
		}
			
		if(os.contains("unix") || os.contains("linux")) {
			return ConnectionAddressFormat.Unix_COMport;
		}
		
		log.warn("This should run only on Linux/Unix or Windows");
		return ConnectionAddressFormat.Unknown;
	}
}
