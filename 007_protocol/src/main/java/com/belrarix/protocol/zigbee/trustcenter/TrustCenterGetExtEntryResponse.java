package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.KeyType;

/**
 * The trust center's extended entry of a device, laid out as the 002
 * TrustCenterGetExtEntryResponse reads it: the number of entries, and when it is not 0 the entry
 * number, network address, EUI64 address, initial trust center key, APS link key, the 48 bytes of
 * the identity certificate (002 TrustCenterIdentifyCert), authorized time, last update time, key
 * type, outgoing and incoming frame counters, manufacturer id and MAC capability flags.
 */
public class TrustCenterGetExtEntryResponse extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a get extended entry response. */
	public enum FieldId implements IFieldId {
		NUMBER_OF_ENTRIES, ENTRY_NUMBER, NWK_ADDRESS, IEEE_ADDRESS, TC_INITIAL_KEY, APS_LINK_KEY, IDENTIFY_CERTIFICATE, AUTHORIZED_TIME,
		LAST_UPDATED_TIME, KEY_TYPE, OUTGOING_FRAME_COUNTER, INCOMING_FRAME_COUNTER, MANUFACTURER_ID, MAC_CAPABILITY_FLAGS
	}

	public TrustCenterGetExtEntryResponse() {
		super("Trust Center Get Ext Entry Response", ZigBeeModemMessageType.TrustCenterGetExtEntryResponse);
		field(FieldId.NUMBER_OF_ENTRIES, "Number of entries", 1, Format.UNSIGNED);
		entryField(FieldId.ENTRY_NUMBER, "Entry number", 2, Format.UNSIGNED);
		entryField(FieldId.NWK_ADDRESS, "Network address", ZigBeeNetworkAddress.LENGTH, Format.HEX);
		entryField(FieldId.IEEE_ADDRESS, "IEEE address", EUI64Address.LENGTH, Format.HEX);
		entryField(FieldId.TC_INITIAL_KEY, "TC initial key", 16, Format.HEX).msb();
		entryField(FieldId.APS_LINK_KEY, "APS link key", 16, Format.HEX).msb();
		entryField(FieldId.IDENTIFY_CERTIFICATE, "Identify certificate", 48, Format.HEX).msb();
		entryField(FieldId.AUTHORIZED_TIME, "Authorized time", 4, Format.UNSIGNED);
		entryField(FieldId.LAST_UPDATED_TIME, "Last updated time", 4, Format.UNSIGNED);
		entryField(FieldId.KEY_TYPE, "Key type", 1, Format.ENUM).enumOf(KeyType.class);
		entryField(FieldId.OUTGOING_FRAME_COUNTER, "Outgoing frame counter", 4, Format.UNSIGNED);
		entryField(FieldId.INCOMING_FRAME_COUNTER, "Incoming frame counter", 4, Format.UNSIGNED);
		entryField(FieldId.MANUFACTURER_ID, "Manufacturer id", 2, Format.HEX);
		entryField(FieldId.MAC_CAPABILITY_FLAGS, "MAC capability flags", 1, Format.HEX);
	}

	private Field entryField(FieldId id, String name, int length, Format format) {
		return field(id, name, length, format).when(p -> p.getLong(FieldId.NUMBER_OF_ENTRIES) != 0);
	}
}
