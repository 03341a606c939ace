/*
 * Stands for a gateway reached over inter-PAN through another gateway. It registers with a server
 * GatewayProxy, which passes inter-PAN transports for its address to this proxy's receive. It
 * sends through a ZigBeeInterPANModemProxy built over the server's modem. openInterPANModem must
 * succeed before any transmit, register or backend-access call, since those dereference the modem
 * without a check.
 */
package com.belrarix.amm.gateway;

import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.IZigBeeDeviceRegister;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.device.IZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.IZigBeeModemProxy;
import com.belrarix.zigbee.modem.ZigBeeInterPANModemProxy;
import com.belrarix.zigbee.zcl.ZclFrame;

import org.slf4j.LoggerFactory;

public class InterPANGatewayProxy extends GatewayProxyBase implements IGatewayProxy, IZigBeeDeviceRegister
{

	private ZigBeeInterPANModemProxy interPANModem = null;

	private GatewayProxy serverGateway = null;

	private int panId = 0;

	/**
	 * Read only by openInterPANModem, so it must be set before that call to take effect.
	 */
	private byte[] encryptionKey = null;

	public InterPANGatewayProxy(GatewayProxy serverGateway, EUI64Address address, int panId)
	{
		super.setAddress(address);

		this.serverGateway = serverGateway;

		this.panId = panId;

		// From here on, the server routes inter-PAN transports for this address to this object,
		// unless another proxy already holds the address.
		this.serverGateway.addInterPANGateway(this);

		if (log == null)
		{
			log = LoggerFactory.getLogger(InterPANGatewayProxy.class);
		}
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

	public ZigBeeInterPANModemProxy openInterPANModem()
	{
		ZigBeeInterPANModemProxy proxy;
		// With no server modem, this returns null and leaves existing state untouched.
		if (serverGateway.getModem() == null)
		{
			proxy = null;
		}
		else
		{
			if (encryptionKey != null)
			{
				// With a key set, the modem proxy is also given the server gateway's address.
				interPANModem = new ZigBeeInterPANModemProxy(serverGateway.getModem(), getAddress(), panId, this, encryptionKey, serverGateway.getAddress());
			}
			else
			{
				interPANModem = new ZigBeeInterPANModemProxy(serverGateway.getModem(), getAddress(), panId, this);
			}

			// The inherited modem is set too, so the base receive routes modem-SAP telegrams to
			// the new proxy.
			this.modem = interPANModem;

			proxy = interPANModem;
		}
		return proxy;
	}

	@Override
	public IZigBeeModemProxy getModem()
	{
		// Null before openInterPANModem and after closeInterPANModem.
		return interPANModem;
	}

	public ZigBeeInterPANModemProxy getInterPANModem()
	{
		return interPANModem;
	}

	public void closeInterPANModem()
	{
		// Clears only this field; the inherited modem keeps the old proxy, so receive still
		// reaches it.
		interPANModem = null;
	}

	public boolean requestBackendAccess(byte[] key)
	{
		// Requires an open modem; interPANModem is dereferenced directly.
		return interPANModem.requestBackendAccess(key);
	}

	public boolean closeBackendAccess()
	{
		return interPANModem.closeBackendAccess();
	}

	public boolean writeBackendAccessKey(byte[] key)
	{
		return interPANModem.writeBackendAccessKey(key);
	}

	public boolean writeBackendAdvancedKey(byte[] key)
	{
		return interPANModem.writeBackendAdvancedKey(key);
	}

	public boolean requestTunnel(byte action)
	{
		return interPANModem.requestTunnel(action);
	}

	@Override
	public void receiveStatusUpdate(SmartAMMTransport transport)
	{
		// nothing to do
	}

	@Override
	public boolean transmit(SmartAMMTelegram txMsg)
	{
		return interPANModem.transmit(txMsg);
	}

	@Override
	public boolean transmit(ZclFrame frame)
	{
		return interPANModem.transmit(frame);
	}

	@Override
	public boolean transmit(AbstractZigBeeModemMessage msg)
	{
		return interPANModem.transmit(msg);
	}

	@Override
	public boolean transmit(ASDUOutFrame frame)
	{
		return interPANModem.transmit(frame);
	}

	@Override
	public boolean registerDevice(IZigBeeDeviceProxy device)
	{
		return interPANModem.registerDevice(device);
	}

	@Override
	public void unregisterDevice(IZigBeeDeviceProxy device)
	{
		interPANModem.unregisterDevice(device);
	}

	@Override
	public void close()
	{
		// Only deregisters from the server; the modem proxy is left as it is.
		serverGateway.removeInterPANGateway(this);
	}

	@Override
	public void interPANReceive(EUI64Address eui64, SmartAMMTransport msg)
	{
		// nothing to do
	}
}
