/*
 * Holds one phase's current, minimum and maximum voltage and moves them to and from a 6-byte block
 * of three 2-byte values, in the order voltage, minimum, maximum. fillFromBytes and insertBytes
 * both return the offset just past the block, so consecutive blocks can be handled by passing that
 * offset back in.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.Map;

public class Phase {
	public static final int LENGTH = 6;
	
	int maxVoltage;
	int minVoltage;
	int voltage;

	public Phase() {
		this(0,0,0);
	}
	
	/**
	 * Arguments come in wire order with voltage first, unlike the order of the field declarations.
	 */
	public Phase(int voltage, int minVoltage, int maxVoltage) {
		this.maxVoltage = maxVoltage;
		this.minVoltage = minVoltage;
		this.voltage = voltage;
	}

	/**
	 * Each key is the prefix plus a fixed label, so prefix "A " gives "A Voltage", "A Min voltage"
	 * and "A Max voltage".
	 */
	public Map<String, Object> addValues(Map<String, Object> map, String prefix) {
		map.put(prefix+"Voltage", getVoltage());
		map.put(prefix+"Min voltage", getMinVoltage());
		map.put(prefix+"Max voltage", getMaxVoltage());
		return map;
	}
	
	public int fillFromBytes(byte[] b, int pos) {
		setVoltage(Tools.getIntFromBytes(b, pos, 2, true)); pos+=2;
		setMinVoltage(Tools.getIntFromBytes(b, pos, 2, true)); pos+=2;
		setMaxVoltage(Tools.getIntFromBytes(b, pos, 2, true)); pos+=2;
		return pos;
	}
	public int insertBytes(byte[] b, int pos) {
		Tools.insertIntAsBytes(getVoltage(), b, pos, 2, true); pos+=2;
		Tools.insertIntAsBytes(getMinVoltage(), b, pos, 2, true); pos+=2;
		Tools.insertIntAsBytes(getMaxVoltage(), b, pos, 2, true); pos+=2;
		return pos;
	}

	public int getMaxVoltage() {
		return maxVoltage;
	}

	public void setMaxVoltage(int maxVoltage) {
		this.maxVoltage = maxVoltage;
	}

	public int getMinVoltage() {
		return minVoltage;
	}

	public void setMinVoltage(int minVoltage) {
		this.minVoltage = minVoltage;
	}

	public int getVoltage() {
		return voltage;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}
	

}
