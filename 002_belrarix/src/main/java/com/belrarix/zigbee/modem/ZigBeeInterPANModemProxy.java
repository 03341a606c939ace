/*
 * Reaches a remote modem over InterPAN by wrapping gateway requests in ZCL frames, and unwraps
 * tunnelled responses coming back. Each outgoing path builds a ZclFrame with the next shared
 * transaction number and marshals it. It then hands the bytes to transmitInterPANMessage, which
 * wraps them in an enhanced frame addressed by EUI64 and PAN id and sends them through the
 * transport modem. Incoming telegrams are decoded, shown to the registered handler, and tunnel
 * responses go on to the base class. Encryption is set up only by the constructor that takes a key
 * and gateway address.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.device.ZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.interpan.InterPANDataInMessage;
import com.belrarix.zigbee.modem.interpan.InterPANDataOutMessage;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;
import com.belrarix.zigbee.modem.interpan.InterPANEnhancedFrame;
import com.belrarix.zigbee.modem.interpan.InterPANRequestHeader;
import com.belrarix.zigbee.modem.msg.GenericDataOutMessage;
import com.belrarix.zigbee.trustcenter.TrustCenterProxy;
import com.belrarix.zigbee.zcl.ZclCommand;
import com.belrarix.zigbee.zcl.ZclFrame;

public class ZigBeeInterPANModemProxy extends ZigBeeModemBase{

	private IZigBeeModemProxy transportModem;
	private EUI64Address interPanModemAddress;
	private EUI64Address gatewayAddress;
	private int panId;
	private IInterPANMessageHandler interPANMessageHandler = null;
	private byte[] encryptionKey;
	/**
	 * Stays null under the short constructor, so frames are then built with no crypto session.
	 */
	private InterPANEncryptionSession cryptoSession = null;
	private boolean onlyUseSmartAMMTunnel = false;
	/**
	 * Shared by every outgoing frame and incremented after each use, so consecutive sends carry
	 * 42, 43, 44 and so on.
	 */
	private int zclTransactionNo = 42;
	
	/**
	 * Command bytes placed in outgoing ZCL frames; the response constant below is compared against
	 * incoming frames and shares the value 0x01 with the data request.
	 */
	private final byte TunnelRequest = 0x00;
	private final byte TunnelZBModemDataRequest = 0x01;
	private final byte BackendAccessRequest = 0x02;
	private final byte TunnelSmartAMMDataRequest = 0x03;
	
	private final byte TunnelZBModemDataResponse = 0x01;
	
	public ZigBeeInterPANModemProxy(IZigBeeModemProxy transportModem, EUI64Address interPanModemAddress, int panId, IGatewayProxy proxy) {
		super(proxy);
		this.transportModem = transportModem;
		this.interPanModemAddress = interPanModemAddress;
		this.panId = panId;
		
	}
	
	public ZigBeeInterPANModemProxy(IZigBeeModemProxy transportModem, EUI64Address interPanModemAddress, int panId, IGatewayProxy proxy, byte[] encryptionKey, EUI64Address gatewayAddress) {
		this(transportModem, interPanModemAddress, panId, proxy);
		this.gatewayAddress=gatewayAddress;
		this.encryptionKey=encryptionKey;
		// Both addresses are passed as byte arrays together with the key, so this constructor
		// needs a non-null gatewayAddress.
		cryptoSession = new InterPANEncryptionSession(encryptionKey, gatewayAddress.toByteArray(false), interPanModemAddress.toByteArray(false));
	}
	
	public EUI64Address getRemoteAddress(){
		return interPanModemAddress;
	}
	
	public EUI64Address getLocalAddress(){
		return gatewayAddress;
	}
	
	public byte[] getEncryptionKey(){
		return encryptionKey;
	}
	
	public void setOnlyUseSmartAMMTunnel(boolean onlyUseSmartAMMTunnel){
		this.onlyUseSmartAMMTunnel=onlyUseSmartAMMTunnel;
	}
	
	/**
	 * The frame data is a 0x00 byte, one length byte, then the seed. A 3-byte seed gives 00 03
	 * followed by the three seed bytes, five bytes in total. The length is formatted as two hex
	 * digits, so it stays one byte only for seeds up to 255 bytes.
	 */
	public boolean requestBackendAccess(byte[] seed){
		String hexString = "";
		hexString+="00";
		//Length
		hexString+=String.format("%02X", seed.length);
		//Data
		hexString+=Tools.toHexString(seed);
		//Create ZclFrame
		ZclFrame zf = new ZclFrame();
		zf.getHeader().setFrameControl((byte) 17);
		zf.getHeader().setTransactionNB(zclTransactionNo++);
		zf.getHeader().setCommandByte(BackendAccessRequest);
		zf.setData(Tools.hexStringToByteArray(hexString));
		//marshall
		return transmitInterPANMessage(ByteSerializer.marshall(zf));
	}
	
	/**
	 * Uses the same command byte as requestBackendAccess; the single data byte 0x01 in place of
	 * 0x00 tells the two requests apart.
	 */
	public boolean closeBackendAccess(){
		String hexString = "";
		//Data
		hexString+="01" ;
		//Create ZclFrame
		ZclFrame zf = new ZclFrame();
		zf.getHeader().setFrameControl((byte) 17);
		zf.getHeader().setTransactionNB(zclTransactionNo++);
		zf.getHeader().setCommandByte(BackendAccessRequest);
		zf.setData(Tools.hexStringToByteArray(hexString));
		//marshall
		return transmitInterPANMessage(ByteSerializer.marshall(zf));
	}
	
	/**
	 * Sends a ZCL Write Attributes frame with the attribute ID, the data type, a one-byte length
	 * and the key bytes, all built as hex text and converted once.
	 */
	public boolean writeBackendAccessKey(byte[] key){
		String hexString = "";
		//Attribute ID (Little-endian)
		hexString+="0310";
		//Attribute Data type
		hexString+="41";
		//Attribute data length
		hexString+=String.format("%02X", key.length);
		//Attribute Data (key)
		hexString+=Tools.toHexString(key);
		//Create ZclFrame
		ZclFrame zf = new ZclFrame();
		zf.getHeader().setFrameControl((byte) 16);
		zf.getHeader().setTransactionNB(zclTransactionNo++);
		zf.getHeader().setCommand(ZclCommand.WRITE_ATTRIBUTES);
		zf.setData(Tools.hexStringToByteArray(hexString));
		//marshall
		return transmitInterPANMessage(ByteSerializer.marshall(zf));
		
	}
	
	/**
	 * Same layout as writeBackendAccessKey; only the attribute ID differs.
	 */
	public boolean writeBackendAdvancedKey(byte[] key){
		String hexString = "";
		//Attribute ID (Little-endian)
		hexString+="0210";
		//Attribute Data type
		hexString+="41";
		//Attribute data length
		hexString+=String.format("%02X", key.length);
		//Attribute Data (key)
		hexString+=Tools.toHexString(key);
		//Create ZclFrame
		ZclFrame zf = new ZclFrame();
		zf.getHeader().setFrameControl((byte) 16);
		zf.getHeader().setTransactionNB(zclTransactionNo++);
		zf.getHeader().setCommand(ZclCommand.WRITE_ATTRIBUTES);
		zf.setData(Tools.hexStringToByteArray(hexString));
		//marshall
		return transmitInterPANMessage(ByteSerializer.marshall(zf));		
	}
	
	public boolean requestTunnel(byte responseCluster){
		String hexString = "";
		//Cluster Nr			
		hexString+=String.format("%02X", responseCluster);
		//Create ZclFrame
		ZclFrame zf = new ZclFrame();
		zf.getHeader().setFrameControl((byte) 17);
		zf.getHeader().setTransactionNB(zclTransactionNo++);
		zf.getHeader().setCommandByte(TunnelRequest);
		zf.setData(Tools.hexStringToByteArray(hexString));
		//marshall
		return transmitInterPANMessage(ByteSerializer.marshall(zf));
	}

	/**
	 * The frame bytes become the payload of an enhanced frame that carries the crypto session,
	 * which is null without a key. If setPayload fails, false is returned and nothing is sent.
	 */
	private boolean transmitInterPANMessage(byte[] encryptedZclFrame){
		//Create InterPANDataOutMessage to be sent using modem
		InterPANDataOutMessage m = new InterPANDataOutMessage();		
		//SetInterPANRequestHeader
		InterPANRequestHeader rh = new InterPANRequestHeader();
		rh.setDestinationAddrMode(AddressMode.EUI);
		rh.setDestinationPANId(panId);
		rh.setDestinationEuiAddress(interPanModemAddress);
		rh.setProfileId(ProfileIDs.BelrarixUtility.value());
		rh.setClusterId(4);
		m.setInterPANRequestHeader(rh);
		//Create InterPAN frame
		InterPANEnhancedFrame enhFrame = new InterPANEnhancedFrame();
		// Source endpoint 0xC0 is 192, the same value transmit writes over a source endpoint of
		// 255.
		enhFrame.setSourceEndpoint((byte) 0xC0);
		enhFrame.setDestinationEndpoint((byte) 0x01);
		enhFrame.setCryptoSession(cryptoSession);
		//set ZCLFrame as payload
		if(!enhFrame.setPayload(encryptedZclFrame)){
			return false;
		}
		//set enh frame as payload
		m.setInterPANEnhancedFrame(enhFrame);
		// Set only after the payload is attached, because the enhanced frame's byte count depends
		// on it.
		rh.setPayloadLength(enhFrame.byteCount());
		return transportModem.transmit(m);
	}
	
	
	
	@Override
	public boolean transmit(SmartAMMTelegram telegram) {
		//Create ZclFrame  
		ZclFrame zf = new ZclFrame();
		zf.getHeader().setFrameControl((byte) 17);
		// The transaction number is taken before the payload check, so a rejected empty telegram
		// still uses one up.
		zf.getHeader().setTransactionNB(zclTransactionNo++);
		byte[] payload = telegram.payload();
		if(payload==null||payload.length==0)
			return false;
		// Only GenericDataOut or GenericDataOutDirect messages sent to the ZigBee modem SAP are
		// decoded here, so that their source endpoint can be checked.
		if(telegram.destinationSAP()==GatewaySapId.ZigBeeModem.intValue()&&((ZigBeeModemMessageType.typeof(payload[0])==ZigBeeModemMessageType.GenericDataOut)||(ZigBeeModemMessageType.typeof(payload[0])==ZigBeeModemMessageType.GenericDataOutDirect))){
			boolean direct = (ZigBeeModemMessageType.typeof(payload[0])==ZigBeeModemMessageType.GenericDataOutDirect);
			//Assume GenericDataOut
			GenericDataOutMessage msg = ByteSerializer.unmarshall(payload, 0, GenericDataOutMessage.class, direct);
			//If the source endpoint is 255, replace it with 192; otherwise the message is transmitted as is
			if(msg!=null && msg.getFrame().getHeader().getSourceEndpoint()==255){
				msg.getFrame().getHeader().setSourceEndpoint(192);
				payload = ByteSerializer.marshall(msg);
			}		
		}
		// Data sent as a modem data request carries the payload unchanged. Otherwise the
		// destination SAP is put in front: a 10-byte payload becomes 11 bytes, with the SAP number
		// first.
		if(tunnelAsZBModemMsg(GatewaySapId.valueOf((byte) telegram.destinationSAP()), ZigBeeModemMessageType.typeof(payload[0]))){
			zf.getHeader().setCommandByte(TunnelZBModemDataRequest);
			zf.setData(payload);
		}else{
			byte[] smartAMMPayload = new byte[payload.length+1];
			//Set SAP Number
			smartAMMPayload[0]=(byte) telegram.destinationSAP();
			System.arraycopy(payload, 0, smartAMMPayload, 1, payload.length);
			zf.getHeader().setCommandByte(TunnelSmartAMMDataRequest);
			zf.setData(smartAMMPayload);
		}
		//marshall
		return transmitInterPANMessage(ByteSerializer.marshall(zf));
	}

	/**
	 * Returns true only when the SmartAMM-only switch is off, the SAP is the ZigBee modem, and the
	 * type is neither GenericDataOutDirect nor ESPBackendRequest. So GenericDataOut uses command
	 * 0x01, while GenericDataOutDirect uses 0x03.
	 */
	private boolean tunnelAsZBModemMsg(GatewaySapId sap, ZigBeeModemMessageType type){
		if(onlyUseSmartAMMTunnel)
			return false;
		
		if(sap==GatewaySapId.ZigBeeModem){
			if(type==ZigBeeModemMessageType.GenericDataOutDirect||type==ZigBeeModemMessageType.ESPBackendRequest)
				return false;
			else
				return true;
		}else{
			return false;
		}
	}
	
	
	@Override
	public boolean transmit(ZclFrame zclFrame) {
		// No support
		return false;
	}

	@Override
	public boolean transmit(ASDUOutFrame asduOutFrame) {
		// No support
		return false;
	}

	@Override
	public void receive(SmartAMMTelegram t) {
		// A payload that does not decode yields null and the telegram is dropped silently.
		InterPANDataInMessage msg = ByteSerializer.unmarshall(t.payload(),0,InterPANDataInMessage.class);

		if(msg != null){
			//assume set crypto session
			if(msg.getInterPANEnhancedFrame().isSecurityEnabled()){
				// The session is attached before the handler or getZclFrame below reads the
				// enhanced frame.
				msg.getInterPANEnhancedFrame().setCryptoSession(cryptoSession);
			}
			if(interPANMessageHandler != null)
				interPANMessageHandler.receive(msg);
			
			SmartAMMTelegram interPANRes = new SmartAMMTelegram();
			
			ZclFrame zclFrame = msg.getInterPANEnhancedFrame().getZclFrame();

			if(zclFrame != null){
				if(zclFrame.getHeader().getCommandByte()==TunnelZBModemDataResponse){
					// Only the response's ZCL data is carried on; the new telegram sets no other
					// fields before reaching the base class.
					interPANRes.payload(zclFrame.getData());
					super.receive(interPANRes);
				}
			}
		}

	}

	@Override
	public TrustCenterProxy getTrustCenter() {
		// This proxy offers no trust center, device registration, ZDO/ZDP handler or direct
		// modem-message sending; these methods return null, false or do nothing.
		return null;
	}

	@Override
	public boolean transmit(AbstractZigBeeModemMessage msg) {
		return false;
	}

	public boolean registerDevice(ZigBeeDeviceProxy device) {
		return false;
	}

	@Override
	public void setZDOZDPMessageHandler(IZDOZDPMessageHandler handler) {
		
	}
	
	@Override
	public void setInterPANMessageHandler(
			IInterPANMessageHandler interPANMessageHandler) {
		this.interPANMessageHandler=interPANMessageHandler;
		
	}
}
