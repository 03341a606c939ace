package com.belrarix.amm.client.production;

/**
 * One label printed for a product type: its name, the bitmap shown on it and the print template.
 * Stored as a JSON object whose keys are the names of {@link LabelTypeInfo}.
 */
public class LabelDescription {

	/** The JSON keys of a label description. */
	public enum LabelTypeInfo {
		name, bitmapName, templateName
	}

	private String name;
	private String bitmapName;
	private String templateName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBitmapName() {
		return bitmapName;
	}

	public void setBitmapName(String bitmapName) {
		this.bitmapName = bitmapName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
}
