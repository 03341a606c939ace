package com.belrarix.protocol.echelon.resources;

import com.belrarix.protocol.AbstractMemoryMap;

/**
 * The ANSI C12.19 tables read and written over MEP: standard tables (ST) and manufacturer tables
 * (MT). The id is the table number, with bit 11 set for a manufacturer table, as C12.19 table ids
 * are sent.
 */
public enum MEPTableId {
	ST07(false, 7),
	ST08(false, 8),
	ST21(false, 21),
	ST23(false, 23),
	ST28(false, 28),
	ST52(false, 52),
	ST53(false, 53),
	ST54(false, 54),
	ST55(false, 55),
	MT05(true, 5),
	MT11(true, 11),
	MT13(true, 13),
	MT15(true, 15),
	MT45(true, 45),
	MT50(true, 50),
	MT59(true, 59);

	private static final int MANUFACTURER_TABLE = 0x0800;

	private final boolean manufacturer;
	private final int number;

	private MEPTableId(boolean manufacturer, int number) {
		this.manufacturer = manufacturer;
		this.number = number;
	}

	/**
	 * @return the table id as it is sent
	 */
	public int value() {
		return manufacturer ? MANUFACTURER_TABLE | number : number;
	}

	/**
	 * The table a memory map class describes is the one its simple name starts with, as in
	 * <code>ST52Clock</code>.
	 * @return the table, or null if the name starts with none
	 */
	public static MEPTableId valueOf(Class<? extends AbstractMemoryMap> memoryMapClass) {
		String name = memoryMapClass.getSimpleName();
		for (MEPTableId id : values()) {
			if (name.startsWith(id.name())) {
				return id;
			}
		}
		return null;
	}
}
