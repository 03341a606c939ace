package com.belrarix.zigbee.device;

import com.belrarix.amm.bootload.DeviceBootloader;
import com.belrarix.amm.bootload.msg.AbstractBootloadMessage;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.asdu.ASDUOutHeader;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemProxy;
import com.belrarix.zigbee.modem.esp.LogReport;
import com.belrarix.zigbee.modem.msg.GenericDataInMessage;
import com.belrarix.zigbee.modem.msg.GenericDataOutConfirmMessage;
import com.belrarix.zigbee.modem.msg.GenericDataOutMessage;
import com.belrarix.zigbee.trustcenter.DeviceAddressMappingFuture;
import com.belrarix.zigbee.zcl.ZclFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ZigBeeDeviceProxy is a generic proxy for any zigbee connected device
 */
public class ZigBeeDeviceProxy implements DeviceAddressMappingFuture.IUpdateListener, IZigBeeDeviceProxy {
    
    /** The log. */
    private static Logger log = LoggerFactory.getLogger(ZigBeeDeviceProxy.class);
	
	/** The Mac address. */
	private EUI64Address macAddress;
    
    /** The network address. */
    private ZigBeeNetworkAddress networkAddress;

    /** The modem proxy. */
    private ZigBeeModemProxy modem;

    /** The gateway proxy. */
    private IGatewayProxy gatewayProxy = null;

    /** The bootloader. */
    private DeviceBootloader bootloader = null;

    /** The use nwk address. */
    private boolean useNwkAddress = false;
    
    /**
     * Instantiates a new zig bee device proxy. Not particularly useful without setting the mac address.
     */
    public ZigBeeDeviceProxy() {
    	
    }

    /**
     * Instantiates a new zig bee device proxy.
     *
     * @param macAddress the Mac address
     */
    public ZigBeeDeviceProxy(EUI64Address macAddress) {
    	this(macAddress, null, null);
    }

    /**
     * Instantiates a new zig bee device proxy.
     *
     * @param macAddress the Mac address
     * @param gatewayProxy the smartAMM gateway
     */
    public ZigBeeDeviceProxy(EUI64Address macAddress, IGatewayProxy gatewayProxy) {
    	// Passes a null network address and modem, then sets the gateway, which every transmit
    	// method routes through.
    	this(macAddress, null, null);
    	this.setGatewayProxy(gatewayProxy);
    }
    
    /**
     * Instantiates a new zig bee device proxy.
     *
     * @param macAddress the Mac address
     * @param networkAddress the network address
     */
    public ZigBeeDeviceProxy(EUI64Address macAddress, ZigBeeNetworkAddress networkAddress) {
    	this(macAddress, networkAddress, null);
    }

    /**
     * Instantiates a new zig bee device proxy.
     *
     * @param macAddress the Mac address
     * @param networkAddress the network address
     * @param modemProxy the modem proxy
     */
    public ZigBeeDeviceProxy(EUI64Address macAddress, ZigBeeNetworkAddress networkAddress, ZigBeeModemProxy modemProxy) {
        this.macAddress = macAddress;
        this.networkAddress = networkAddress;
        this.modem = modemProxy;
    }
    
    /**
     * Sets the gateway proxy.
     *
     * @param gatewayProxy the new gateway proxy
     */
    public void setGatewayProxy(IGatewayProxy gatewayProxy) {
    	this.gatewayProxy = gatewayProxy;
    }

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#getGatewayProxy()
     */
    @Override
    public IGatewayProxy getGatewayProxy() {
    	return gatewayProxy;
    }

	/* (non-Javadoc)
	 * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#receive(com.belrarix.zigbee.modem.esp.LogReport)
	 */
	@Override
	public void receive(LogReport report) {
	       // Log reports are only traced and never acted on.
	       log.trace("ignoring log report: {}", Tools.toString(report));
	}

	/**
	 * Receive ASDU frame. The frame is ignored when no local address is set.
	 *
	 * @param asduInFrame the asdu in frame to be received
	 */
	@Override
    public void receive(ASDUInFrame asduInFrame) {
        // A proxy with neither address cannot be matched to a frame, so the frame is dropped.
        if (macAddress == null && networkAddress == null) {
            log.trace("ignoring asdu msg. No local addresses set");
            return;
        }

        switch(asduInFrame.getHeader().getSourceAddressMode()) {
        default:
            break;
        }
    }
    
    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#receive(com.belrarix.zigbee.modem.msg.GenericDataOutConfirmMessage)
     */
    @Override
    public void receive(GenericDataOutConfirmMessage genericDataOutConfirm) {
        log.trace("Got confirm message: {}", Tools.toString(genericDataOutConfirm));
    }

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#getMacAddress()
     */
    @Override
	public EUI64Address getMacAddress() {
		return this.macAddress;
	}

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#setMacAddress(com.belrarix.zigbee.EUI64Address)
     */
    @Override
	public void setMacAddress(EUI64Address macAddress) {
		this.macAddress = macAddress;
	}

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#getNetworkAddress()
     */
    @Override
	public ZigBeeNetworkAddress getNetworkAddress() {
		return networkAddress;
	}

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#setNetworkAddress(com.belrarix.zigbee.ZigBeeNetworkAddress)
     */
    @Override
	public void setNetworkAddress(ZigBeeNetworkAddress networkAddress) {
		// The single-argument form always sets addressing back to the MAC address for bootload
		// transmits.
		this.setNetworkAddress(networkAddress, false);
	}
	
    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#setNetworkAddress(com.belrarix.zigbee.ZigBeeNetworkAddress, boolean)
     */
    @Override
	public void setNetworkAddress(ZigBeeNetworkAddress networkAddress, boolean setAddressMode) {
		this.networkAddress = networkAddress;
		// This flag picks the destination for bootload messages: true sends to the network
		// address, false to the MAC address.
		this.useNwkAddress = setAddressMode; 
	}

    /**
     * Sets the network address via the address mapping future.
     *
     * @param future the future request for the address mapping
     */
    public void setNetworkAddress(DeviceAddressMappingFuture future) {
        // An already resolved mapping is applied at once. Otherwise this proxy waits as the
        // listener and is registered only through onMappingComplete.
        if (future.getNwkAddress() != null) {
            this.setNetworkAddress(future.getNwkAddress(), false);
        }
        else {
            future.setListener(this);
        }
    }
    
    /* (non-Javadoc)
     * @see com.belrarix.zigbee.trustcenter.DeviceAddressMappingFuture.IUpdateListener#onMappingComplete(com.belrarix.zigbee.trustcenter.DeviceAddressMappingFuture)
     */
    @Override
    public void onMappingComplete(DeviceAddressMappingFuture future) {
        this.setNetworkAddress(future.getNwkAddress(), false);
        // Registration follows the address update, so the modem gets this device with its resolved
        // network address: the modem given in the constructor, else through the gateway.
        if (modem != null) {
            modem.registerDevice(this);
        } else if (gatewayProxy != null) {
            gatewayProxy.registerDevice(this);
        }
    }
    
    /* (non-Javadoc)
     * @see com.belrarix.amm.IMessageReceiver#receive(com.belrarix.amm.telegram.SmartAMMTelegram)
     */
    @Override
	public void receive(SmartAMMTelegram telegram) {
		
	}
    
	/* (non-Javadoc)
	 * @see com.belrarix.amm.IMessageTransmitter#transmit(com.belrarix.amm.telegram.SmartAMMTelegram)
	 */
	@Override
	public boolean transmit(SmartAMMTelegram telegram) {
		// Every telegram sent from a device proxy gets the internal generic SAP as its source,
		// replacing any source set by the caller.
		telegram.sourceSAP(GatewaySapId.InternalGenericSapId.intValue());
		return this.gatewayProxy.transmit(telegram);
	}

	/* (non-Javadoc)
	 * @see com.belrarix.amm.IMessageTransmitter#transmit(com.belrarix.zigbee.zcl.ZclFrame)
	 */
	@Override
	public boolean transmit(ZclFrame zclFrame) {
		return this.gatewayProxy.transmit(zclFrame);
	}

	/* (non-Javadoc)
	 * @see com.belrarix.amm.IMessageTransmitter#transmit(com.belrarix.zigbee.modem.AbstractZigBeeModemMessage)
	 */
	@Override
	public boolean transmit(AbstractZigBeeModemMessage message) {
		return this.gatewayProxy.transmit(message);
	}
	
	/* (non-Javadoc)
	 * @see com.belrarix.amm.IMessageTransmitter#transmit(com.belrarix.zigbee.asdu.ASDUOutFrame)
	 */
	@Override
	public boolean transmit(ASDUOutFrame frame) {
		return this.gatewayProxy.transmit(frame);
	}

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#transmit(com.belrarix.amm.bootload.msg.AbstractBootloadMessage)
     */
    @Override
	public boolean transmit(AbstractBootloadMessage message) {
        SmartAMMTelegram telegram = new SmartAMMTelegram();
        ASDUOutFrame asduOutFrame = new ASDUOutFrame(new ASDUOutHeader());
        if (useNwkAddress) {
            asduOutFrame.getHeader().setAddressMode(AddressMode.Network);
            asduOutFrame.getHeader().setDestinationNwkAddress(this.getNetworkAddress());
        }
        else {
            asduOutFrame.getHeader().setAddressMode(AddressMode.EUI);
            asduOutFrame.getHeader().setDestinationEuiAddress(this.getMacAddress());
        }
        // Bootload traffic uses the utility profile, cluster 1, endpoint 1.
        // receive(GenericDataInMessage) hands this same profile and cluster to the bootloader.
        asduOutFrame.getHeader().setProfileId(ProfileIDs.BelrarixUtility.value());
        asduOutFrame.getHeader().setDestinationEndpoint(1);
        asduOutFrame.getHeader().setClusterId(1);
        asduOutFrame.getHeader().setSourceEndpoint(255);
        TxOptions txOptions = new TxOptions();
        // Only confirm suppression is set; every other transmit option stays off.
        txOptions.setSuppressGenericDataOutConfirm(true);
        asduOutFrame.getHeader().setTxOptions(txOptions);
        asduOutFrame.setPayload(message);
        
        // The ASDU frame is wrapped in a data-out message, marshalled into the telegram payload,
        // and addressed to the bootload SAP.
        telegram.payload(ByteSerializer.marshall(new GenericDataOutMessage( asduOutFrame, message.bypassIndirectCache())));
        telegram.destinationSAP(AbstractBootloadMessage.getBootloadSapId().intValue());
        
        return this.transmit(telegram);
    }

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#receive(com.belrarix.zigbee.modem.msg.GenericDataInMessage)
     */
    @Override
	public void receive(GenericDataInMessage message) {
		switch (message.getFrame().getHeader().getProfileId()) {
		// 0xC0C9 is the value of ProfileIDs.BelrarixUtility. Only its cluster 0x0001 is handled,
		// and every other profile or cluster is ignored.
		case 0xC0C9: // Belrarix utility profile
            switch (message.getFrame().getHeader().getClusterId()) {
            case 0x0001:
            	if (bootloader == null) {
            		log.trace(String.format("No bootloader specified for: %s", this.toString()));
            	}
            	else {            		
            		bootloader.handleMessage(message.getFrame());
            	}
                break;
            }
		    break;
		}		
	}

    /* (non-Javadoc)
     * @see com.belrarix.zigbee.device.IZigBeeDeviceProxy#setBootloader(com.belrarix.amm.bootload.DeviceBootloader)
     */
    @Override
	public void setBootloader(DeviceBootloader bootloader) {
        this.bootloader = bootloader;
    }
    
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	    // Prefers the MAC address and falls back to the network address, so a device prints the
	    // same way once its MAC is known.
	    if (macAddress != null) {
	        return macAddress.toString();
	    }
	    else if (networkAddress != null) {
	        return networkAddress.toString();
	    }
	    else {
	        return "Address not specified!";
	    }
	}

}
