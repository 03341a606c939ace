/*
 * Device record identified by its EUI64 address, adding a network address, a name and the ids of
 * the clusters it requires.
 */
package com.belrarix.zigbee;

import java.util.ArrayList;
import java.util.List;

public class ZigBeeDeviceInfo extends EUI64Identifiable
{
	private ZigBeeNetworkAddress nwkAddres;
	private String name;
	private ArrayList<Integer> requiredClusters;
	
	public ZigBeeNetworkAddress getNwkAddres() {
	
		return this.nwkAddres;
	}
	
	public void setNwkAddres(ZigBeeNetworkAddress nwkAddres) {
	
		this.nwkAddres = nwkAddres;
	}
	
	public String getName() { return this.name; }
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The list is created on first access, so callers never get null and may add to the returned
	 * list.
	 */
	public List<Integer> getRequiredClusters() { 
		
		if (this.requiredClusters == null)
			this.requiredClusters = new ArrayList<Integer>();
		
		return this.requiredClusters; 
	}
	public void setRequiredClusters(List<Integer> requiredClusters) {
	
		this.requiredClusters = new ArrayList<Integer>(requiredClusters);
	}
}
