/*
 * Carries a gateway error code as a single unsigned byte in a meter-specific data unit. The nested
 * ErrorCode enum turns the raw number into a named code through a map built when the class is
 * initialized, and falls back to UNKNOWN for numbers it does not list. The raw integer is what is
 * stored, serialized and decoded.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GatewayProtocolError extends AbstractMeterSpecificDataUnit {
	static private int LENGTH = 1;
	private int errorCode;

	public enum ErrorCode {
		OLD_DONG_ERROR_STATUS                      (0),
		ENDPOINT_ALLREADY_IN_USE                   (1),
		METER_NO_ALLREADY_IN_USE                   (2),
		ENDPOINT_AND_METER_NO_ALLREADY_IN_USE      (3),
		DEVICE_WAS_NOT_BOUND                       (4),
		SETUP_COMPLETE_ABORT_DUE_TO_UNKNOWN_METER_NO   (5),
		METER_VALUE_COULD_NOT_BE_RETREIVED        (6),
		METER_DONT_RESPONSE                        (7),
		WRONG_COMPANY_ID                           (8),
		WRONG_COUNTRY_CODE                         (9),
		WRONG_REG_NUMBER                          (10),
		WRONG_METER_NUMBER                        (11),
		INVALID_ENDPOINT_NUMBER                   (12),
		/**
		 * UNKNOWN is the lookup fallback, and its value is outside the range 0 to 255 that
		 * decoding reads from the wire.
		 */
		UNKNOWN                                 (1000)
		;

		private static HashMap<Integer,ErrorCode> knownCodes;
		private int value;
		static {
			knownCodes = new HashMap<Integer, ErrorCode>();
			for (ErrorCode dt : ErrorCode.values()) {
				knownCodes.put(dt.value, dt);
			}
		}

		ErrorCode(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		public static ErrorCode getErrorCode(Integer value) {
			ErrorCode dt = knownCodes.get(value);
			if (dt==null)
				dt = UNKNOWN;
			return dt;
		}

		@Override
		public String toString() {
			return name()+"("+value+")";
		}
		
		public static String toString(int code) {
			// Prints the raw code rather than the enum's value, so an unlisted code 200 gives
			// "UNKNOWN(200)", not "UNKNOWN(1000)".
			return getErrorCode(code).name()+"("+code+")";
		}
	}

	@Override
	public LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Error code", ErrorCode.toString(getErrorCode()));
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.GATEWAY_PROTOCOL_ERROR.value();
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int pos) {
		// Only the low 8 bits are written, and decoding reads them back as 0 to 255.
		bytes[pos++] = (byte)getErrorCode();
		return pos;
	}

	@Override
	public int _fillFromBytesWOType(byte[] bytes, int pos) {
		errorCode = Tools.uByteToInt(bytes[pos++]);
		return pos;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public ErrorCode getError() {
		return ErrorCode.getErrorCode(getErrorCode());
	}

	public void setErrorCode(int code) {
		this.errorCode = code;
	}

}
