/*
 * Root of the demo XML, holding the panel configurations plus substitute texts shared by all of
 * them. setup copies the shared texts into each panel and then runs that panel's own setup.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.amm.client.scripting.SubstituteText;
import com.thoughtworks.xstream.XStream;

import java.util.List;

public class PanelDemoConfigurations {
	private List<PanelDemoConfiguration> panelConfigurations = null;
	private List<SubstituteText> substituteTexts = null;

	public static void setupXstream(XStream xstream) {
		PanelDemoConfiguration.setupXstream(xstream);
		// The root element is named demoConfigurations instead of the fully qualified class name.
		xstream.alias("demoConfigurations", PanelDemoConfigurations.class);
		xstream.addImplicitCollection(PanelDemoConfigurations.class, "substituteTexts", "substituteText", SubstituteText.class);
		xstream.addImplicitCollection(PanelDemoConfigurations.class, "panelConfigurations", "panelConfiguration", PanelDemoConfiguration.class);
	}

	public List<PanelDemoConfiguration> getPanelConfigurations() {
		return panelConfigurations;
	}

	public void setPanelConfigurations(List<PanelDemoConfiguration> panelConfigurations) {
		this.panelConfigurations = panelConfigurations;
	}

	public void setup() {
		// Each call appends the shared texts again, so calling setup twice duplicates them in
		// every panel.
		for (PanelDemoConfiguration conf : panelConfigurations) {
			// This is to ensure that all panels may use all texts if needed
			if (substituteTexts != null && !substituteTexts.isEmpty()) {
				conf.addSubstituteTexts(substituteTexts);
			}
			conf.setup();
		}
	}
}
