package com.belrarix.protocol.echelon;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.belrarix.protocol.AbstractMemoryMap;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

/**
 * Builds the MEP requests that read a whole table.
 */
public class EchelonRequestGenerator {

	/**
	 * The most bytes one partial read asks for. The project sets no limit; 64 keeps a response well
	 * within one frame.
	 */
	static final int MAX_READ_COUNT = 64;

	private EchelonRequestGenerator() {
	}

	/**
	 * Splits the read of a table into partial reads of at most {@link #MAX_READ_COUNT} bytes that
	 * follow each other from offset 0.
	 * @param byteCount the size of the table
	 * @param memoryMaps the layout of the table, maps one after the other from offset 0; a read ends
	 *            before a field that does not fit in it, unless the field alone is too long. May be
	 *            empty.
	 * @throws ProtocolPartException if the size is not positive
	 */
	public static List<MEPRequestFrame> readTable(MEPTableId tableId, int byteCount, AbstractMemoryMap[] memoryMaps)
			throws ProtocolPartException {
		if (byteCount <= 0) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid size of table " + tableId + ": " + byteCount);
		}
		TreeSet<Integer> fieldStarts = new TreeSet<Integer>();
		int mapStart = 0;
		for (AbstractMemoryMap memoryMap : memoryMaps == null ? new AbstractMemoryMap[0] : memoryMaps) {
			int[] offsets = memoryMap.getFieldOffsets();
			for (int i = 0; offsets != null && i < offsets.length; i++) {
				fieldStarts.add(mapStart + offsets[i]);
			}
			mapStart += memoryMap.byteCount();
			fieldStarts.add(mapStart);
		}
		List<MEPRequestFrame> requests = new ArrayList<MEPRequestFrame>();
		int offset = 0;
		while (offset < byteCount) {
			int end = Math.min(offset + MAX_READ_COUNT, byteCount);
			Integer fieldStart = fieldStarts.floor(end);
			if (end < byteCount && fieldStart != null && fieldStart > offset) {
				end = fieldStart;
			}
			MEPRequestFrame request = new MEPRequestFrame();
			request.setRequestCode(MEPRequestCode.PartialTableRead);
			request.setTableId(tableId);
			request.setOffset(offset);
			request.setCount(end - offset);
			requests.add(request);
			offset = end;
		}
		return requests;
	}
}
