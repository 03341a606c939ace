/*
 * Holds a tool name string, empty by default, with a getter and setter.
 */
package com.belrarix.amm.sequenceexecutertool;

public final class SequenceExecuterSkin {
	private String  toolName = "";

	public String getToolName() { return toolName; }
	public void setToolName(String toolName) { this.toolName = toolName; }
	
}
