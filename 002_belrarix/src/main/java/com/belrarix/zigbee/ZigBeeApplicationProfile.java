/*
 * Describes an application profile: an id, a name, its clusters and its device records, with
 * lookup maps keyed by cluster id and by device address. The maps are left out of XStream output
 * and built lazily from the lists on first lookup, so they are rebuilt after loading. The setters
 * copy the list and clear the matching map so that the next lookup rebuilds it.
 */
package com.belrarix.zigbee;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public class ZigBeeApplicationProfile
{
	@XmlAttribute
	@XStreamAsAttribute
	private int id;
	
	@XStreamAsAttribute
	private String name;
	
	private ArrayList<ZigBeeCluster> clusters;
	
	private ArrayList<ZigBeeDeviceInfo> devices;

	@XStreamOmitField
	private HashMap<Integer,ZigBeeCluster> clustersMap;
	
	@XStreamOmitField
	private HashMap<EUI64Address,ZigBeeDeviceInfo> devicesMap;
	
	public ZigBeeApplicationProfile()
	{
		this.clusters = new ArrayList<ZigBeeCluster>();
		this.devices = new ArrayList<ZigBeeDeviceInfo>();
	}
	
	public int getId() { return this.id; }
	public void setId(int id) { this.id = id; }
	
	public String getName() { return this.name; }
	public void setName(String name) { this.name = name; }
	
	public List<ZigBeeCluster> getClusters() { return this.clusters; }
	
	/**
	 * Iterates the argument rather than the copy, which holds the same elements, so each cluster
	 * points back at this profile.
	 */
	public synchronized void setClusters(List<ZigBeeCluster> clusters)
	{
		this.clusters = new ArrayList<ZigBeeCluster>(clusters);
		
		Iterator<ZigBeeCluster> iterator = clusters.iterator();
		
		while(iterator.hasNext())
			iterator.next().setDescribingProfile(this);
		
		this.clustersMap = null;
	}
	
	public synchronized void ensureClusterMap()
	{
		if (this.clustersMap == null) {
			this.clustersMap = new HashMap<Integer, ZigBeeCluster>();
			
			if (this.clusters != null) {
				Iterator<ZigBeeCluster>iterator = this.clusters.iterator();
				ZigBeeCluster cluster;
				
				while(iterator.hasNext()) {
					cluster = iterator.next();
					
					// When two clusters share an id, the later one in the list wins the map entry.
					this.clustersMap.put(cluster.getClusterId(), cluster);
				}
			}
		}
	}
	
	public synchronized ZigBeeCluster getCluster(final int clusterId)
	{
		this.ensureClusterMap();
		
		return this.clustersMap.get(clusterId);
	}

	/**
	 * A null cluster gives false. Otherwise the cluster goes into both the list and the built map;
	 * unlike setClusters, this does not set the cluster's describing profile.
	 */
	protected synchronized boolean addCluster(ZigBeeCluster cluster)
	{
		this.ensureClusterMap();
		
		boolean result = cluster != null;
		if (result) {
			result = this.clusters.add(cluster);
			
			if (result)
				this.clustersMap.put(cluster.getClusterId(), cluster);
		}
		
		return result;
	}

	/**
	 * Returns the live list; items added to it after devicesMap is built are not found by
	 * getDevice until setDevices clears the map.
	 */
	public List<ZigBeeDeviceInfo> getDevices() { return this.devices; }
	
	public synchronized ZigBeeDeviceInfo getDevice(final EUI64Address deviceAddress)
	{
		if (this.devicesMap == null) {
			this.devicesMap = new HashMap<EUI64Address, ZigBeeDeviceInfo>();
			
			if (this.devices != null) {
				Iterator<ZigBeeDeviceInfo> iterator = this.devices.iterator();
				ZigBeeDeviceInfo deviceInfo;
				
				while(iterator.hasNext()) {
					deviceInfo = iterator.next();
					
					this.devicesMap.put(deviceInfo.getAddress(), deviceInfo);
				}
			}
		}
		
		return this.devicesMap.get(deviceAddress);
	}
	
	public synchronized void setDevices(List<ZigBeeDeviceInfo> devices)
	{
		this.devices = new ArrayList<ZigBeeDeviceInfo>(devices);
		
		this.devicesMap = null;
	}
}
