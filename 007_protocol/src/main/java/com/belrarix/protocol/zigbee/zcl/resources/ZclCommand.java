package com.belrarix.protocol.zigbee.zcl.resources;

import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;

/**
 * The ZCL commands, each with its command id, cluster, direction and manufacturer code. The
 * commands of all clusters (profile wide, cluster None, either direction) have the ids of the
 * ZigBee Cluster Library (as in the 002 ZclCommand); the OTA upgrade commands those of the ZigBee
 * OTA upgrade cluster specification; the tunneling commands those of the Smart Energy
 * specification. The commands of the Belrarix utility clusters have no reference: each cluster has
 * one command, 0x00, a request to the device and a response from it.
 */
public enum ZclCommand {
	Unknown(-1, ZclClusterId.Unknown, Direction.None),
	ReadAttributes(0x00),
	ReadAttributesResponse(0x01),
	WriteAttributes(0x02),
	ConfigureReporting(0x06),
	ConfigureReportingResponse(0x07),
	ReadReportingConfiguration(0x08),
	ReadReportingConfigurationResponse(0x09),
	ReportAttributes(0x0A),
	DefaultResponse(0x0B),
	DiscoverAttributes(0x0C),
	DiscoverAttributesResponse(0x0D),
	QueryNextImageRequest(0x01, ZclClusterId.OtaUpgrade, Direction.client2server),
	QueryNextImageResponse(0x02, ZclClusterId.OtaUpgrade, Direction.server2client),
	ImageBlockRequest(0x03, ZclClusterId.OtaUpgrade, Direction.client2server),
	ImageBlockResponse(0x05, ZclClusterId.OtaUpgrade, Direction.server2client),
	UpgradeEndRequest(0x06, ZclClusterId.OtaUpgrade, Direction.client2server),
	UpgradeEndResponse(0x07, ZclClusterId.OtaUpgrade, Direction.server2client),
	RequestTunnel(0x00, ZclClusterId.SeTunneling, Direction.client2server),
	CloseTunnel(0x01, ZclClusterId.SeTunneling, Direction.client2server),
	TransferData(0x02, ZclClusterId.SeTunneling, Direction.client2server),
	TransferDataError(0x03, ZclClusterId.SeTunneling, Direction.client2server),
	RequestTunnelResponse(0x00, ZclClusterId.SeTunneling, Direction.server2client),
	TransferDataFromServer(0x01, ZclClusterId.SeTunneling, Direction.server2client),
	TransferDataErrorFromServer(0x02, ZclClusterId.SeTunneling, Direction.server2client),
	TunnelClosureNotification(0x06, ZclClusterId.SeTunneling, Direction.server2client),
	TestApplicationRequest(0x00, ZclClusterId.BelrarixDebug, Direction.client2server),
	TestApplicationResponse(0x00, ZclClusterId.BelrarixDebug, Direction.server2client),
	RssiRouteSnapshotReq(0x00, ZclClusterId.BelrarixNetworkDiagnostics, Direction.client2server),
	RssiRouteSnapshotRsp(0x00, ZclClusterId.BelrarixNetworkDiagnostics, Direction.server2client);

	private final int value;
	private final ZclClusterId clusterId;
	private final Direction direction;

	/** A command of all clusters. */
	private ZclCommand(int value) {
		this(value, ZclClusterId.None, Direction.None);
	}

	private ZclCommand(int value, ZclClusterId clusterId, Direction direction) {
		this.value = value;
		this.clusterId = clusterId;
		this.direction = direction;
	}

	public int value() {
		return value;
	}

	/**
	 * @return the cluster of a cluster specific command, None for a command of all clusters
	 */
	public ZclClusterId getClusterId() {
		return clusterId;
	}

	/**
	 * @return the direction the command is sent in, None for either
	 */
	public Direction getDirection() {
		return direction;
	}

	/**
	 * @return None: none of the commands is manufacturer specific
	 */
	public ManufacturerCode getManufacturerCode() {
		return this == Unknown ? ManufacturerCode.Unknown : ManufacturerCode.None;
	}

	/**
	 * @return whether the command is one of all clusters
	 */
	public boolean isProfileWide() {
		return clusterId == ZclClusterId.None;
	}

	/**
	 * @param profileWide whether the frame type is profile wide
	 * @return the command of a frame, or Unknown
	 */
	public static ZclCommand valueOf(int commandId, boolean profileWide, ZclClusterId clusterId, Direction direction,
			ManufacturerCode manufacturerCode) {
		for (ZclCommand command : values()) {
			if (command != Unknown && command.value == commandId && command.isProfileWide() == profileWide
					&& (profileWide || (command.clusterId == clusterId && command.direction == direction
							&& command.getManufacturerCode() == manufacturerCode))) {
				return command;
			}
		}
		return Unknown;
	}
}
