package com.belrarix.protocol.zigbee.modem.interpan;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * The modem's confirmation of an InterPAN data out: its status, as the 002
 * InterPANDataOutConfirmMessage reads it.
 */
public class InterPANDataOutConfirm extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an InterPAN data out confirm. */
	public enum FieldId implements IFieldId {
		STATUS
	}

	public InterPANDataOutConfirm() {
		super("InterPAN Data Out Confirm", ZigBeeModemMessageType.InterPANDataOutConfirm);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class);
	}
}
