package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * A Discover Attributes Response (ZigBee Cluster Library): whether the discovery is complete, then
 * one {@link DiscoverAttributeResponseRecord} per attribute.
 */
public class DiscoverAttributesResponse extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the response. */
	public enum FieldId implements IFieldId {
		DISCOVERY_COMPLETE
	}

	public DiscoverAttributesResponse() {
		super("Discover Attributes Response", ZclCommand.DiscoverAttributesResponse);
		field(FieldId.DISCOVERY_COMPLETE, "Discovery complete", 1, Format.BOOLEAN);
		payloadList(DiscoverAttributeResponseRecord.class);
	}

	/**
	 * @return whether the device has no attributes after those listed
	 */
	public boolean getDiscoveryComplete() {
		return getLong(FieldId.DISCOVERY_COMPLETE) != 0;
	}
}
