/*
 * Holds one displayed value's XML-loaded settings and wraps a FieldDataFormatter built from them,
 * which turns a matched protocol part into text, colors and an optional sound. readResolve builds
 * the formatter after XStream deserialization, and the constructor also runs it. setup then
 * attaches the substitute text repository. getUpdatedValue must run before the color and sound
 * getters so that they report the latest value.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.amm.client.scripting.FieldDataFormatter;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.sound.SoundRule;
import com.belrarix.amm.client.tools.ColorRule;
import com.belrarix.protocol.IProtocolPart;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.awt.Color;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

@SuppressWarnings("serial")
public class DataValueConfiguration implements Serializable {
	// Serialized fields are defined in order of appearance in the xml file!!
	@XStreamAsAttribute
	private String dataText;
	/**
	 * Newline-separated filter lines, read by DataValuePanel and not passed to the formatter.
	 */
	private String receiveFilters;
	private String fieldFilter;
	private String valueField;
	private double multiplier = 0;
	private boolean signedValue = false;
	private DecimalFormat formatPattern = null;
  private List<ColorRule> colorRules = null;
	private List<SoundRule> soundRules = null;

	// Non serialized fields
	@XStreamOmitField
	private FieldDataFormatter dataFormatter;

	public DataValueConfiguration() {
		readResolve();
	}

	/**
	 * XStream calls readResolve after filling the fields, so the formatter is built from the
	 * loaded values. The values are copied at this moment, so later changes to these fields do not
	 * reach the formatter.
	 */
	protected final DataValueConfiguration readResolve() {
		dataFormatter = new FieldDataFormatter();
		dataFormatter.setFieldFilter(fieldFilter);
		dataFormatter.setField(valueField);
		dataFormatter.setMultiplier(multiplier);
		dataFormatter.setSigned(signedValue);
		dataFormatter.setFormatPattern(formatPattern);
		dataFormatter.setColorRules(colorRules);
		dataFormatter.setSoundRules(soundRules);

		return this;
	}

  protected void setup(ISubstituteTextRepos substituteTextRepos) {
    dataFormatter.setSubstituteTextRepos(substituteTextRepos);
  }

  protected ISubstituteTextRepos getSubstituteTextRepos() {
    return dataFormatter.getSubstituteTextRepos();
  }

	protected String getDataText() {
		return dataText;
	}

	protected void setDataText(String dataText) {
		this.dataText = dataText;
	}

	protected String getReceiveFilters() {
		return receiveFilters;
	}

	protected void setReceiveFilters(String receiveFilters) {
		this.receiveFilters = receiveFilters;
	}

	protected String getUpdatedValue(IProtocolPart protocolPart) {
    // Updating first matters, because the current value, the colors and the sound all come from
    // this update.
    dataFormatter.updateValue(protocolPart); 
    return dataFormatter.getCurrentValue();
	}

  public Color getBackgroundColor() {
    return dataFormatter.getCurrentBackgroundColor();
  }

  public Color getForegroundColor() {
    return dataFormatter.getCurrentForegroundColor();
  }

	public String getSoundToPlay() {
		return dataFormatter.getSoundToPlay();
	}

	public static void setupXstream(XStream xstream) {
		// Implicit collections let the rules appear as repeated colorRule and soundRule elements
		// directly inside the configuration element, with no wrapper list element.
		xstream.addImplicitCollection(DataValueConfiguration.class, "colorRules", "colorRule", ColorRule.class);
		xstream.addImplicitCollection(DataValueConfiguration.class, "soundRules", "soundRule", SoundRule.class);
    ColorRule.setupXstream(xstream);
	}
}
