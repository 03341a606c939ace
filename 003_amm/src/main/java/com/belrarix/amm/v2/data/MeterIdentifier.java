/*
 * Marks a meter-identifier message with an empty data part. The length is 0 and the fill, insert
 * and value hooks return their input unchanged, so only what the base class handles is carried.
 */
package com.belrarix.amm.v2.data;

import java.util.LinkedHashMap;

public class MeterIdentifier extends AbstractMeterSpecificDataUnit {

	@Override
	protected int _getDataTypeInt() {
		return DataType.METER_IDENTIFIER.value();
	}

	@Override
	protected int getDataLength() {
		return 0;
	}

	@Override
	protected int _fillFromBytesWOType(byte[] bytes, int pos) {
		return pos;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int pos) {
		return pos;
	}

	@Override
	protected LinkedHashMap<String, Object> _getValues( LinkedHashMap<String, Object> map) {
		return map;
	}

}
