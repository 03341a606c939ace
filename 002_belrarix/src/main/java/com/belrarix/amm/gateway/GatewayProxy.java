/*
 * Sends to one gateway by wrapping telegrams, ZCL frames and modem messages in SmartAMMTransport
 * objects for a transmitter, and feeds transports from a receptor into the inherited receive
 * routing. It owns a ZigBeeModemProxy built over itself, through which ASDU frames and device
 * registration pass. It also keeps inter-PAN gateway proxies keyed by EUI64 address and hands
 * inter-PAN transports to the matching one.
 */
package com.belrarix.amm.gateway;

import com.belrarix.amm.ITransportReceptor;
import com.belrarix.amm.ITransportTransceptor;
import com.belrarix.amm.ITransportTransmitter;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.gateway.config.GatewayConfigType;
import com.belrarix.amm.gateway.config.GatewayWanConfig;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.device.IZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.IZigBeeModemProxy;
import com.belrarix.zigbee.modem.ZigBeeModemProxy;
import com.belrarix.zigbee.zcl.ZclFrame;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class GatewayProxy extends GatewayProxyBase implements IGatewayProxy
{

	/**
	 * May be null; every transmit path then returns false without sending. It can be swapped later
	 * with setTransmitter.
	 */
	private ITransportTransmitter transmitter;

	/**
	 * Filled by InterPANGatewayProxy constructors through addInterPANGateway and emptied by their
	 * close().
	 */
	private Map<EUI64Address, IGatewayProxy> interPANModems = new HashMap<EUI64Address, IGatewayProxy>();

	/**
	 * This property makes this gateway proxy to always send telegrams with the ack requested.
	 */
	private boolean alwaysRequestAck = false;

	/**
	 * Starts at IpSysAdmin (192) and is put in place of an InternalGenericSapId (252) source SAP
	 * on outgoing telegrams.
	 */
	private int defaultSourceSapId = GatewaySapId.IpSysAdmin.intValue();

	/**
	 * The network address set in outgoing SmartAMMTransport objects when not null.
	 */
	private AbstractNetworkAddress<?> networkAddress = null;

	/**
	 * Constructor that takes a bidirectional transport mechanism as receiver and transmitter.
	 *
	 * @param transceiver Bidirectional transport mechanism
	 */
	public GatewayProxy(ITransportTransceptor transceiver, EUI64Address address)
	{
		// The same object serves as both receiver and transmitter.
		this(transceiver, transceiver, address);
	}

	/**
	 * Constructor that takes separate transport mechanisms as receiver and transmitter.
	 */
	public GatewayProxy(ITransportReceptor receiver, ITransportTransmitter transmitter, EUI64Address address)
	{
		this.transmitter = transmitter;

		// A null receiver is allowed; the proxy then only sends.
		if (receiver != null)
		{
			receiver.addTransportListener(this);
		}

		// Runs before the logger check: a non-null address already installs the "GW-" logger, so
		// the class logger is only the fallback for a null address.
		setAddress(address);

		if (log == null)
		{
			log = LoggerFactory.getLogger(GatewayProxy.class);
		}

		// Created last, with this proxy in both roles. getModem, registerDevice, ASDU transmit and
		// the modem branches of receive all depend on it.
		modem = new ZigBeeModemProxy(this, this);
	}

	@Override
	public void setAddress(EUI64Address address)
	{
		super.setAddress(address);

		// Each call with a non-null address replaces the logger; a null address keeps the previous
		// one.
		if (address != null)
		{
			log = LoggerFactory.getLogger("GW-" + address.toString());
		}
	}

	@Override
	public IZigBeeModemProxy getModem()
	{
		return modem;
	}

	public void setTransmitter(ITransportTransmitter transmitter)
	{
		this.transmitter = transmitter;
	}

	public void setNetworkAddress(AbstractNetworkAddress<?> networkAddress)
	{
		this.networkAddress = networkAddress;
	}

	public void setDefaultSourceSapId(int defaultSourceSapId)
	{
		this.defaultSourceSapId = defaultSourceSapId;
	}

	public void setWANConfiguration(GatewayWanConfig config)
	{
		// Sent to the Configuration SAP (72). The transmit result is discarded, so the caller
		// cannot tell whether anything was sent.
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.payload(config);
		telegram.destinationSAP(GatewaySapId.Configuration.intValue());
		transmit(telegram);
	}

	public boolean authorizeDevicesOnConnect()
	{
		return authorizeDevicesOnConnect;
	}

	public void setAuthorizeDevicesOnConnect(boolean authorizeDevicesOnConnect)
	{
		this.authorizeDevicesOnConnect = authorizeDevicesOnConnect;
	}

	/**
	 * Resets the AMM gateway.
	 */
	public void reset()
	{
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		// One-byte payload holding the RESET configuration code, also addressed to the
		// Configuration SAP.
		byte[] cmd = new byte[1];
		cmd[0] = GatewayConfigType.RESET.value();
		telegram.payload(cmd);
		telegram.destinationSAP(GatewaySapId.Configuration.intValue());
		transmit(telegram);
	}

	@Override
	public boolean transmit(SmartAMMTelegram telegram)
	{
		boolean result;

		if (transmitter == null)
		{
			result = false;
		}
		else
		{
			// Changes the caller's telegram in place. Example: with default settings, a source of
			// 252 becomes 192.
			if (telegram.sourceSAP() == GatewaySapId.InternalGenericSapId.intValue())
			{
				telegram.sourceSAP(defaultSourceSapId);
			}

			if (alwaysRequestAck)
			{
				// Can only turn the ack on; when the flag is false, the telegram keeps its own
				// setting.
				telegram.ackRequired(true);
			}

			SmartAMMTransport transport = new SmartAMMTransport(telegram);
			if (getAddress() != null)
			{
				// Uses the same toString(false) form that receive compares incoming remote host
				// ids against.
				transport.setRemoteHostId(getAddress().toString(false));
			}

			if (networkAddress != null)
			{
				transport.setNetworkAddress(networkAddress);
			}
			result = transmitter.transmit(transport);
		}
		return result;
	}

	@Override
	public void receiveStatusUpdate(SmartAMMTransport transport)
	{
		// nothing to do
	}

	@Override
	public boolean transmit(ZclFrame frame)
	{
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		// Marshalled to bytes and sent through the telegram path, so SAP substitution and the
		// forced ack apply here too.
		telegram.payload(ByteSerializer.marshall(frame));
		return transmit(telegram);
	}

	/**
	 * Sends the given message as the payload of a telegram.
	 */
	@Override
	public boolean transmit(AbstractZigBeeModemMessage msg)
	{
		boolean result = false;

		// A null message returns false and sends nothing.
		if (msg != null)
		{
			SmartAMMTelegram telegram = new SmartAMMTelegram();
			telegram.payload(msg);
			result = transmit(telegram);
		}
		return result;
	}

	@Override
	public boolean registerDevice(IZigBeeDeviceProxy device)
	{
		return modem.registerDevice(device);
	}

	@Override
	public void unregisterDevice(IZigBeeDeviceProxy device)
	{
		modem.unregisterDevice(device);
	}

	@Override
	public boolean transmit(ASDUOutFrame frame)
	{
		// Unlike the other overloads, ASDU frames go through the modem proxy instead of being
		// wrapped directly.
		return modem.transmit(frame);
	}

	public void addInterPANGateway(IGatewayProxy gw)
	{
		// The first proxy registered for an address is kept; a later proxy with the same address
		// is ignored.
		if (!interPANModems.containsKey(gw.getAddress()))
		{
			interPANModems.put(gw.getAddress(), gw);
		}
	}

	@Override
	public void interPANReceive(EUI64Address eui64, SmartAMMTransport transport)
	{
		// Transports for addresses with no registered proxy are dropped without logging.
		IGatewayProxy gateway = interPANModems.get(eui64);
		if (gateway != null)
		{
			gateway.receive(transport);
		}
	}

	public void removeInterPANGateway(IGatewayProxy gw)
	{
		// Identity comparison: a proxy that was never stored, because another held its address,
		// cannot evict the one that was.
		if (interPANModems.get(gw.getAddress()) == gw)
		{
			interPANModems.remove(gw.getAddress());
		}
	}

	@Override
	public void close()
	{
		// nothing to do
	}

	public void setAlwaysRequestAck(boolean alwaysRequestAck)
	{
		this.alwaysRequestAck = alwaysRequestAck;
	}
}
