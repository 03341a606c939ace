/*
 * Holds one module's name and two separate lists, procedures and variables, each filled by its add
 * method in the order the calls arrive.
 */
package com.belrarix.amm.client.map;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of a Freescale linker map: its procedures and variables.
 */
public class Module {
	private String name;
	private final List<MemoryEntry> procedures = new ArrayList<>();
	private final List<MemoryEntry> variables = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The list itself is returned, so changes made through it show in the module.
	 */
	public List<MemoryEntry> getProcedures() {
		return procedures;
	}

	public void addProcedure(MemoryEntry procedure) {
		procedures.add(procedure);
	}

	public List<MemoryEntry> getVariables() {
		return variables;
	}

	public void addVariable(MemoryEntry variable) {
		variables.add(variable);
	}
}
