package com.belrarix.protocol.amm.testApp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.amm.testApp.resources.EmbeddedLinuxTestCommand;
import com.belrarix.protocol.amm.testApp.resources.GenericTestStatus;

/**
 * An embedded Linux test frame: the command, the status and the command's data. There is no byte
 * reference; the fields are those TestAppSapTransmitPanel sets, one byte each, then the data.
 */
public class EmbeddedLinuxTestFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the frame. */
	public enum FieldId implements IFieldId {
		COMMAND, STATUS, DATA
	}

	public EmbeddedLinuxTestFrame() {
		super("Embedded Linux Test Frame");
		field(FieldId.COMMAND, "Command", 1, Format.ENUM).enumOf(EmbeddedLinuxTestCommand.class);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(GenericTestStatus.class);
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}

	public void setCmd(EmbeddedLinuxTestCommand command) {
		setEnum(FieldId.COMMAND, command);
	}

	public void setStatus(GenericTestStatus status) {
		setEnum(FieldId.STATUS, status);
	}
}
