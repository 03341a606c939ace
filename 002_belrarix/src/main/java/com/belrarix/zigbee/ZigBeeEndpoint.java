/*
 * Holds an endpoint id with its clusters and profile; setClusters stores the given list itself, so
 * later changes to that list show through getClusters.
 */
package com.belrarix.zigbee;

import java.util.List;

public class ZigBeeEndpoint
{
	private int id;
	private List<ZigBeeCluster> clusters;
	private ZigBeeApplicationProfile profile;
	
	public int getId()
	{
		return this.id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public List<ZigBeeCluster> getClusters()
	{
		return this.clusters;
	}
	
	public void setClusters(List<ZigBeeCluster> clusters)
	{
		this.clusters = clusters;
	}
	
	public ZigBeeApplicationProfile getProfile()
	{
		return this.profile;
	}
	
	public void setProfile(ZigBeeApplicationProfile profile)
	{
		this.profile = profile;
	}
}
