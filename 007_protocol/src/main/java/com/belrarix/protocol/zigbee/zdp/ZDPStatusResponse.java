package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP response (ZigBee specification): the transaction sequence number and the status, then the
 * fields of the response type. Built as it is, it is a response of nothing but its status, such as
 * Bind_rsp.
 */
public class ZDPStatusResponse extends AbstractZDPMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a ZDP response. */
	public enum FieldId implements IFieldId {
		STATUS
	}

	/** The responses of nothing but a status. */
	static final ZDPMessageTypes[] STATUS_ONLY = { ZDPMessageTypes.End_Device_Bind_rsp, ZDPMessageTypes.Bind_rsp,
			ZDPMessageTypes.Unbind_rsp, ZDPMessageTypes.Mgmt_Leave_rsp, ZDPMessageTypes.Mgmt_Direct_Join_rsp,
			ZDPMessageTypes.Mgmt_Permit_Joining_rsp };

	public ZDPStatusResponse(ZDPMessageTypes messageType, boolean isRequest) {
		this(messageType, isRequest, STATUS_ONLY);
	}

	protected ZDPStatusResponse(ZDPMessageTypes messageType, boolean isRequest, ZDPMessageTypes... layouts) {
		super(messageType, isRequest, layouts);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class);
	}

	/**
	 * @return whether the status is Success
	 */
	protected boolean isSuccess() {
		return getLong(FieldId.STATUS) == ZigbeeStatus.Success.value();
	}
}
