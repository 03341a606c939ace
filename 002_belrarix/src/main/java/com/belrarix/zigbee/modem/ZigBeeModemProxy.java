package com.belrarix.zigbee.modem;

import com.belrarix.amm.IMessageTransmitter;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.modem.msg.GenericDataOutMessage;
import com.belrarix.zigbee.trustcenter.TrustCenterProxy;
import com.belrarix.zigbee.zcl.ZclFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends telegrams through an IMessageTransmitter, always addressed to the ZigBeeModem SAP.
 */
public class ZigBeeModemProxy extends ZigBeeModemBase {
	
	private static Logger log = LoggerFactory.getLogger(ZigBeeModemProxy.class);
	private IMessageTransmitter transmitter;
	
	//==========================================================================================================
	//
	// Construction and de-construction
	//
	//==========================================================================================================
	
	/**
	 * Create a modem representation with a locally created trust center proxy.
	 *  
	 * @param transmitter The transmitter used to send telegrams
	 * @param myGateway The gateway proxy
	 */
	public ZigBeeModemProxy(IMessageTransmitter transmitter, IGatewayProxy myGateway) {
		this(transmitter, null, myGateway);
	}
	
	/**
	 * Create a modem representation
	 * 
	 * @param transmitter The transmitter used to send telegrams
	 * @param trustCenter A trust center, or null to let the modem create a trust center proxy.
	 * @param myGateway The gateway proxy
	 */
	public ZigBeeModemProxy(IMessageTransmitter transmitter, TrustCenterProxy trustCenter, IGatewayProxy myGateway) {
		super(myGateway);
		
		this.transmitter = transmitter;
		
		// A supplied trust center is re-pointed at this modem; otherwise a new one is created
		// bound to this modem.
		if ( trustCenter != null ) {
			trustCenter.setModem(this);
		}
		
		setTrustCenter(trustCenter != null ? trustCenter : new TrustCenterProxy(this));
	}

	//==========================================================================================================
	//
	// Transmit methods for the ZigBeeModem interface
	//
	//==========================================================================================================

	@Override
	public boolean transmit(ZclFrame frame) {
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.payload(ByteSerializer.marshall(frame));
		return transmit(telegram);
	}

	
	@Override
	public boolean transmit(SmartAMMTelegram telegram) {
		// Returns false without a transmitter, so a modem built with a null transmitter sends
		// nothing.
		if ( telegram == null || transmitter == null )
			return false;

		// Overwrites any SAPs the caller set: every outgoing telegram goes from
		// InternalGenericSapId to ZigBeeModem.
		telegram.destinationSAP(GatewaySapId.ZigBeeModem.intValue());
		telegram.sourceSAP(GatewaySapId.InternalGenericSapId.intValue());
		
		log.debug("Transmitting modem message: " + Tools.toHexString(ByteSerializer.marshall(telegram)));
		
		return transmitter.transmit(telegram);
	}

	
	@Override
	public boolean transmit(AbstractZigBeeModemMessage message) {
		if ( message == null )
			return false;
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.payload(message);
		return transmit(telegram);
	}
	
	
	@Override
	public boolean transmit(ASDUOutFrame frame) {
		// Frames without a header are refused before any message is built.
		if ( frame == null || frame.getHeader() == null )
			return false;
		// The current bypassIndirectCache value is fixed into the message when it is built; later
		// changes do not affect it.
		return transmit(new GenericDataOutMessage(frame, bypassIndirectCache));
	}
	

	public void statusUpdate(SmartAMMTransport transport, final String message) {
		if ( transport == null || transport.getTelegram() == null )
			return;
		
		// Check if this could be a relevant message
		GatewaySapId SAP = GatewaySapId.valueOf((byte)transport.getTelegram().sourceSAP());
		// Modem and bootloader SAPs are logged and then fall through to the return; other SAPs
		// return at once.
		switch(SAP) {
		case ZigBeeModemBypassCache:
		case ZigBeeModemIndirectCache:
		case ZigBeeModem:
		case OTABootloader:
		{
			log.debug("Got status update: " + transport);
		}
		default:
			return;	// Our SAP does not interest us
		}
	}
}
