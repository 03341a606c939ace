package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * A Default Response (ZigBee Cluster Library): the id of the command answered and a status. It
 * goes on the cluster of that command, the other way.
 */
public class DefaultResponse extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the response. */
	public enum FieldId implements IFieldId {
		COMMAND_ID, STATUS
	}

	public DefaultResponse() {
		super("Default Response", ZclCommand.DefaultResponse);
		field(FieldId.COMMAND_ID, "Command id", 1, Format.HEX);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class);
	}

	/**
	 * Sets the command answered, and with it the cluster, direction and manufacturer code of the
	 * response.
	 */
	public void setPayloadCommand(ZclCommand command) {
		setLong(FieldId.COMMAND_ID, command.value());
		setHeader(ZclCommand.DefaultResponse, command.isProfileWide() ? getZclClusterId() : command.getClusterId(),
				command.getDirection().opposite(), command.getManufacturerCode());
	}

	public void setStatus(ZclStatus status) {
		setEnum(FieldId.STATUS, status);
	}
}
