package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP NWK_addr_rsp or IEEE_addr_rsp (ZigBee specification): the transaction sequence number, the
 * status, the device's IEEE and network address, and in an extended response the number of its
 * associated devices, the start index and their network addresses.
 */
public class ZDPIEEEAddrResponse extends ZDPStatusResponse {
	private static final long serialVersionUID = 1L;

	/** The fields of an address response. */
	public enum FieldId implements IFieldId {
		IEEE_ADDRESS_REMOTE_DEVICE, NWK_ADDRESS_REMOTE_DEVICE, NUM_ASSOC_DEV, START_INDEX, NWK_ADDR_ASSOC_DEV_LIST
	}

	/** The bytes of a response without associated devices. */
	private static final int SINGLE_DEVICE_LENGTH = 2 + EUI64Address.LENGTH + ZigBeeNetworkAddress.LENGTH;

	private boolean extended;

	/**
	 * @param messageType NWK_addr_rsp or IEEE_addr_rsp
	 */
	public ZDPIEEEAddrResponse(ZDPMessageTypes messageType, boolean isRequest) {
		super(messageType, isRequest, ZDPMessageTypes.NWK_addr_rsp, ZDPMessageTypes.IEEE_addr_rsp);
		field(FieldId.IEEE_ADDRESS_REMOTE_DEVICE, "IEEE address remote device", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.NWK_ADDRESS_REMOTE_DEVICE, "NWK address remote device", ZigBeeNetworkAddress.LENGTH, Format.HEX);
		field(FieldId.NUM_ASSOC_DEV, "Number of associated devices", 1, Format.UNSIGNED).when(p -> ((ZDPIEEEAddrResponse) p).extended);
		field(FieldId.START_INDEX, "Start index", 1, Format.UNSIGNED)
				.when(p -> ((ZDPIEEEAddrResponse) p).extended && p.getLong(FieldId.NUM_ASSOC_DEV) != 0);
		field(FieldId.NWK_ADDR_ASSOC_DEV_LIST, "NWK addresses of associated devices", 0, Format.HEX).msb()
				.when(p -> ((ZDPIEEEAddrResponse) p).extended && p.getLong(FieldId.NUM_ASSOC_DEV) != 0)
				.length((p, bytes, pos, end) -> ZigBeeNetworkAddress.LENGTH * (int) p.getLong(FieldId.NUM_ASSOC_DEV));
	}

	/**
	 * Gives the address list the length of the number of devices, so that the part encodes as it
	 * decodes.
	 */
	@Override
	protected void refresh() {
		int length = extended ? ZigBeeNetworkAddress.LENGTH * (int) getLong(FieldId.NUM_ASSOC_DEV) : 0;
		if (getBytes(FieldId.NWK_ADDR_ASSOC_DEV_LIST).length != length) {
			setBytes(FieldId.NWK_ADDR_ASSOC_DEV_LIST, new byte[length]);
		}
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		extended = end - position > SINGLE_DEVICE_LENGTH;
		return super.decode(bytes, position, end);
	}

	public EUI64Address getIEEEAddressRemoteDevice() {
		return EUI64Address.unmarshall(getBytes(FieldId.IEEE_ADDRESS_REMOTE_DEVICE), false);
	}
}
