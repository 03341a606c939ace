package com.belrarix.protocol.zigbee.devutil.debugLog;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.zigbee.devutil.debugLog.resources.DebugLogEntrySubErrorCode;
import com.belrarix.protocol.zigbee.resources.ZigBeeTime;

/**
 * An entry of a device's debug log: when the error was logged (four bytes, a ZigBee time: seconds
 * since 2000-01-01 UTC, least significant byte first), the error code (two bytes, most
 * significant first, so that its raw hex reads as the code), the sub error code (one byte) and the
 * error's data, the rest. There is no byte reference; the fields are those StepGetDebugLog and
 * DebugLogMonitor read.
 */
public class DebugLogEntry extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the entry. */
	public enum FieldId implements IFieldId {
		ERROR_LOG_TIME, ERROR_CODE, SUB_ERROR_CODE
	}

	public DebugLogEntry() {
		super("Debug Log Entry");
		field(FieldId.ERROR_LOG_TIME, "Error log time", 4, Format.UNSIGNED);
		field(FieldId.ERROR_CODE, "Error code", 2, Format.HEX).msb();
		field(FieldId.SUB_ERROR_CODE, "Sub error code", 1, Format.ENUM).enumOf(DebugLogEntrySubErrorCode.class);
		payload((parent, bytes) -> null);
	}

	/**
	 * @return when the error was logged
	 */
	public ZigBeeTime getErrorLogTime() {
		ZigBeeTime time = new ZigBeeTime();
		time.setZigBeeTimeSecs((int) getLong(FieldId.ERROR_LOG_TIME));
		return time;
	}

	public Integer getErrorCode() {
		return (int) getLong(FieldId.ERROR_CODE);
	}

	/**
	 * @return the sub error code, Unknown for none or one without a name
	 */
	public DebugLogEntrySubErrorCode getSubErrorCode() {
		DebugLogEntrySubErrorCode code = getEnum(FieldId.SUB_ERROR_CODE, DebugLogEntrySubErrorCode.class);
		return code == null ? DebugLogEntrySubErrorCode.Unknown : code;
	}
}
