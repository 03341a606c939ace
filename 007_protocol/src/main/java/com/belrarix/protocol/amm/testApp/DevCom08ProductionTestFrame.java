package com.belrarix.protocol.amm.testApp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.amm.testApp.resources.DevCom08ProductionTestCommand;
import com.belrarix.protocol.amm.testApp.resources.DevCom08ProductionTestStatus;

/**
 * A DevCom08 production test frame: the command, the status and the command's data. There is no
 * byte reference; the fields are those TestAppSapTransmitPanel sets, one byte each, then the
 * data.
 */
public class DevCom08ProductionTestFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the frame. */
	public enum FieldId implements IFieldId {
		COMMAND, STATUS, DATA
	}

	public DevCom08ProductionTestFrame() {
		super("DevCom08 Production Test Frame");
		field(FieldId.COMMAND, "Command", 1, Format.ENUM).enumOf(DevCom08ProductionTestCommand.class);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(DevCom08ProductionTestStatus.class);
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}

	public void setCmd(DevCom08ProductionTestCommand command) {
		setEnum(FieldId.COMMAND, command);
	}

	public void setStatus(DevCom08ProductionTestStatus status) {
		setEnum(FieldId.STATUS, status);
	}
}
