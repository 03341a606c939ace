package com.belrarix.protocol.zigbee.modem.genericdata;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * The modem's confirmation of a generic data out, laid out as the 002
 * GenericDataOutConfirmMessage reads it: address mode, destination address (8 bytes for EUI, else
 * 2), destination endpoint, source endpoint, status, 4 bytes tx time and the APS counter. The old
 * layout, 10 bytes after the message type, has no address mode and a network address.
 */
public class GenericDataOutConfirm extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a generic data out confirm. */
	public enum FieldId implements IFieldId {
		DESTINATION_ADDRESS_MODE, DESTINATION_ADDRESS, DESTINATION_END_POINT, SOURCE_END_POINT, STATUS, TX_TIME, APS_COUNTER
	}

	/** The number of bytes after the message type in the old layout. */
	private static final int OLD_LAYOUT_LENGTH = 10;

	private boolean oldLayout;

	public GenericDataOutConfirm() {
		super("Generic Data Out Confirm", ZigBeeModemMessageType.GenericDataOutConfirm);
		field(FieldId.DESTINATION_ADDRESS_MODE, "Destination address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.when(p -> !((GenericDataOutConfirm) p).oldLayout).initial(AddressMode.Network.value());
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 0, Format.HEX)
				.length((p, bytes, pos, end) -> ((GenericDataOutConfirm) p).addressLength());
		field(FieldId.DESTINATION_END_POINT, "Destination endpoint", 1, Format.HEX);
		field(FieldId.SOURCE_END_POINT, "Source endpoint", 1, Format.HEX);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class);
		field(FieldId.TX_TIME, "Tx time", 4, Format.UNSIGNED);
		field(FieldId.APS_COUNTER, "APS counter", 1, Format.UNSIGNED);
		setBytes(FieldId.DESTINATION_ADDRESS, new byte[2]);
	}

	private int addressLength() {
		return !oldLayout && getLong(FieldId.DESTINATION_ADDRESS_MODE) == AddressMode.EUI.value() ? EUI64Address.LENGTH : 2;
	}

	@Override
	protected void refresh() {
		fitLength(FieldId.DESTINATION_ADDRESS, addressLength());
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		oldLayout = end - position - 1 == OLD_LAYOUT_LENGTH;
		return super.decode(bytes, position, end);
	}
}
