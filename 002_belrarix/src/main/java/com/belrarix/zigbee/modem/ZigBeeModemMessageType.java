/*
 * Maps the one-byte modem message codes to named types and back. Request codes generally set the
 * high bit for the matching response, e.g. 0x01 and 0x81, though the inbound codes 0x40, 0x42,
 * 0x45 and 0x50 do not. Unknown stands in for any code without a match.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;

public enum ZigBeeModemMessageType {
	GenericDataOut(0x00), 
	GenericDataOutDirect(0x20), 
	GenericDataOutConfirm(0x80), 
	GenericDataIn(0x40), 
	ZDOZDPRequest(0x01), 
	ZDOZDPRequestDirect(0x21), 
	ZDOZDPResponse(0x81), 
	ZDOZDPDataIn(0xC1),
	
	TrustCenterAuthDeviceRequest(0x02), 
	TrustCenterAuthDeviceResponse(0x82), 
	TrustCenterUpdateDevice(0x42),
	TrustCenterGetEntryRequest(0x03), 
	TrustCenterGetEntryResponse(0x83), 
	RegisterEndPointRequest(0x04), RegisterEndPointResponse(0x84), 
	InterPANDataOut(0x05), 
	InterPANDataOutDirect(0x25), 
	InterPANDataOutConfirm(0x85), 
	InterpanDataIn(0x45), 
	APSMERequest(0x06), 
	APSMEResponse(0x86), 
	APSMEIndication(0xc6), 
	DeRegisterEndPointRequest(0x08), 
	DeRegisterEndPointResponse(0x88),
	TrustCenterGetExtEntryRequest(0x09),
	TrustCenterGetExtEntryResponse(0x89),
	ESPBackendRequest(0x10),
	ESPBackendLogData(0x50),
	ESPBackendResponse(0x90),
	
	DevUtilsLiteRequest(0x1D),
	DevUtilsLiteResponse(0x9D),
	
	DeviceConfigurationRequest(0x1E),
	DeviceConfigurationResponse(0x9E),
	
	ProtocolVersionRequest(0x1F),
	ProtocolVersionResponse(0x9F),
	
	Unknown(255);

	private int val = 0;
	private static HashMap<Integer, ZigBeeModemMessageType> map = null;
	
	private ZigBeeModemMessageType(int v) {
		val = v;
	}
	
	/**
	 * The cast narrows the code to a signed byte, so Unknown's 255 is sent as -1.
	 */
	public byte value() {
		return (byte) val;
	}
	
	/**
	 * The lookup table is built lazily on the first call; synchronized keeps two threads from
	 * building it at once.
	 */
	public static synchronized ZigBeeModemMessageType typeof(byte b) {
		// Codes above 0x7F, such as 0xC1, are stored as positive ints, so the byte has to be
		// widened without its sign to match them.
		int v = Tools.uByteToInt(b);
		if ( map == null ) {
			map = new HashMap<Integer, ZigBeeModemMessageType>();
			for ( ZigBeeModemMessageType msgType : ZigBeeModemMessageType.values() ) {
				map.put(msgType.val, msgType);
			}
		}
		ZigBeeModemMessageType result = map.get(v);
		// Never returns null: a code with no entry yields Unknown.
		return (result != null) ? result : Unknown; 
	}
}
