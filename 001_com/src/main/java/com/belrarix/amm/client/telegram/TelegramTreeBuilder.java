/*
 * Builds a Swing tree model that shows a telegram, or a transport carrying one, as nested nodes
 * that pair interpreted text with raw hex. Each update clears the root, may add a transport header
 * node, then walks a protocol part depth first through its fields, sub parts and trailing part.
 * Every node attached to a parent is also appended to nodeList in the order it is attached. The
 * class and constructor params of the last part that was shown successfully are kept, so that
 * valueForPathChanged can rebuild a telegram from nodeList's texts after a field edit and hand it
 * to the change listener. Registered TreeModelListeners get a treeStructureChanged event on the
 * root after each clear and rebuild.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.IpEndpointAddress;
import com.belrarix.protocol.AbstractMemoryMap;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.zigbee.EUI64Address;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramTreeBuilder implements TreeModel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Two spaces, passed to getInterpretedFields and used between the network address and its
	 * bracketed IP protocol, and after the colon in texts built by getInterpretedText.
	 */
	public static final String defaultSeperator = "  ";
	public static final String TransportNodeHeader = "Generic Telegram Transport";

	/* define logger */
	private static Logger log = LoggerFactory.getLogger(TelegramTreeBuilder.class);
	
	private List<TreeModelListener> listeners;
	private TelegramFieldNode root;
	/**
	 * Set together with constructorParams only when addMainProtocolPart interprets a part without
	 * error; a later failed update leaves the earlier values in place for valueForPathChanged.
	 */
	private Class<? extends IProtocolPart> mainClass;
	private Object[] constructorParams = null;
	/**
	 * Holds only the nodes of the current main protocol part, in attach order; valueForPathChanged
	 * relies on that order to rebuild the telegram.
	 */
	private List<TelegramFieldNode> nodeList;
	private ITreeViewChangeListener changeListener = null;

	
	public TelegramTreeBuilder(TelegramFieldNode root) {
		this.root = root;
		this.listeners = new ArrayList<>();
		nodeList = new LinkedList<>(); 
	}
	
	public void setChangeListener(ITreeViewChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	/**
	 * A SmartAMMTransport gets a transport header node and then its telegram as the main part. A
	 * transport that is an IProtocolPart gets its own fields without sub parts, then its single
	 * payload as the main part. Any other transport type leaves the tree empty and returns null
	 * without a warning.
	 */
	public List<TelegramFieldNode> update(IGenericTelegramTransport gTT) {
		List<TelegramFieldNode> list = null;
		clear();
		if (root != null && gTT != null) {
			if (gTT instanceof SmartAMMTransport) {
				/* start with transport part */
				SmartAMMTransport tt = (SmartAMMTransport) gTT;
				addSmartAMMTransportNode(root, tt);
				SmartAMMTelegramProtocol tgProtocol = new SmartAMMTelegramProtocol(tt.getTelegram());
				list = addMainProtocolPart(root, tgProtocol);
				this.fireTreeStructureChanged(root);
			}
			else if (gTT instanceof IProtocolPart) {
				try {
					// If the transport's own fields fail, the failure is only logged and its
					// payload is still shown.
					addProtocolPart((IProtocolPart) gTT, root, false);
				} catch (ProtocolPartException ex) {
					log.warn("Failed adding transport to tree view: ", ex);
				}
				list = addMainProtocolPart(root, ((IProtocolPart)gTT).getSinglePayload());
				this.fireTreeStructureChanged(root);
			}
		}
		else {
			log.warn("Failed to update telegram tree view");
		}
		return list;
	}
	
	public List<TelegramFieldNode> update(SmartAMMTelegram telegram) {
		SmartAMMTelegramProtocol tgProtocol = new SmartAMMTelegramProtocol(telegram);
		return update(tgProtocol);
	}
	
	/**
	 * Update the tree view with a given protocol part. The 'mainClass' and constructor params are set according to the parameter to enable
	 * change of interpreted fields into new telegram.
	 * @param protocolPart The protocol part to showed in the telegram tree view
	 * @param constructorParams The constructor params to use in order to create an instance of telegram of the main class of the tool
	 */
	public List<TelegramFieldNode> update(IProtocolPart protocolPart, Object... constructorParams) {
		List<TelegramFieldNode> list = null;
		clear();
		if (root != null) {
			list = addMainProtocolPart(root, protocolPart, constructorParams);
			this.fireTreeStructureChanged(root);
		}
		return list;
	}
	
	public void clear() {
		if (root != null) {
			root.removeAllChildren();
			this.fireTreeStructureChanged(root);
		}
	}
	
	/**
	 * Adds a header node whose children hold the remote host id, network address, timestamp and
	 * status, with "n/a" used for a missing address, timestamp or status.
	 */
	private void addSmartAMMTransportNode(TelegramFieldNode parent, SmartAMMTransport tt) {
		TelegramFieldNode transportNode = addDefaultNode(parent, TransportNodeHeader);

		// If the id cannot be read as an EUI64 address, the raw id is shown with a shorter label.
		EUI64Address gwAddr = EUI64Address.unmarshall(tt.getRemoteHostId(), false);
		if (gwAddr != null) {
			addDefaultNode(transportNode, "Remote Host Id (Gateway): "+gwAddr);	
		}
		else {
			addDefaultNode(transportNode, "Remote Host Id: "+tt.getRemoteHostId());			
		}

		String netAddr = "Network address: "+Tools.firstNotNull(tt.getNetworkAddress(),"n/a");
		// An IP endpoint gets its protocol appended, giving "Network address: <addr>
		// [<protocol>]".
		if (tt.getNetworkAddress() instanceof IpEndpointAddress) {
			IpEndpointAddress ipAddr = (IpEndpointAddress)tt.getNetworkAddress();
			netAddr = netAddr.concat(defaultSeperator+"["+ipAddr.protocol()+"]");
		}
		addDefaultNode(transportNode, netAddr);		
		
		addDefaultNode(transportNode, "Timestamp: "+getTimestampText(tt.getTimestamp()));
		addDefaultNode(transportNode, "Status: "+Tools.firstNotNull(tt.getStatus(),"n/a"));
	}
	
	protected List<TelegramFieldNode> addMainProtocolPart(TelegramFieldNode parent, IProtocolPart part, Object... constructorParams) {
		// Clearing here drops the transport nodes that update added just before, so the returned
		// list and any edit rebuild cover only the main part.
		this.nodeList.clear();
		if (part != null){
			try {
				// On failure the nodes added so far stay in the tree and in nodeList, and the
				// marker node is added under root rather than under parent.
				if (!addProtocolPart(part, parent, true)){
					log.warn("Invalid interpretation of IProtocolPart: {}", part.getToHexString());
					addDefaultNode(root, " >>Invalid interpretation!<< ");
				}
				else {
					this.mainClass = part.getClass();
					this.constructorParams = constructorParams;
				}
			} catch (ProtocolPartException ex) {
				log.warn("Invalid interpretation of IProtocolPart:", ex);
				addDefaultNode(root, " >>Invalid interpretation!<< ");
			}
		}
		else {
			log.warn("Cannot add null protocolPart to tree view");
		}
		// Returns the field itself, so a later update clears and refills the list that callers
		// already hold.
		return nodeList;
	}
	
	/**
	 * Adds a node named after the protocol, then one child for each field, pairing interpreted
	 * text, raw hex and an optional description by position. When asked, it then recurses into the
	 * sub parts and the trailing part. It returns false on the first mismatch or failed node, and
	 * nodes added before that point stay in place.
	 */
	private boolean addProtocolPart(IProtocolPart protocolPart, TelegramFieldNode parent, boolean includeSubProtocolParts) throws ProtocolPartException {
		boolean res = true;
		
		if (protocolPart != null && parent != null && nodeList != null) {
			TelegramFieldNode node = addDefaultNode(parent, protocolPart.getProtocolName());
			
			List<String> rawHexFields = protocolPart.getRawHexFields();
			List<String> interpretedFields = protocolPart.getInterpretedFields(defaultSeperator);
			List<String> descriptions = getDescriptions(protocolPart);
			
			// The lists are paired by position, so a part with 3 hex fields but 2 interpreted
			// fields is rejected, and only its name node is left.
			if (rawHexFields.size() != interpretedFields.size()) {
				log.warn("Raw hex fields size {} does not match interpreted fields size {} of protocol part: " + protocolPart.getToHexString(), rawHexFields.size(), interpretedFields.size());
				return false;
			}
			if (descriptions != null && descriptions.size() != interpretedFields.size()) {
				log.warn("Descriptions size {} does not match interpreted fields size {} of protocol part: " + protocolPart.getToHexString(), descriptions.size(), interpretedFields.size());
				return false;
			}
			
			Iterator<String> hexIterator = rawHexFields.iterator();
			Iterator<String> interpretedIterator = interpretedFields.iterator();
			Iterator<String> descriptionsIterator = (descriptions != null ? descriptions.iterator() : null);
			
			while (hexIterator.hasNext() && interpretedIterator.hasNext()) {
				String description = null;
				if (descriptionsIterator != null && descriptionsIterator.hasNext()) {
					description = descriptionsIterator.next();
				}
				// Null means a multi-line field could not be split evenly, for example 3
				// interpreted sub lines against 2 hex sub lines.
				if (addHexNode(node, interpretedIterator.next(), hexIterator.next(), protocolPart, description) == null) {
					log.warn("Failed adding hex node: {}", node);
					return false;
				}
			}
			if (includeSubProtocolParts) {
				List<IProtocolPart> subParts = protocolPart.getSubProtocolParts();
				if (subParts != null) {
					for (IProtocolPart subPart : subParts) {
						// The first failing sub part stops the loop, and res then also skips the
						// trailing part.
						res = addProtocolPart(subPart, node, true);
						if (!res) {
							break;
						}
					}
				}
				IProtocolPart trailingPart = protocolPart.getTrailingProtocolPart();
				if (res && trailingPart != null) {
					res = addProtocolPart(trailingPart, node, true);
				}
			}
		}
		else {
			log.warn("Failed adding null protocol part");	
			return false;
		}
		return res;
	}

	/**
	 * Only an AbstractMemoryMap yields descriptions, one "Memory map offset: N" per field offset.
	 * Null offsets or an exception give null, and addProtocolPart then shows no descriptions for
	 * that part.
	 */
	private List<String> getDescriptions(IProtocolPart protocolPart) {
		if (protocolPart instanceof AbstractMemoryMap) {
			try {
				int[] offsets = ((AbstractMemoryMap)protocolPart).getFieldOffsets();
				if (offsets == null) {
					return null;
				}
				ArrayList<String> descriptions = new ArrayList<>(offsets.length);
				for (int offset : offsets) {
					descriptions.add("Memory map offset: "+offset);
				}
				return descriptions;
			}
			catch (ProtocolPartException ex){
				log.debug("Could not set abstract memory map offsets: ", ex.getMessage());
				return null;
			}
		}
		return null;
	}
	
	protected TelegramFieldNode addDefaultNode(TelegramFieldNode parent, String interpretedText) {
		return addDefaultNode(parent, interpretedText, null);
	}

	/**
	 * The node carries empty hex and no protocol part. With a null parent it is returned but
	 * neither attached nor recorded, which addHexNode uses to build a header before attaching it.
	 */
	protected TelegramFieldNode addDefaultNode(TelegramFieldNode parent, String interpretedText, String description) {
		TelegramFieldNode node = new TelegramFieldNode(interpretedText, "", null, description);
 		if (parent != null && node != null) {
			parent.add(node);
			nodeList.add(node);
		}
		return node;
	}
	
	/**
	 * Single-line text becomes one node carrying hex and protocol part. For multi-line text the
	 * first line is the header. If the hex also has one line per sub line, each sub line gets its
	 * own hex node under a plain header. If the hex is single-line, the header takes all of it and
	 * the sub lines become plain children, e.g. "Flags: 03\nbit0 set\nbit1 set" with hex "03".
	 * Uneven line counts give null.
	 */
	private TelegramFieldNode addHexNode(TelegramFieldNode parent, String interpretedText, String hexValue, IProtocolPart protocolPart, String description) {
		TelegramFieldNode node = null;

		if (interpretedText.contains("\n")) {
			String[] headerSubSplit = interpretedText.split("\n", 2);
			if (headerSubSplit.length == 2) {
				String headerLine = headerSubSplit[0];
				String[] subLines = headerSubSplit[1].split("\n");
				if (hexValue.contains("\n")) {
					String[] hexSubLines = hexValue.split("\n");
					if (hexSubLines.length == subLines.length) {
						node = addDefaultNode(null, headerLine);
						for (int i=0; i<subLines.length; i++) {
							addHexNode(node, subLines[i], hexSubLines[i], protocolPart, description);
						}
					}
				}
				else {					
					node = addHexNode(null, headerLine, hexValue, protocolPart, description);
					for (String subLine : subLines) {						
						addDefaultNode(node, subLine);
					}
				}
			}
		}
		else {
			node = new TelegramFieldNode(interpretedText, hexValue, protocolPart, description);
		}
 		// Children are attached before their header joins the parent, so in nodeList sub-line
 		// nodes come before their header node.
 		if (parent != null && node != null) {
			parent.add(node);
			nodeList.add(node);
		}
		return node;
	}
	
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	protected void fireTreeStructureChanged(DefaultMutableTreeNode oldRoot) {
		// The event path holds only the given node, which tells listeners to reload everything
		// beneath it.
		TreeModelEvent e = new TreeModelEvent(this, new Object[] {oldRoot});
        for (TreeModelListener tml : listeners) {
            tml.treeStructureChanged(e);
        }
	}
	
	@Override
	public Object getChild(Object parent, int index) {
		Object res = null;
		if (parent != null && parent instanceof TreeNode) {
			TreeNode n = TreeNode.class.cast(parent);
			// An index at or beyond the child count yields null instead of an exception.
			if (n.getAllowsChildren() && n.getChildCount() > index) {
				res = n.getChildAt(index);
			}
		}
		return res;
	}

	@Override
	public int getChildCount(Object parent) {
		int res = 0;
		if (parent != null && parent instanceof TreeNode) {
			res = TreeNode.class.cast(parent).getChildCount();
		}
		return res;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		int res = -1;
		if (parent != null && parent instanceof TreeNode) {
			TreeNode n = TreeNode.class.cast(parent);
			if (n.getAllowsChildren() && n.getChildCount() > 0) {
				int count = n.getChildCount();
				for (int i=0; i<count; i++) {
					// Linear search using equals; -1 when the child is absent, the parent is not a
					// TreeNode, or it has no children.
					if (n.getChildAt(i).equals(child)) {
						res = i;
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Get field name from selected node by splitting the interpreted field text
	 * and looking for the character ':' which will be considered to mark the end
	 * of the field name and the start of the actual interpreted field text. 
	 * @param node The field node in the tree view
	 * @return The field name if it exists, otherwise null. 
	 */
	public String getFieldName(TelegramFieldNode node) {
		String interpretedText = node.getInterpretedText();
		// The split happens at every colon, so "Addr: 12:34" gives "Addr". "Name:" splits to a
		// single element, because trailing empty strings are dropped, and so gives null.
		String[] fieldNameAndTheRest = interpretedText.split(":");
		if (fieldNameAndTheRest.length > 1) {
			log.trace("Derived field name: {}", fieldNameAndTheRest[0]);
			return fieldNameAndTheRest[0];
		}
		else {
			log.debug("Could not split text to derive field name: {}", interpretedText);
			return null;
		}
	}
	
	/**
	 * Get concatenated interpreted text from selected node and an optional parent node. 
	 * The field name will be extracted from any existing parent node to build the interpreted text,
	 * e.g. "<parent field name>:  [<selected node text>]"
	 * @param node The field node in the tree view
	 * @return The interpreted text if the selected node contains hex text or if there is also a valid parent node containing hex text.
	 * </br>Otherwise null. 
	 */
	public String getInterpretedText(TelegramFieldNode node) {
		String text = node.getInterpretedText();
		if (node.hasHexText()) {
			return text;
		}
		else {
			TreeNode parentTreeNode = node.getParent();
			// A null parent passes this check, skips the inner block and ends with the null return
			// without a warning.
			if (parentTreeNode == null || parentTreeNode instanceof TelegramFieldNode) {
				TelegramFieldNode parent = (TelegramFieldNode)parentTreeNode;
				if (parent != null && parent.hasHexText()) {
					// For example, a plain child "bit0 set" under the hex node "Flags: 03" gives
					// "Flags:  [bit0 set]".
					StringBuilder concatText = new StringBuilder(); 
					concatText.append(getFieldName(parent));
					concatText.append(':');
					concatText.append(defaultSeperator);
					concatText.append('[');
					concatText.append(node.getInterpretedText());
					concatText.append(']');
					log.trace("Added concatenated interpreted text from parent and selected node to selection list: {}", concatText);
					return concatText.toString();
				}
			}
			else {
				log.warn("Parent node {} is not instance of TelegramFieldNode", parentTreeNode);
			}
		}
		log.trace("Ignoring interpreted text without Hex text and without a parent with Hex text: {}", text);
		return null;
	}

	protected String getTimestampText(Timestamp timestamp) {
		String res = "n/a";
		if (timestamp != null) {
			res = timestamp.toString(true);
		}
		return res;
	}
	
	@Override
	public Object getRoot() {
		return _getRoot();
	}

	protected TelegramFieldNode _getRoot() {
		return root;
	}
	
	@Override
	public boolean isLeaf(Object node) {
		// Anything that is not a TreeNode is reported as a non-leaf.
		return ((node instanceof TreeNode) && TreeNode.class.cast(node).isLeaf());
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		log.debug("Attempt to change value for path : {} ---> {}", path, newValue);
		IProtocolPart telegram = null;
		Object component = path.getLastPathComponent();
		if (component instanceof TelegramFieldNode) {
			TelegramFieldNode nodeToChange = (TelegramFieldNode)component;
			if (nodeToChange.getProtocolPart() == null) {
				log.warn("Cannot change null protocol", path, newValue);
			}
			else {
				try {
					// A false return is turned into an exception so that it takes the same logging
					// path as a parse failure.
					if (!nodeToChange.getProtocolPart().setInterpretedField(newValue.toString(), "")) {
						throw new ProtocolPartException(ProtocolPartException.ErrorCode.INVALID_INPUT, "");
					}
					List<String> interpretedTexts = new ArrayList<String>(nodeList.size());
					for (TelegramFieldNode node : nodeList) {
						// The parent is only read when the node is not the edited one and has no
						// hex text.
						TelegramFieldNode parent = TelegramFieldNode.class.cast(node.getParent());
						if (node == nodeToChange){
							interpretedTexts.add(newValue.toString());
						}
						else if (node.hasHexText() || !parent.hasHexText()){
							/* sub lines of a hex field are skipped */
							interpretedTexts.add(node.getInterpretedText());
						}
					}
					telegram = ProtocolPartSerializer.unmarshallInterpretedText(interpretedTexts, "", mainClass, constructorParams);
					if (telegram != null) {
						// Re-parsing from hex gives a telegram built from its encoded bytes rather
						// than from the edited texts.
						telegram = ProtocolPartSerializer.unmarshall(telegram.getToHexString(), mainClass, constructorParams);
						log.trace(("Protocolpart could be converted to interpreted texts"));
					}
					else {
						log.debug("Invalid change path : {} ---> {}", path, newValue);	
					}
				} catch (ProtocolPartException ex) {
					log.debug("Invalid change path : {} ---> {}", path, newValue);	
				}	
			}
			if (changeListener != null) {
				changeListener.telegramChanged(telegram, constructorParams, "["+nodeToChange.getInterpretedText()+"] to ["+newValue+"]");
			}
			else {
				log.warn("No telegram tree view change listener set. Cannot update telgram");
			}
		}
		else {
			log.error("Cannot change value for a non TelegramFieldNode: "+component);
		}
	}

}
