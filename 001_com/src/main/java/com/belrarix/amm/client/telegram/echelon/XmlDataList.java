/*
 * Holds the RESULT and EVENTHISTORY entries found under a node's XmlData element. Its getters are
 * protected, and NdtTreeNode, in the same package, reads results through them.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.belrarix.amm.client.telegram.DummyPlaceholder;
import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlDataList {
	private static Logger log = LoggerFactory.getLogger(XmlDataList.class);
	
	private List<DummyPlaceholder> eventHistories;
	private List<NdtTreeNodeResult> results;
	
	protected List<DummyPlaceholder> getEventHistories() {
		return eventHistories;
	}
	
	protected List<NdtTreeNodeResult> getResults() {
		return results;
	}
	
	protected void setResults(List<NdtTreeNodeResult> results) {
		this.results = results;
	}
	
	public static void setupXstream(XStream xstream) {
		if (xstream == null) {
			log.error("Cannot setup null xstream");
			return;
		}

		log.debug("Setting up XStream for XmlDataList");
		// The implicit collections gather repeated sibling RESULT and EVENTHISTORY elements into
		// the two lists; when no such element appears, the list stays null.
		xstream.addImplicitCollection(XmlDataList.class, "results", "RESULT", NdtTreeNodeResult.class);
		xstream.addImplicitCollection(XmlDataList.class, "eventHistories", "EVENTHISTORY", DummyPlaceholder.class);
	}
}
