package com.belrarix.protocol.amm.gatewayApp;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.zigbee.EUI64Address;

/**
 * Asks the gateway to upgrade devices over the air: the primary and the secondary file id (two
 * bytes each), whether the devices erase their NVM (one byte), the number of devices (one byte)
 * and their IEEE addresses (eight bytes each, least significant first as ZigBee sends them).
 * Numbers are least significant byte first. There is no byte reference; the fields are those
 * InitiateOTAUpgradePanel sets.
 */
public class InitiateOTAUpgradeRequest extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the request. */
	public enum FieldId implements IFieldId {
		PRIMARY_FILE_ID, SECONDARY_FILE_ID, ERASE_NVM, NUMBER_OF_DEVICES
	}

	/** A device to upgrade: its IEEE address. */
	public static class Device extends DefaultProtocolPart {
		private static final long serialVersionUID = 1L;

		/** The fields of a device. */
		public enum FieldId implements IFieldId {
			IEEE_ADDRESS
		}

		public Device() {
			super("OTA Upgrade Device");
			field(FieldId.IEEE_ADDRESS, "IEEE address", EUI64Address.LENGTH, Format.HEX);
		}
	}

	public InitiateOTAUpgradeRequest() {
		super("Initiate OTA Upgrade Request");
		field(FieldId.PRIMARY_FILE_ID, "Primary file id", 2, Format.HEX);
		field(FieldId.SECONDARY_FILE_ID, "Secondary file id", 2, Format.HEX);
		field(FieldId.ERASE_NVM, "Erase NVM", 1, Format.BOOLEAN);
		field(FieldId.NUMBER_OF_DEVICES, "Number of devices", 1, Format.UNSIGNED).computed(p -> p.getPayloadParts().size());
		payloadList(Device.class);
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int pos = super.decode(bytes, position, end);
		if (getLong(FieldId.NUMBER_OF_DEVICES) != getPayloadParts().size()) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "The request names " + getLong(FieldId.NUMBER_OF_DEVICES)
					+ " devices but holds " + getPayloadParts().size());
		}
		return pos;
	}

	public void setPrimaryFileId(int fileId) {
		setLong(FieldId.PRIMARY_FILE_ID, fileId);
	}

	public void setSecondaryFileId(int fileId) {
		setLong(FieldId.SECONDARY_FILE_ID, fileId);
	}

	public void setEraseNVM(boolean erase) {
		setLong(FieldId.ERASE_NVM, erase ? 1 : 0);
	}

	/**
	 * Adds a device to the end of the list.
	 * @param address the device's IEEE address as a part of eight bytes
	 * @throws IllegalArgumentException if the part is no IEEE address
	 */
	public void addDeviceToUpgrade(IProtocolPart address) {
		byte[] bytes;
		try {
			bytes = Tools.hexStringToByteArray(address.getToHexString());
		} catch (ProtocolPartException e) {
			throw new IllegalArgumentException("Not an IEEE address: " + address, e);
		}
		if (bytes == null || bytes.length != EUI64Address.LENGTH) {
			throw new IllegalArgumentException("Not an IEEE address: " + address);
		}
		Device device = new Device();
		device.setBytes(Device.FieldId.IEEE_ADDRESS, bytes);
		List<IProtocolPart> devices = new ArrayList<IProtocolPart>(getPayloadParts());
		devices.add(device);
		setPayloadParts(devices);
	}
}
