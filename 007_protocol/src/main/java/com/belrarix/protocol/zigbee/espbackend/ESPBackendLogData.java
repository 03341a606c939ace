package com.belrarix.protocol.zigbee.espbackend;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A log report of the modem's ESP backend, laid out as the 002 LogReport reads it: the meter's
 * EUI64 address, a 4 byte timestamp, the endpoint and the cluster, then the Smart Energy ZCL frame
 * that was logged.
 */
public class ESPBackendLogData extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an ESP backend log report. */
	public enum FieldId implements IFieldId {
		METER_ADDRESS, TIMESTAMP, END_POINT, CLUSTER_ID
	}

	public ESPBackendLogData() {
		super("ESP Backend Log Data", ZigBeeModemMessageType.ESPBackendLogData);
		field(FieldId.METER_ADDRESS, "Meter address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.TIMESTAMP, "Timestamp", 4, Format.UNSIGNED);
		field(FieldId.END_POINT, "Endpoint", 1, Format.HEX);
		field(FieldId.CLUSTER_ID, "Cluster", 2, Format.HEX);
		payload((parent, bytes) -> ZigBeeModemMessageFactory.getApsPayloadClass(ProfileIDs.SmartEnergy.value(),
				(int) parent.getLong(FieldId.CLUSTER_ID)));
	}

	@Override
	protected Object[] getDecoderParams() {
		return ZigBeeModemMessageFactory.getApsPayloadParams(ProfileIDs.SmartEnergy.value(), (int) getLong(FieldId.CLUSTER_ID));
	}

	/**
	 * @return the Smart Energy cluster of the logged frame, Unknown for one that ZclClusterId does
	 *         not name
	 */
	public ZclClusterId getClusterID() {
		return ZclClusterId.valueOf((int) getLong(FieldId.CLUSTER_ID));
	}
}
