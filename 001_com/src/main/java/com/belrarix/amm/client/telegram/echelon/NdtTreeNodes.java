/*
 * Wraps the list of child nodes found under a TreeNodes element.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NdtTreeNodes {
	private static Logger log = LoggerFactory.getLogger(NdtTreeNodes.class);
	
	private List<NdtTreeNode> TreeNodes;
	
	public List<NdtTreeNode> getTreeNodes() {
		if (TreeNodes == null) {
			return null;
		}
		else {
			return TreeNodes;
		}
	}
	
	public static void setupXstream(XStream xstream) {
		if (xstream == null) {
			log.error("Cannot setup null xstream");
			return;
		}

		log.debug("Setting up XStream for NdtTreeNodes");
		// Gathers each repeated TreeNode element straight into the TreeNodes list, with no wrapper
		// element per list item.
		xstream.addImplicitCollection(NdtTreeNodes.class, "TreeNodes", "TreeNode", NdtTreeNode.class);
	}
}
