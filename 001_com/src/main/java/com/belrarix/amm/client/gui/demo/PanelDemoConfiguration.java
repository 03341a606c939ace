/*
 * Describes one demo panel loaded from XML: its title, its substitute texts and its value
 * configurations. setupXstream registers the converters and element mappings needed to read it.
 * setup runs after loading and after any shared texts are added, builds one substitute text
 * manager and hands it to every value configuration.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.amm.client.scripting.ISubstituteTextManager;
import com.belrarix.amm.client.scripting.StepTextConverter;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.common.util.XStreamUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;

public class PanelDemoConfiguration {
	// Serialized fields are defined in order of appearance in the xml file!!
	@XStreamAsAttribute
	private String demoPanelName;
	/**
	 * Serialized as repeated substituteText elements through the implicit collection registered
	 * below.
	 */
	private List<SubstituteText> substituteTexts = null;
	private List<DataValueConfiguration> dataValueConfigurations = null;

	// Non serialized fields
	@XStreamOmitField
	private ISubstituteTextManager substituteTextManager = null;

	public static void setupXstream(XStream xstream) {
		// Annotation detection makes the XStreamAsAttribute and XStreamOmitField markers in these
		// classes take effect.
		xstream.autodetectAnnotations(true);

		xstream.registerConverter(new StepTextConverter());
    xstream.registerConverter(XStreamUtil.getDecimalFormatConverter());

		xstream.addImplicitCollection(PanelDemoConfiguration.class, "substituteTexts", "substituteText", SubstituteText.class);
		xstream.addImplicitCollection(PanelDemoConfiguration.class, "dataValueConfigurations", "dataValueConfiguration", DataValueConfiguration.class);
    DataValueConfiguration.setupXstream(xstream);
	}

	public final void setup() {
		// Each call creates a fresh manager and replaces the one held by every value
		// configuration.
		substituteTextManager = new SubstituteTextManager();
		if (substituteTexts != null) {
			substituteTextManager.importSubstituteTexts(substituteTexts);
		}
		if (dataValueConfigurations != null) {
			for (DataValueConfiguration conf : dataValueConfigurations) {
				conf.setup(substituteTextManager);
			}
		}
	}

	public List<DataValueConfiguration> getDataValueConfigurations() {
		return dataValueConfigurations;
	}

	public void setDataValueConfigurations(List<DataValueConfiguration> dataValueConfigurations) {
		this.dataValueConfigurations = dataValueConfigurations;
	}

	public String getDemoPanelName() {
		return demoPanelName;
	}

	public void setDemoPanelName(String demoPanelName) {
		this.demoPanelName = demoPanelName;
	}

	public List<SubstituteText> getSubstituteTexts() {
		return substituteTexts;
	}

	public void setSubstituteTexts(List<SubstituteText> substituteTexts) {
		this.substituteTexts = substituteTexts;
	}

	/**
	 * Appends instead of replacing and creates the list on first use. Duplicates are kept, and the
	 * argument must not be null because addAll reads it.
	 */
	public void addSubstituteTexts(List<SubstituteText> substituteTexts) {
		if (this.substituteTexts == null) {
			this.substituteTexts = new ArrayList<SubstituteText>();
		}
		this.substituteTexts.addAll(substituteTexts);
	}
}
