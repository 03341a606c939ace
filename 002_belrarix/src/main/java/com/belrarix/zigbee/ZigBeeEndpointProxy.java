/*
 * Holds an endpoint id and a profile id as private fields.
 */
package com.belrarix.zigbee;

public class ZigBeeEndpointProxy
{
	private int id;
	private int profileId;
	
	
	public ZigBeeEndpointProxy()
	{
	}

}
