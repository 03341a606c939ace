package com.belrarix.amm.client.map;

import java.util.ArrayList;
import java.util.List;

/**
 * What a Freescale linker map file tells: the program and its modules.
 */
public class FreescaleMap {
	private String program;
	private final List<Module> modules = new ArrayList<>();

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public List<Module> getModules() {
		return modules;
	}

	public void addModule(Module module) {
		modules.add(module);
	}
}
