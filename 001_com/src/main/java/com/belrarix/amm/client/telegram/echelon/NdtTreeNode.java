/*
 * Models one node of the export tree, which may carry its own results in XmlData and child nodes
 * in TreeNodes. Both list getters unwrap those holders and return null when the holder element is
 * missing, so callers must null-check the result. setupXstream registers the mappings for the
 * classes nested below a node.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.belrarix.amm.client.telegram.DummyPlaceholder;
import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NdtTreeNode {
	private static Logger log = LoggerFactory.getLogger(NdtTreeNode.class);
	
	private String Name;
	private String NodeType;
	private String Sorted;
	private String Tag;
	private DummyPlaceholder Columns;
	private DummyPlaceholder Properties;
	private XmlDataList XmlData;
	private NdtTreeNodes TreeNodes;
	
	public String getName() {
		return Name;
	}
	
	public String getNodeType() {
		return NodeType;
	}
	
	public String getSorted() {
		return Sorted;
	}
	
	public String getTag() {
		return Tag;
	}
	
	public DummyPlaceholder getColumns() {
		return Columns;
	}
	
	public DummyPlaceholder getProperties() {
		return Properties;
	}
	
	public List<NdtTreeNode> getTreeNodes() {
		if (TreeNodes == null)
		{
			return null;
		}
		else {
			return TreeNodes.getTreeNodes();
		}
	}
	
	public List<NdtTreeNodeResult> getXmlDataResults() {
		if (XmlData == null)
		{
			return null;
		}
		else {
			return XmlData.getResults();
		}
	}
	
	public static void setupXstream(XStream xstream) {
		if (xstream == null) {
			log.error("Cannot setup null xstream");
			return;
		}

		log.debug("Setting up XStream for NdtTreeNode");
		// These calls register the implicit collections; without them, repeated RESULT and
		// TreeNode elements would have no list mapping.
		XmlDataList.setupXstream(xstream);
		NdtTreeNodeResult.setupXstream(xstream);
		NdtTreeNodes.setupXstream(xstream);
	}
}
