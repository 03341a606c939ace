/*
 * A cluster id and name, with a back reference to the profile that describes it.
 */
package com.belrarix.zigbee;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

public class ZigBeeCluster
{
	/**
	 * Left out of XStream output, so it is null after loading until the profile's setClusters
	 * assigns it.
	 */
	@XStreamOmitField
	private ZigBeeApplicationProfile describingProfile;
	
	private int id;
	
	private String name;

	public ZigBeeCluster() { }
	
	public ZigBeeCluster(int idInit) {
		this();
		this.id = idInit;
	}
	
	public ZigBeeApplicationProfile getDescribingProfile() { return this.describingProfile; }
	
	public void setDescribingProfile(ZigBeeApplicationProfile describingProfile) {
		this.describingProfile = describingProfile;
	}
	
	public int getClusterId() { return this.id; }
	public void setClusterId(int clusterIdInit) { this.id = clusterIdInit; }
	
	public String getName() { return this.name; }
	public void setName(String clusterName) { this.name = clusterName; }
}
