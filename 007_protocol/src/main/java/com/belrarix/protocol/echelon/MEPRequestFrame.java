package com.belrarix.protocol.echelon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

/**
 * An MEP request: a partial table read or write by offset of ANSI C12.18 / C12.22 on a C12.19
 * table, all numbers most significant byte first: request code, table id (2), offset (3), count
 * (2), and for a write the table data and its checksum (the two's complement of the sum of the
 * data bytes).
 */
public class MEPRequestFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(MEPRequestFrame.class);

	/** The fields of a request. */
	public enum FieldId implements IFieldId {
		REQUEST_CODE, TABLE_ID, OFFSET, COUNT, CHECKSUM
	}

	public MEPRequestFrame() {
		super("MEP Request");
		field(FieldId.REQUEST_CODE, "Request code", 1, Format.ENUM).enumOf(MEPRequestCode.class).initial(MEPRequestCode.PartialTableRead.value());
		field(FieldId.TABLE_ID, "Table id", 2, Format.ENUM).msb().enumOf(MEPTableId.class);
		field(FieldId.OFFSET, "Offset", 3, Format.UNSIGNED).msb();
		field(FieldId.COUNT, "Count", 2, Format.UNSIGNED).msb();
		field(FieldId.CHECKSUM, "Checksum", 1, Format.HEX).afterPayload().when(p -> ((MEPRequestFrame) p).isWrite());
		payload((parent, bytes) -> null);
	}

	private boolean isWrite() {
		return getLong(FieldId.REQUEST_CODE) == (MEPRequestCode.PartialTableWrite.value() & 0xFF);
	}

	public void setRequestCode(MEPRequestCode code) {
		setEnum(FieldId.REQUEST_CODE, code);
	}

	/**
	 * @return the table, or null for a table that is not listed
	 */
	public MEPTableId getTableId() {
		return getEnum(FieldId.TABLE_ID, MEPTableId.class);
	}

	public void setTableId(MEPTableId tableId) {
		setEnum(FieldId.TABLE_ID, tableId);
	}

	public int getOffset() {
		return (int) getLong(FieldId.OFFSET);
	}

	public void setOffset(int offset) {
		setLong(FieldId.OFFSET, offset);
	}

	/**
	 * @return the number of bytes read or written
	 */
	public int getCount() {
		return (int) getLong(FieldId.COUNT);
	}

	public void setCount(int count) {
		setLong(FieldId.COUNT, count);
	}

	/**
	 * Sets the table and the data written to it.
	 * @param hex the data as hex; data that is no hex is logged and leaves no data
	 */
	public void setRequestPayload(String hex, MEPTableId tableId) {
		setTableId(tableId);
		byte[] data = Tools.hexStringToByteArray(hex, true);
		if (data == null) {
			log.warn("No hex data for table {}: [{}]", tableId, hex);
			data = new byte[0];
		}
		setPayload(raw(data));
		setCount(data.length);
	}

	/**
	 * @return the two's complement of the sum of the bytes, as C12.18 table data are checked
	 */
	static int checksum(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			sum += b & 0xFF;
		}
		return -sum & 0xFF;
	}

	@Override
	protected void refresh() throws ProtocolPartException {
		if (isWrite()) {
			byte[] data = payloadBytes();
			setLong(FieldId.COUNT, data.length);
			setLong(FieldId.CHECKSUM, checksum(data));
		}
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int next = super.decode(bytes, position, end);
		if (getEnum(FieldId.REQUEST_CODE, MEPRequestCode.class) == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No MEP request code: " + getRawHexField(FieldId.REQUEST_CODE));
		}
		byte[] data = payloadBytes();
		if (isWrite() ? data.length != getCount() || checksum(data) != getLong(FieldId.CHECKSUM) : data.length != 0) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Count or checksum do not match the data of the MEP request");
		}
		return next;
	}
}
