/*
 * Carries the result of clearing a meter's event log as a single unsigned status byte in a
 * meter-specific data unit. Encoding and decoding each move the offset by exactly one byte.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class PowerMeterClearEventLog extends AbstractMeterSpecificDataUnit {

	// **************** Protocol fields **********************
	private static final int LENGTH = 1;
	// ******************************************************

	private int status;

	@Override
	public LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Status", getStatus());
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_CLEAR_EVENT_LOG.value();
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int pos) {
		// Only the low 8 bits of the status are written, and decoding yields 0 to 255.
		bytes[pos++] = (byte)getStatus();
		return pos;
	}

	@Override
	public int _fillFromBytesWOType(byte[] bytes, int pos) {
		setStatus(Tools.uByteToInt(bytes[pos++]));
		return pos;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
