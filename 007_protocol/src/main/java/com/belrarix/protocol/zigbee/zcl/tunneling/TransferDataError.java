package com.belrarix.protocol.zigbee.zcl.tunneling;

import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TransferDataStatus;

/**
 * A Transfer Data Error, sent either way (Smart Energy specification, tunneling cluster): the
 * tunnel id and the status.
 */
public class TransferDataError extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the command. */
	public enum FieldId implements IFieldId {
		TUNNEL_ID, TRANSFER_DATA_STATUS
	}

	public TransferDataError() {
		super("Transfer Data Error", ZclCommand.TransferDataError);
		field(FieldId.TUNNEL_ID, "Tunnel id", 2, Format.UNSIGNED);
		field(FieldId.TRANSFER_DATA_STATUS, "Transfer data status", 1, Format.ENUM).enumOf(TransferDataStatus.class);
	}
}
