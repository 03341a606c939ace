package com.belrarix.protocol.zigbee.zdp;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.zdp.resources.ClusterListEntry;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP Simple_Desc_rsp (ZigBee specification): the transaction sequence number, the status, the
 * network address of interest, the length of the simple descriptor and, when the status is
 * Success, the descriptor: endpoint, application profile, device id and device version, then the
 * input and the output cluster list ({@link ClusterList}).
 */
public class ZDPSimpleDescriptorResponse extends ZDPNwkAddrOfInterestResponse {
	private static final long serialVersionUID = 1L;

	/** The fields of a simple descriptor response. */
	public enum FieldId implements IFieldId {
		LENGTH, ENDPOINT, APP_PROFILE_ID, APP_DEVICE_ID, APP_DEVICE_VERSION
	}

	/** The bytes of the descriptor before its cluster lists. */
	private static final int FIXED_DESCRIPTOR_LENGTH = 6;

	/**
	 * @param messageType Simple_Desc_rsp
	 */
	public ZDPSimpleDescriptorResponse(ZDPMessageTypes messageType, boolean isRequest) {
		super(messageType, isRequest, ZDPMessageTypes.Simple_Desc_rsp);
		field(FieldId.LENGTH, "Length", 1, Format.UNSIGNED).computed(p -> ((ZDPSimpleDescriptorResponse) p).descriptorLength());
		field(FieldId.ENDPOINT, "Endpoint", 1, Format.HEX).when(p -> ((ZDPSimpleDescriptorResponse) p).isSuccess());
		field(FieldId.APP_PROFILE_ID, "Application profile", 2, Format.ENUM).enumOf(ProfileIDs.class)
				.when(p -> ((ZDPSimpleDescriptorResponse) p).isSuccess());
		field(FieldId.APP_DEVICE_ID, "Application device id", 2, Format.HEX).when(p -> ((ZDPSimpleDescriptorResponse) p).isSuccess());
		field(FieldId.APP_DEVICE_VERSION, "Application device version", 1, Format.UNSIGNED)
				.when(p -> ((ZDPSimpleDescriptorResponse) p).isSuccess());
		payloadList(ClusterList.class);
	}

	private long descriptorLength() throws ProtocolPartException {
		return isSuccess() ? FIXED_DESCRIPTOR_LENGTH + getPayloadLength() : 0;
	}

	/**
	 * @return the application profile, Unknown for one that ProfileIDs does not name
	 */
	public ProfileIDs getAppProfileID() throws ProtocolPartException {
		return ProfileIDs.getByValue((int) getLong(FieldId.APP_PROFILE_ID));
	}

	/**
	 * @return the input clusters, none if the descriptor has no list
	 */
	public List<ClusterListEntry> getInputClusterList() throws ProtocolPartException {
		List<ClusterListEntry> clusters = new ArrayList<ClusterListEntry>();
		if (!getPayloadParts().isEmpty()) {
			for (IProtocolPart part : getPayloadParts().get(0).getSubProtocolParts() == null ? new ArrayList<IProtocolPart>()
					: getPayloadParts().get(0).getSubProtocolParts()) {
				if (!(part instanceof ClusterListEntry)) {
					throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No cluster list in " + getProtocolName());
				}
				clusters.add((ClusterListEntry) part);
			}
		}
		return clusters;
	}

	/**
	 * A cluster list of a simple descriptor: the number of clusters, then the clusters, one
	 * {@link ClusterListEntry} each.
	 */
	public static class ClusterList extends DefaultProtocolPart {
		private static final long serialVersionUID = 1L;

		/** The fields of a cluster list. */
		public enum FieldId implements IFieldId {
			CLUSTER_COUNT
		}

		public ClusterList() {
			super("Cluster List");
			field(FieldId.CLUSTER_COUNT, "Cluster count", 1, Format.UNSIGNED).computed(p -> p.getPayloadParts().size());
			payloadList(ClusterListEntry.class);
		}

		@Override
		protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
			int end = payloadStart + 2 * (int) getLong(FieldId.CLUSTER_COUNT);
			if (end > tailStart) {
				throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for the clusters of " + getProtocolName());
			}
			return end;
		}
	}
}
