package com.belrarix.protocol.zigbee.zdp.resources;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;

/**
 * One cluster id of the input or output cluster list of a ZDP simple descriptor (ZigBee
 * specification).
 */
public class ClusterListEntry extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a cluster list entry. */
	public enum FieldId implements IFieldId {
		CLUSTER_ID
	}

	public ClusterListEntry() {
		super("Cluster");
		field(FieldId.CLUSTER_ID, "Cluster id", 2, Format.HEX);
	}

	/**
	 * @return the ZCL cluster, Unknown for one that ZclClusterId does not name
	 */
	public ZclClusterId getZclClusterId() {
		return ZclClusterId.valueOf((int) getLong(FieldId.CLUSTER_ID));
	}
}
