/*
 * Routes telegrams arriving from the gateway to the right receivers, and keeps the device lookup
 * tables those routes need. Devices are registered in two maps, one keyed by EUI64 address and one
 * by network address, and both are guarded by mappingSyncObj. When a device knows only one of its
 * addresses, the trust center fills in the other at registration. receive() checks the source SAP,
 * reads the message type from the first payload byte, unmarshals the payload and hands it to a
 * device proxy, the gateway, the ZDO/ZDP or InterPAN handler, or the trust center.
 * updateAddressMapping moves an already registered device to a new network address.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.IZigBeeDeviceRegister;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.device.IZigBeeDeviceProxy;
import com.belrarix.zigbee.device.ZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.esp.LogReport;
import com.belrarix.zigbee.modem.interpan.InterPANDataInMessage;
import com.belrarix.zigbee.modem.interpan.InterPANDataOutConfirmMessage;
import com.belrarix.zigbee.modem.msg.GenericDataInLegacyMessage;
import com.belrarix.zigbee.modem.msg.GenericDataInMessage;
import com.belrarix.zigbee.modem.msg.GenericDataOutConfirmMessage;
import com.belrarix.zigbee.modem.msg.ZDOZDPDataInMessage;
import com.belrarix.zigbee.modem.msg.ZDOZDPResponseMessage;
import com.belrarix.zigbee.trustcenter.TrustCenterProxy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZigBeeModemBase implements IZigBeeDeviceRegister, IZigBeeModemProxy {
	
	private static Logger log = LoggerFactory.getLogger(ZigBeeModemBase.class);
	/**
	 * EUI64 address to device proxy; together with nwkMap it holds every registered device, and
	 * both maps are read and written only inside mappingSyncObj.
	 */
	protected Map<EUI64Address, IZigBeeDeviceProxy> macMap;
	protected Map<ZigBeeNetworkAddress, IZigBeeDeviceProxy> nwkMap;
	/**
	 * Lock shared by registration, unregistration, address updates and the lookups in receive(),
	 * so the two maps change together.
	 */
	protected Object mappingSyncObj = new Object();
	protected IGatewayProxy myGateway = null;
	
	// Keep track of the trust center proxy in the modem
	private TrustCenterProxy trustCenter = null;
	
	private IZDOZDPMessageHandler zdoZdpMessageHandler;
	private IInterPANMessageHandler interPANMessageHandler = null;
	
	/**
	 * Stored here for subclasses to read when they build outgoing data messages, as
	 * ZigBeeModemProxy does for GenericDataOutMessage.
	 */
	protected boolean bypassIndirectCache = false;

	
	//==========================================================================================================
	//
	// Construction, de-construction etc
	//
	//==========================================================================================================
	
	public ZigBeeModemBase(IGatewayProxy myGateway) {
		this.macMap = new HashMap<EUI64Address, IZigBeeDeviceProxy>();
		this.nwkMap = new HashMap<ZigBeeNetworkAddress, IZigBeeDeviceProxy>();
		this.myGateway = myGateway;
	}

	@Override
	public void setBypassIndirectCache(boolean bypassIndirectCache) {
		this.bypassIndirectCache = bypassIndirectCache;
	}
	
	
	//==========================================================================================================
	//
	// Work to tie the modem module together with the device proxy hierarchy
	//
	//==========================================================================================================

	@Override
	public boolean registerDevice(IZigBeeDeviceProxy proxy) {
		// A device with neither address could never be found again, so it is rejected; any proxy
		// that passes returns true, even if both its addresses are already taken by other proxies.
		if ( proxy == null || (proxy.getMacAddress() == null && proxy.getNetworkAddress() == null ))
			return false;
		
		log.debug("Registering device: {}", Tools.toString(proxy));
		
		// The device transmits through the gateway of the modem it is registered with.
		if ( proxy instanceof ZigBeeDeviceProxy )
			((ZigBeeDeviceProxy) proxy).setGatewayProxy(myGateway);
		
		// Completes a half-known device from the trust center: a missing EUI is looked up by
		// network address, or a missing network address by EUI; with no trust center the proxy
		// keeps only the address it came with.
		if ( trustCenter != null ) {
			if ( proxy.getMacAddress() == null ) {
				proxy.setMacAddress( trustCenter.getMacForNetworkAddress(proxy.getNetworkAddress()) );
			} else if ( proxy.getNetworkAddress() == null ) {
				proxy.setNetworkAddress( trustCenter.getNwkAddressForMac(proxy.getMacAddress()).getNwkAddress() );
			}
		}
		
		synchronized ( mappingSyncObj )
		{
			if ( proxy.getMacAddress() != null )
			{
				// The first proxy registered under an address wins; a later proxy with the same
				// address is not stored under that key.
				if ( !macMap.containsKey(proxy.getMacAddress()) )
				{
					macMap.put(proxy.getMacAddress(), proxy);
				}
			}
			if ( proxy.getNetworkAddress() != null )
			{
				if ( !nwkMap.containsKey(proxy.getNetworkAddress()) )
				{
					nwkMap.put(proxy.getNetworkAddress(), proxy);
				}
			}
		}
		
		return true;
	}


	@Override
	public void unregisterDevice(IZigBeeDeviceProxy proxy) {
		if ( proxy == null )
			return;
		synchronized ( mappingSyncObj )
		{
			// Removes whatever entries sit under the proxy's current addresses; a null address
			// just removes nothing, because HashMap accepts null keys.
			macMap.remove(proxy.getMacAddress());
			nwkMap.remove(proxy.getNetworkAddress());
		}
	}

	
	//==========================================================================================================
	//
	// Top-level message handler / dispatcher
	//
	//==========================================================================================================

	/**
	 * Receive and handle a message from the Network Manager (GW).
	 */
	@Override
	public void receive(SmartAMMTelegram telegram) {
		if ( telegram == null )
			return;

		// Check if this could be a relevant message
		final GatewaySapId SAP = GatewaySapId.valueOf((byte)telegram.sourceSAP());
		// Only the modem, cache and bootloader SAPs carry modem messages; telegrams from any other
		// SAP are ignored.
		switch(SAP) {
		case ZigBeeModemBypassCache:
		case ZigBeeModemIndirectCache:
		case ZigBeeModem:
		case OTABootloader:
			break;
			
		default:
			return;	// Our SAP does not interest us
		}
		
		final byte[] msg = telegram.payload();
		if ( msg == null || msg.length == 0 )
			return;
		
		// The first payload byte selects the message type; unmatched codes come back as Unknown
		// and fall through to the default branch.
		ZigBeeModemMessageType msgType = ZigBeeModemMessageType.typeof(msg[0]);
		if ( msgType == null )
		{
			log.warn("Got unknown modem message type: 0x" + Tools.toHexByte(msg[0]));
			return;
		}
		log.debug("Got message of type: {}", msgType);
		log.trace("Message: {}", telegram);
		
		switch(msgType) {
		case InterpanDataIn:
		{
			// InterPAN frames go first to the gateway, keyed by the sender EUI and with the remote
			// host cleared, and then to the optional InterPAN handler.
			InterPANDataInMessage payload = ByteSerializer.unmarshall(msg, 0, InterPANDataInMessage.class);
			if ( payload != null ) {
				SmartAMMTransport transport = new SmartAMMTransport(telegram);
				transport.setRemoteHostId(null);
				myGateway.interPANReceive(payload.getInterPANResponseHeader().getSourceEuiAddress(), transport);
				
				if ( interPANMessageHandler != null )
					interPANMessageHandler.receive(payload);
			}
			break;
		}
		case InterPANDataOutConfirm:
		{
			InterPANDataOutConfirmMessage payload = ByteSerializer.unmarshall(msg, 0, InterPANDataOutConfirmMessage.class);
			log.trace("Got InterPAN Data Out confirm message: {}", Tools.toString(payload));
			break;
		}
		case ZDOZDPResponse:
		{
			// ZDO/ZDP responses and data need a registered handler; without one they are logged
			// and dropped.
			if ( zdoZdpMessageHandler != null ) {
				ZDOZDPResponseMessage payload = ByteSerializer.unmarshall(msg, 0, ZDOZDPResponseMessage.class);
				if ( payload != null )
					zdoZdpMessageHandler.receive(payload);
				else
					log.warn("Unable to unmarshall an " + ZDOZDPResponseMessage.class.getSimpleName() + " from data: " + Tools.toHexString(msg));
			} else {
				log.warn("Dropping unsolicited response: " + Tools.toString(telegram));
			}
			break;
		}
		case ZDOZDPDataIn:
		{
			if ( zdoZdpMessageHandler != null ) {
				ZDOZDPDataInMessage payload = ByteSerializer.unmarshall(msg, 0, ZDOZDPDataInMessage.class);
				if ( payload != null )
					zdoZdpMessageHandler.receive(payload);
				else
					log.warn("Unable to unmarshall an " + ZDOZDPDataInMessage.class.getSimpleName() + " from data: " + Tools.toHexString(msg));
			} else {
				log.warn("Dropping unsolicited response: " + Tools.toString(telegram));
			}
			break;
		}
		case GenericDataIn:
		case GenericDataOut:
		{
			GenericDataInMessage payload = null;
			// Both codes share one path: a GenericDataOut code (0x00) is read with the legacy
			// layout and then handled as a GenericDataInMessage.
			if ( msgType == ZigBeeModemMessageType.GenericDataIn )
				payload = ByteSerializer.unmarshall(msg, 0, GenericDataInMessage.class);
			else
				payload = (GenericDataInMessage)ByteSerializer.unmarshall(msg, 0, GenericDataInLegacyMessage.class);
				
			if ( payload != null && payload.getFrame() != null ) {
				IZigBeeDeviceProxy proxy = null;
				ASDUInFrame frame = payload.getFrame();
				ZigBeeNetworkAddress nwkAddress = frame.getHeader().getSourceNwkAddress();
				EUI64Address macAddress = frame.getHeader().getSourceEuiAddress();
				
				synchronized ( mappingSyncObj ) {
					// The EUI map is tried first and the network map is the fallback. For example,
					// a frame carrying both addresses from a device registered only by network
					// address is still delivered through nwkMap.
					if ( macAddress != null ) {
						proxy = macMap.get(macAddress);
					} 
					
					if ( proxy == null )
						proxy = nwkMap.get(nwkAddress);
				}
				
				if ( proxy != null ) {
					proxy.receive(payload);
				} else {
					log.debug("No device found for nwk address {}", nwkAddress);
					log.debug("No device found for eui address {}", macAddress);
				}
			} else {
				log.debug("Unable to unmarshall message: {}", Tools.toHexString(msg));
			}
			break;
		}
		case GenericDataOutConfirm:
		{
			GenericDataOutConfirmMessage payload = ByteSerializer.unmarshall(msg, 0, GenericDataOutConfirmMessage.class);
			if ( payload != null ) {
				IZigBeeDeviceProxy proxy = null;
				
				// Check which kind of addressing mode the confirm is using
				if ( AddressMode.EUI.equals(payload.getAddressMode())) {
					EUI64Address eui = payload.getDestinationEuiAddress();
					synchronized ( mappingSyncObj ) {
						proxy = macMap.get(eui);
					}
					if ( proxy == null ) {
						log.debug("No device found for mac address {}", eui);
					}
				} else {
					ZigBeeNetworkAddress nwk = payload.getDestinationNwkAddress();
					synchronized ( mappingSyncObj ) {
						proxy = nwkMap.get(nwk);
					}
					if ( proxy == null ) {
						log.debug("No device found for nwk address {}", nwk);
					}
				}
				if ( proxy != null ) {
					proxy.receive(payload);
				}

			} else {
				log.debug("Unable to unmarshall message: {}", Tools.toHexString(msg));
			}
			break;
		}
		case ESPBackendLogData:
		{
			// Log reports are matched to a device only by meter EUI; a device registered without
			// an EUI cannot receive them.
			LogReport payload = ByteSerializer.unmarshall(msg, 0, LogReport.class);
			if ( payload != null ) {
				EUI64Address eui = payload.getMeterAddress();
				IZigBeeDeviceProxy proxy = null;
				synchronized ( mappingSyncObj ) {
					proxy = macMap.get(eui);
				}
				if ( proxy == null ) {
					log.debug("No device found for mac address {}", eui);
				} else {
					proxy.receive(payload);
				}
			} else {
				log.debug("Unable to unmarshall message: {}", Tools.toHexString(msg));
			}
			break;
		}

		case TrustCenterAuthDeviceResponse:
		case TrustCenterGetEntryResponse:
		case TrustCenterUpdateDevice:
		{
			// Trust center replies and updates are passed on as the raw telegram, and the trust
			// center parses them itself.
			trustCenter.message(telegram);
			break;
		}
		
		default:
			log.debug("Unknown message: " + Tools.toHexString(msg));
			break;
		}
	}
	
	@Override
	public void setZDOZDPMessageHandler(IZDOZDPMessageHandler handler) {
		zdoZdpMessageHandler = handler;
	}
	
	@Override
	public void setInterPANMessageHandler(IInterPANMessageHandler interPANMessageHandler) {
		this.interPANMessageHandler = interPANMessageHandler;
	}
	
	//==========================================================================================================
	//
	// Accessors
	//
	//==========================================================================================================

	/**
	 * @return the trustCenter
	 */
	@Override
	public TrustCenterProxy getTrustCenter() {
		return trustCenter;
	}
	
	/**
	 * Use only in Constructor !
	 */
	protected void setTrustCenter(TrustCenterProxy _trustCenter) {
		this.trustCenter = _trustCenter;
	}

	
	//==========================================================================================================
	//
	// Internal Helpers
	//
	//==========================================================================================================

	/**
	 * If the EUI address belongs to a registered device and the NWK address is not already in use, 
	 * set the device's NWK address and add it to the NWK mapping table.
	 *  
	 * @param address The EUI address of the device to update
	 * @param nwkAddress The new NWK address of the device to update
	 */
	public void updateAddressMapping(EUI64Address address, ZigBeeNetworkAddress nwkAddress) {
		if ( address == null || nwkAddress == null ) {
			return;
		}
		synchronized ( mappingSyncObj ) {
			IZigBeeDeviceProxy proxy = macMap.get(address);
			IZigBeeDeviceProxy nwkProxy = nwkMap.get(nwkAddress);
			if ( proxy != null ) {
				if ( nwkProxy == null ) {
					ZigBeeNetworkAddress oldAddress = proxy.getNetworkAddress();
					// The old entry is removed only if it points to this proxy, so another device
					// registered under the same old address is left alone.
					if ( oldAddress != null && nwkMap.get(oldAddress) == proxy ) {
						nwkMap.remove(oldAddress);
					}
					proxy.setNetworkAddress(nwkAddress);
					nwkMap.put(nwkAddress, proxy);
				}
			}
		}
	}
}
