package com.belrarix.protocol;

import java.util.List;

/**
 * A part that is a region of a device's memory, such as a table: its fields lie at consecutive
 * offsets from the start of the region.
 */
public abstract class AbstractMemoryMap extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	protected AbstractMemoryMap(String protocolName) {
		super(protocolName);
	}

	/**
	 * @return the memory offset of each field, in the order of the fields
	 */
	public int[] getFieldOffsets() throws ProtocolPartException {
		List<String> hex = getRawHexFields();
		int[] offsets = new int[hex.size()];
		int offset = 0;
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = offset;
			offset += hex.get(i).length() / 2;
		}
		return offsets;
	}
}
