/*
 * Serializes the fixed header of an inter-PAN request: an address-mode byte, a two-byte
 * destination PAN id, a destination address of 8 or 2 bytes chosen by the mode, two-byte profile
 * and cluster ids, and a one-byte payload length. byteCount, insertAsBytes and setFromBytes follow
 * that same field order, and multi-byte values go through Tools with the same false flag in both
 * directions. Before insertAsBytes, the mode and the address field matching it must be set.
 */
package com.belrarix.zigbee.modem.interpan;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class InterPANRequestHeader implements IByteSerializable {
	
	private static final long serialVersionUID = 7543646189266511842L;
	
	private AddressMode destinationAddrMode;
    private int destinationPANId;
    private EUI64Address destinationEuiAddress;
    private ZigBeeNetworkAddress destinationNwkAddress;
    private int profileId;
    private int clusterId;
    private int payloadLength;
	
    
	@Override
	public int byteCount() {
					//destAddrMode - 1
					//+PANId - 2
					//+dest address
		int count =   1       + 2;
		// Counts 8 only when an EUI address is present and the mode is EUI, otherwise 2; an
		// EUI-mode header gives 1 + 2 + 8 + 2 + 2 + 1 = 16 and a network-address header gives 10.
		count += (destinationEuiAddress == null)?2:(destinationAddrMode == AddressMode.EUI)?8:2;
					//+profileId - 2
					//+clusterId - 2
					//+payloadLength - 1
		count +=    2       +  2        + 1;
		return count;
	}

	@Override
	public boolean insertAsBytes(byte[] buffer, int offset) {
		// Without a mode the layout of the address is unknown, so nothing is written.
		if (destinationAddrMode == null) {
			return false;
		}
		buffer[offset++] = destinationAddrMode.value();
		Tools.insertIntAsBytes(destinationPANId, buffer, offset, 2, false); offset += 2;
		// Only EUI mode writes the 8-byte address; every other mode writes the 2-byte network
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
		// The payload length occupies a single byte, which setFromBytes reads back unsigned as 0
		// to 255.
		Tools.insertIntAsBytes(payloadLength, buffer, offset, 1, false); offset += 1;
		return true;
	}

	@Override
	public boolean setFromBytes(byte[] buffer, int offset) {
		destinationAddrMode = AddressMode.getByValue(buffer[offset++]);
		destinationPANId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		// Any mode other than EUI, including a byte getByValue does not map to EUI, is read as a
		// 2-byte network address.
		if (AddressMode.EUI.equals(destinationAddrMode)) {
			destinationEuiAddress = EUI64Address.unmarshall(buffer, offset, false); offset += 8;
		} else {
			destinationNwkAddress = ZigBeeNetworkAddress.unmarshall(buffer, offset); offset += 2;
		}
		profileId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		clusterId = Tools.getIntFromBytes(buffer, offset, 2, false); offset += 2;
		// The last field is read without advancing the offset; the method always returns true and
		// does no bounds check.
		payloadLength = Tools.uByteToInt(buffer[offset]);
		return true;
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

	public int getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}
	
	
}
