package com.belrarix.protocol.zigbee.devutil.testapp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.devutil.debugLog.DebugLogEntry;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.FlashStatus;

/**
 * The response of a DebugLogIndex or DebugLogLast test application frame: the flash status (one
 * byte), the index of the entry (two bytes, least significant first) and, when the device could
 * read it, the debug log entry. There is no byte reference; the fields are those StepGetDebugLog
 * and DebugLogMonitor read.
 */
public class DebugLogIndexRsp extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the response. */
	public enum FieldId implements IFieldId {
		STATUS, INDEX
	}

	public DebugLogIndexRsp() {
		super("Debug Log Index Response");
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(FlashStatus.class);
		field(FieldId.INDEX, "Index", 2, Format.UNSIGNED);
		payload((parent, bytes) -> DebugLogEntry.class);
	}

	/**
	 * @return the status, or null for an unknown one
	 */
	public FlashStatus getStatus() {
		return getEnum(FieldId.STATUS, FlashStatus.class);
	}

	public int getIndex() {
		return (int) getLong(FieldId.INDEX);
	}

	/**
	 * @return the entry, or null if the response holds none
	 */
	public DebugLogEntry getPayload() {
		IProtocolPart payload = getSinglePayload();
		return payload instanceof DebugLogEntry ? (DebugLogEntry) payload : null;
	}
}
