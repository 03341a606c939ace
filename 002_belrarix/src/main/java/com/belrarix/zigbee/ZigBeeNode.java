/*
 * A node identified by its EUI64 address, with an id, its own endpoints, a list of attached nodes,
 * and authorization and online flags. Attached nodes are matched by address when added or removed,
 * under the node's lock.
 */
package com.belrarix.zigbee;

import java.util.ArrayList;
import java.util.List;

public class ZigBeeNode extends EUI64Identifiable
{
	private int id;
	private List<ZigBeeEndpoint> localEndpoints;
	private List<ZigBeeNode> attachedZigBeeNodes;
	
	/**
	 * Only authorize changes this, and only to true.
	 */
	private boolean isAuthorized = false;
	private boolean isOnline;
	
	public ZigBeeNode() { }

	public ZigBeeNode(int idInit)
	{
		this();
		this.setId(idInit);
	}	
	
	public List<ZigBeeEndpoint> getLocalEndpoints()
	{
		return this.localEndpoints;
	}
	
	public void setLocalEndpoints(List<ZigBeeEndpoint> endpointProxies)
	{
		this.localEndpoints = endpointProxies;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public boolean isAuthorized()
	{
		return this.isAuthorized;
	}
	
	public void authorize()
	{
		this.isAuthorized = true;
	}
		
	public boolean isOnline()
	{
		return this.isOnline;
	}
	
	public void setOnline(final boolean isOnline)
	{
		this.isOnline = isOnline;
	}
	
	/**
	 * The list may be null until it is set or the first node is added. The live list is returned,
	 * so the lock guards only the field, not later use of the list.
	 */
	public synchronized List<ZigBeeNode> getAttachedZigBeeNodes()
	{
		return this.attachedZigBeeNodes;
	}
	
	public synchronized void setAttachedZigBeeNodes(List<ZigBeeNode> zigBeeNodes)
	{
		this.attachedZigBeeNodes = zigBeeNodes;
	}
	
	public synchronized boolean addZigBeeNode(ZigBeeNode zigBeeNodeProxy)
	{
		if (this.attachedZigBeeNodes == null)
			this.attachedZigBeeNodes = new ArrayList<ZigBeeNode>();
		
		for (ZigBeeNode node : this.attachedZigBeeNodes) {
			// The candidate's address must be set, since equals is called on it; an address that
			// is already attached gives false.
			if (zigBeeNodeProxy.getAddress().equals(node.getAddress()))
				return false;
		}
		
		final boolean result = this.attachedZigBeeNodes.add(zigBeeNodeProxy);
		
		return result;
	}
	
	public synchronized boolean removeZigBeenNode(ZigBeeNode zigBeeNodeProxy)
	{
		if (this.attachedZigBeeNodes != null) {
			for (ZigBeeNode node : this.attachedZigBeeNodes) {
				// Returns right after removing, so the loop never resumes over the changed list;
				// only the first match is removed.
				if (zigBeeNodeProxy.getAddress().equals(node.getAddress()))
					return this.attachedZigBeeNodes.remove(node);
			}
		}
		
		return false;
	}
}
