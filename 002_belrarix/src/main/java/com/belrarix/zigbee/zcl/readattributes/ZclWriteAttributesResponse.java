/*
 * Decodes the payload of a write-attributes response into status records. setFromBytes walks the
 * buffer in three-byte steps, reading a status byte and then a two-byte attribute id each time. It
 * stores one ZclAttribute per id, holding only that status, and counts the records it read.
 * unmarshall wraps construction and decoding in one call.
 */
package com.belrarix.zigbee.zcl.readattributes;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.zcl.AttributeStatus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZclWriteAttributesResponse implements IByteSerializable{

	private static final long serialVersionUID = 29873916538L;

	private static Logger log = LoggerFactory.getLogger(ZclWriteAttributesResponse.class);

	private int numberOfEntries;
	/**
	 * Keyed by attribute id. setFromBytes adds to this map without clearing it first.
	 */
	private Map<Integer, ZclAttribute> entries = new HashMap<Integer, ZclAttribute>();

	public Map<Integer, ZclAttribute> getEntries() {
		return entries;
	}

	public void setEntries(Map<Integer, ZclAttribute> entries) {
		this.entries = entries;
	}

	public int getNumberOfEntries() {
		return numberOfEntries;
	}

	public void setNumberOfEntries(int numberOfEntries) {
		this.numberOfEntries = numberOfEntries;
	}

	/**
	 * Returns 0 whatever has been decoded.
	 */
	@Override
	public int byteCount() {
		return 0;
	}

	@Override
	public boolean setFromBytes(byte[] source, int offset) {

		int index = offset;

		log.debug("Starting decoding of: " + Tools.toHexString(source));

		// Only the counter is reset here. The entries map keeps anything already in it.
		numberOfEntries = 0;

		// Each record is a one-byte status followed by a two-byte attribute id
		while (source.length >= (index + 3)) {

			AttributeStatus status = AttributeStatus.typeof(source[index++]);

			int id = Tools.getIntFromBytes(source, index, 2, false);
			index = index + 2;
			ZclAttribute attribute = new ZclAttribute();
			// Name and value are left null, so the status is the only content a record carries.
			attribute.setAttribute(null, null, status);

			// A repeated id replaces the earlier record, yet numberOfEntries still counts both.
			entries.put(id, attribute);

			numberOfEntries++;
		}
		// Decoding always reports success, even when no record was found.
		return true;
	}

	/**
	 * Writes nothing and returns false, so this type can only be decoded.
	 */
	@Override
	public boolean insertAsBytes(byte[] targetArray, int offset) {
		return false;
	}

	/**
	 * Because setFromBytes returns true on every path, this returns the decoded object rather than
	 * null.
	 */
	public static ZclWriteAttributesResponse unmarshall(byte[] byteArray, int offset){
		ZclWriteAttributesResponse command = new ZclWriteAttributesResponse();
		return (command.setFromBytes(byteArray, offset)) ? command : null;
	}

}
