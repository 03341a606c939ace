/*
 * Serializes the fixed header of an inter-PAN response. It carries a two-byte source PAN id and an
 * 8-byte source EUI address, then the destination layout used by the request header: mode byte,
 * PAN id, and an 8-byte or 2-byte address chosen by the mode. After that come two-byte profile and
 * cluster ids, a raw link-quality byte and a one-byte payload length. byteCount, insertAsBytes and
 * setFromBytes follow that same field order. The source EUI, the mode and the address matching it
 * must be set before insertAsBytes.
 */
package com.belrarix.zigbee.modem.interpan;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class InterPANResponseHeader implements IByteSerializable {

	private static final long serialVersionUID = 7543646189266511843L;

	private int sourcePANId;
	private EUI64Address sourceEuiAddress;
	private AddressMode destinationAddrMode;
    private int destinationPANId;
    private EUI64Address destinationEuiAddress;
    private ZigBeeNetworkAddress destinationNwkAddress;
    private int profileId;
    private int clusterId;
    /**
     * Copied as one raw byte with no conversion in either direction.
     */
    private byte linkQuality;
    private int payloadLength;
    
	@Override
	public int byteCount() {
		// An EUI-addressed header counts 2 + 8 + 1 + 2 + 8 + 2 + 2 + 1 + 1 = 27 bytes, a
		// network-addressed one 21; only a present EUI address with EUI mode counts 8.
		int count = 0; 
					//+sourcePANId - 2
		count +=   2; 
					//+sourceEuiAddress - 8
		count +=   8; 
					//+destAddrMode - 1
		count += 1;
					//+PANId - 2
		count += 2;
					//+dest address
		count += (destinationEuiAddress == null)?2:(destinationAddrMode == AddressMode.EUI)?8:2;
					//+profileId - 2
					//+clusterId - 2
					//+linkQuality - 1
					//+payloadLength - 1
		count +=    2       +  2        + 1          + 1;
		return count;
	}

	public int getSourcePANId() {
		return sourcePANId;
	}

	public void setSourcePANId(int sourcePANId) {
		this.sourcePANId = sourcePANId;
	}

	public EUI64Address getSourceEuiAddress() {
		return sourceEuiAddress;
	}

	public void setSourceEuiAddress(EUI64Address sourceEuiAddress) {
		this.sourceEuiAddress = sourceEuiAddress;
	}

	public AddressMode getDestinationAddrMode() {
		return destinationAddrMode;
	}

	public void setDestinationAddrMode(AddressMode destinationAddrMode) {
		this.destinationAddrMode = destinationAddrMode;
	}

	public int getDestinationPANId() {
		return destinationPANId;
	}

	public void setDestinationPANId(int destinationPANId) {
		this.destinationPANId = destinationPANId;
	}

	public EUI64Address getDestinationEuiAddress() {
		return destinationEuiAddress;
	}

	public void setDestinationEuiAddress(EUI64Address destinationEuiAddress) {
		this.destinationEuiAddress = destinationEuiAddress;
	}

	public ZigBeeNetworkAddress getDestinationNwkAddress() {
		return destinationNwkAddress;
	}

	public void setDestinationNwkAddress(ZigBeeNetworkAddress destinationNwkAddress) {
		this.destinationNwkAddress = destinationNwkAddress;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(int profileId) {
		this.profileId = profileId;
	}

	public int getClusterId() {
		return clusterId;
	}

	public void setClusterId(int clusterId) {
		this.clusterId = clusterId;
	}

	public byte getLinkQuality() {
		return linkQuality;
	}

	public void setLinkQuality(byte linkQuality) {
		this.linkQuality = linkQuality;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

	@Override
	public boolean insertAsBytes(byte[] buffer, int offset) {
		// The source PAN id is written before the null checks, so a false return can leave the
		// buffer partly filled.
		Tools.insertIntAsBytes(sourcePANId, buffer, offset, 2, false); offset += 2;
		if (sourceEuiAddress == null) {
			return false;
		}
		// The source address is always the 8-byte EUI form; it has no mode byte of its own.
		sourceEuiAddress.insertAsBytes(buffer, offset, false); offset += 8;
		if (destinationAddrMode == null) {
			return false;
		}
		buffer[offset++] = destinationAddrMode.value();
		Tools.insertIntAsBytes(destinationPANId, buffer, offset, 2, false); offset += 2;
		// Only EUI mode writes the 8-byte destination; every other mode writes the 2-byte network
		// address.
		if (destinationAddrMode == AddressMode.EUI) {
			if (destinationEuiAddress == null) {
				return false;
			} 
			destinationEuiAddress.insertAsBytes(buffer, offset, false); offset += 8;
		} else {
			if (destinationNwkAddress == null) {
				return false;
			}
			destinationNwkAddress.insertAsBytes(buffer, offset); offset += 2;
		}
		Tools.insertIntAsBytes(profileId, buffer, offset, 2, false); offset += 2;
		Tools.insertIntAsBytes(clusterId, buffer, offset, 2, false); offset += 2;
		buffer[offset++] = linkQuality;
		// The length takes one byte, and setFromBytes reads it back unsigned as 0 to 255.
		Tools.insertIntAsBytes(payloadLength, buffer, offset, 1, false); offset += 1;
		return true;
	}

	@Override
	public boolean setFromBytes(byte[] buffer, int offset) {
		sourcePANId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		sourceEuiAddress = EUI64Address.unmarshall(buffer, offset, false); offset += 8;
		destinationAddrMode = AddressMode.getByValue(buffer[offset++]);
		destinationPANId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		// Any mode byte that does not map to EUI is read as a 2-byte network address.
		if (AddressMode.EUI.equals(destinationAddrMode)) {
			destinationEuiAddress = EUI64Address.unmarshall(buffer, offset, false); offset += 8;
		} else {
			destinationNwkAddress = ZigBeeNetworkAddress.unmarshall(buffer, offset); offset += 2;
		}
		profileId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		clusterId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		linkQuality = buffer[offset++];
		// The final field is read without advancing the offset; the method always returns true and
		// does no bounds check.
		payloadLength = Tools.uByteToInt(buffer[offset]);
		return true;
	}
	
	
	
	
	
}
