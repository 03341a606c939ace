/*
 * Gives gateway proxies their inbound routing. Transports addressed elsewhere are dropped. Id
 * telegrams trigger trust-center work, and payload telegrams from modem-side SAPs go to the modem.
 * Subclasses must set log and modem, since receive dereferences both.
 */
package com.belrarix.amm.gateway;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Identifiable;
import com.belrarix.zigbee.modem.IZigBeeModemProxy;

import org.slf4j.Logger;

public abstract class GatewayProxyBase extends EUI64Identifiable
{

	/**
	 * Set by subclass constructors; receive logs on every path, so it must be non-null first.
	 */
	protected Logger log;

	/**
	 * Must be non-null before an Id telegram or a modem-SAP telegram arrives.
	 */
	protected IZigBeeModemProxy modem;

	/**
	 * Indicates if this Gateway should authorize the known devices when an Id telegram is received.
	 * The default behavior is to not authorize the devices.
	 */
	protected boolean authorizeDevicesOnConnect = false;

	public void receive(SmartAMMTransport transport)
	{
		if (transport == null || getAddress() == null)
		{
			log.trace("Ignoring message; msg or own address is null");
		}
		else if (transport.getRemoteHostId() == null || getAddress().toString(false).equals(transport.getRemoteHostId()))
		{
			log.trace("receive: " + Tools.toString(transport));

			if (SmartAMMTelegram.TelegramType.Id == transport.getTelegram().type())
			{
				// Id telegram: refresh the trust center address mappings
				modem.getTrustCenter().updateAllAddressMappings();

				if (authorizeDevicesOnConnect)
				{
					modem.getTrustCenter().authorizeKnownDevices();
				}
			}
			else
			// payload telegrams
			{
				// The source SAP is narrowed to a byte and mapped; unmatched codes become Unknown
				// and fall to the default branch.
				GatewaySapId sapId = GatewaySapId.valueOf((byte) transport.getTelegram().sourceSAP());
				switch (sapId)
				{
					case ZigBeeModem:
					case ZigBeeModemBypassCache:
					case ZigBeeModemIndirectCache:
					case OTABootloader:
						// SAPs 0, 1, 2 and 88 reach the modem; every other SAP except
						// Configuration is dropped silently.
						modem.receive(transport.getTelegram());
						break;
					case Configuration:
						log.info("Got a message from the configuration sap id");
						break;
					default:
						break;
				}
			}
		}
		else
		{
			// The guard avoids building the trace strings when tracing is off.
			if (log.isTraceEnabled())
			{
				log.trace(getAddress().toString(false) + " |\u00a0" + transport.getRemoteHostId());
				log.trace("Ignoring message: " + Tools.toString(transport));
			}
		}
	}
}
