/*
 * Carries a meter number, a gateway time and a text for the operator in a fixed body of 4 +
 * Timestamp.LENGTH + 80 bytes. The writer and reader use the same field order, and getValues shows
 * the gateway time under the "Current time" label. The gateway time is created on first access so
 * the reader can fill it in place.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class ServerSetupCompleteCommandData extends AbstractDataUnit {

	public static final int TEXT_FOR_OPERATOR_LENGTH = 80;
	public static final int LENGTH = 4+Timestamp.LENGTH+TEXT_FOR_OPERATOR_LENGTH;

	private long meterNo;
	private Timestamp gatewayTime;
	private String textForOperator;

	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Meter no", getMeterNo());
		values.put("Current time", getGatewayTime());
		values.put("Text for op.", getTextForOperator());
		return values;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.SERVER_SETUP_COMMAND_COMPLETE_DATA.value();
	}

	@Override
	protected int getLengthWOType() {
		return LENGTH;
	}

	@Override
	protected int insertBytesWOType(byte[] buffer, int offset) {
		Tools.insertLongAsBytes(getMeterNo(), buffer, offset,4, true);
		offset=offset+4;
		// This uses the offset returned by insertBytes, so the text slot starts wherever the
		// Timestamp ends.
		offset = getGatewayTime().insertBytes(buffer, offset);
		Tools.insertStringAsBytes(getTextForOperator(), buffer, offset, offset+TEXT_FOR_OPERATOR_LENGTH);
		offset = offset+TEXT_FOR_OPERATOR_LENGTH;
		return offset;
	}

	@Override
	public int fillFromBytesWOType(byte[] buffer, int offset, int length) {
		setMeterNo(Tools.getLongFromBytes(buffer, offset, 4,true));
		offset=offset+4;
		offset=getGatewayTime().fillFromBytes(buffer, offset);
		// The text is read from the start of the slot and trimmed by the setter, and the offset
		// skips all 80 bytes.
		setTextForOperator(Tools.getTerminatedStringFromBytes(buffer, offset));
		offset = offset+TEXT_FOR_OPERATOR_LENGTH;
		return offset;
	}

	public long getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(long meterNo) {
		this.meterNo = meterNo;
	}

	public Timestamp getGatewayTime() {
		if (gatewayTime==null)
			gatewayTime = new Timestamp();
		return gatewayTime;
	}

	public void setGatewayTime(Timestamp gatewayTime) {
		this.gatewayTime = gatewayTime;
	}

	public String getTextForOperator() {
		return textForOperator;
	}

	public void setTextForOperator(String textForOperator) {
		this.textForOperator = textForOperator;
		// Example: a 120-character text is cut to its first 80 characters, so it fits the slot
		// that insertBytesWOType writes.
		if (this.textForOperator!=null
				&&this.textForOperator.length()>TEXT_FOR_OPERATOR_LENGTH)
				this.textForOperator=this.textForOperator.substring(0, TEXT_FOR_OPERATOR_LENGTH);
	}

}
