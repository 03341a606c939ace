/*
 * Maps a ZCL command to the class that holds its data, and decodes hex into that class.
 * getZclDataClass is also the payload chooser of ZclFrame. getZclData strips and checks the hex,
 * unmarshalls it, then stamps the given header onto the result.
 */
package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotReq;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotRsp;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.ImageBlockRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.ImageBlockResponse;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.QueryNextImageRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.QueryNextImageResponse;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.UpgradeEndRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.UpgradeEndResponse;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.tunneling.CloseTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnelResponse;
import com.belrarix.protocol.zigbee.zcl.tunneling.TransferData;
import com.belrarix.protocol.zigbee.zcl.tunneling.TransferDataError;
import com.belrarix.protocol.zigbee.zcl.tunneling.TunnelClosureNotification;

/**
 * Chooses the part of the payload of a ZCL frame by the frame's command.
 */
public class ZclDataFactory {

	/**
	 * Only static methods; no instances.
	 */
	private ZclDataFactory() {
	}

	/**
	 * @return the class of the command's data, or null to keep the bytes raw
	 */
	static Class<? extends IProtocolPart> getZclDataClass(ZclCommand command) {
		// A null command throws NullPointerException here, since a switch on an enum dereferences
		// it; getZclData checks for null before calling.
		switch (command) {
		case DefaultResponse:
			return DefaultResponse.class;
		case DiscoverAttributes:
			return DiscoverAttributes.class;
		case DiscoverAttributesResponse:
			return DiscoverAttributesResponse.class;
		case QueryNextImageRequest:
			return QueryNextImageRequest.class;
		case QueryNextImageResponse:
			return QueryNextImageResponse.class;
		case ImageBlockRequest:
			return ImageBlockRequest.class;
		case ImageBlockResponse:
			return ImageBlockResponse.class;
		case UpgradeEndRequest:
			return UpgradeEndRequest.class;
		case UpgradeEndResponse:
			return UpgradeEndResponse.class;
		case RequestTunnel:
			return RequestTunnel.class;
		case RequestTunnelResponse:
			return RequestTunnelResponse.class;
		case CloseTunnel:
			return CloseTunnel.class;
		case TransferData:
		// Both directions share one class; the header set after decoding records which of the two
		// commands the data is.
		case TransferDataFromServer:
			return TransferData.class;
		case TransferDataError:
		case TransferDataErrorFromServer:
			return TransferDataError.class;
		case TunnelClosureNotification:
			return TunnelClosureNotification.class;
		case TestApplicationRequest:
		case TestApplicationResponse:
			return TestApplicationFrame.class;
		case RssiRouteSnapshotReq:
			return RssiRouteSnapshotReq.class;
		case RssiRouteSnapshotRsp:
			return RssiRouteSnapshotRsp.class;
		default:
			// Commands not listed above fall back to the records wrapper only when it knows a
			// record class for them.
			return ZclRecordsWrapper.recordClass(command) != null ? ZclRecordsWrapper.class : null;
		}
	}

	/**
	 * Decodes the data of a command from hex.
	 * @return the data, or null if the command has no data part or the hex holds none
	 */
	public static IZclData getZclData(String hex, ZclCommand command, ZclClusterId clusterId, Direction direction,
			ManufacturerCode manufacturerCode) {
		Class<? extends IProtocolPart> dataClass = command == null ? null : getZclDataClass(command);
		// A class that is not IZclData is turned away here, so the cast on return cannot fail.
		if (dataClass == null || !IZclData.class.isAssignableFrom(dataClass) || hex == null) {
			return null;
		}
		// Whitespace is removed so that spaced hex such as "0B 00" reads as two bytes; invalid hex
		// gives null, and then no data.
		byte[] bytes = Tools.hexStringToByteArray(hex.replaceAll("\\s", ""));
		// The decoder parameters come in the same order as ZclFrame.getDecoderParams gives them:
		// command, cluster, direction, manufacturer code.
		IProtocolPart data = bytes == null ? null
				: ProtocolPartSerializer.unmarshall(Tools.toHexString(bytes), dataClass, command, clusterId, direction, manufacturerCode);
		// The caller's cluster, direction and manufacturer code replace those the constructor took
		// from the command.
		if (data instanceof AbstractZclData) {
			((AbstractZclData) data).setHeader(command, clusterId, direction, manufacturerCode);
		}
		// Null when the hex was invalid or unmarshalling gave nothing.
		return (IZclData) data;
	}
}
