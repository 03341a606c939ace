package com.belrarix.amm.client.map;

/**
 * A procedure or variable of a Freescale linker map: where it lies and how big it is.
 */
public class MemoryEntry {
	private String name;
	private int address;
	private int size;
	private String section;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}
}
