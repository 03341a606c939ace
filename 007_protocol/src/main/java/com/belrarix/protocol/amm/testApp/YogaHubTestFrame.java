package com.belrarix.protocol.amm.testApp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.amm.testApp.resources.YogaHubTestCommand;
import com.belrarix.zigbee.ZigbeeStatus;

/**
 * A Yoga hub test frame: the command, the status (a ZigBee status, as the hub's TI stack gives
 * it) and the command's data. There is no byte reference; the fields are those
 * TestAppSapTransmitPanel sets, one byte each, then the data.
 */
public class YogaHubTestFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the frame. */
	public enum FieldId implements IFieldId {
		COMMAND, STATUS, DATA
	}

	public YogaHubTestFrame() {
		super("Yoga Hub Test Frame");
		field(FieldId.COMMAND, "Command", 1, Format.ENUM).enumOf(YogaHubTestCommand.class);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class);
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}

	public void setCommand(YogaHubTestCommand command) {
		setEnum(FieldId.COMMAND, command);
	}

	/**
	 * @param status a ZigBee status constant, sent as its value
	 */
	public void setStatus(Enum<?> status) {
		setEnum(FieldId.STATUS, status);
	}
}
