package com.belrarix.protocol.zigbee.modem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol.SapPayloadFactory;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.espbackend.ESPBackendLogData;
import com.belrarix.protocol.zigbee.espbackend.ESPBackendMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutConfirm;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataIn;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataOut;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataOutConfirm;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterAuthorizeDeviceRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterAuthorizeDeviceResponse;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryResponse;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryResponse;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterUpdateDeviceMessage;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zdp.ZDPMessageFactory;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * Chooses the part of a ZigBee modem message by its message type byte, and the part of the APS
 * payload a modem message carries by its profile and cluster. It is the payload factory of the
 * SmartAMM telegrams to and from the modem SAPs.
 */
public class ZigBeeModemMessageFactory implements SapPayloadFactory {

	private static final Map<ZigBeeModemMessageType, Class<? extends AbstractZigBeeModemMessage>> messageClasses = new EnumMap<ZigBeeModemMessageType, Class<? extends AbstractZigBeeModemMessage>>(
			ZigBeeModemMessageType.class);

	static {
		add(GenericDataOutMessage.class, ZigBeeModemMessageType.GenericDataOut, ZigBeeModemMessageType.GenericDataOutDirect);
		add(GenericDataOutConfirm.class, ZigBeeModemMessageType.GenericDataOutConfirm);
		add(GenericDataInMessage.class, ZigBeeModemMessageType.GenericDataIn);
		add(ZDPZigBeeModemMessage.class, ZigBeeModemMessageType.ZDOZDPRequest, ZigBeeModemMessageType.ZDOZDPRequestDirect,
				ZigBeeModemMessageType.ZDOZDPResponse, ZigBeeModemMessageType.ZDOZDPDataIn);
		add(TrustCenterAuthorizeDeviceRequest.class, ZigBeeModemMessageType.TrustCenterAuthDeviceRequest);
		add(TrustCenterAuthorizeDeviceResponse.class, ZigBeeModemMessageType.TrustCenterAuthDeviceResponse);
		add(TrustCenterUpdateDeviceMessage.class, ZigBeeModemMessageType.TrustCenterUpdateDevice);
		add(TrustCenterGetEntryRequest.class, ZigBeeModemMessageType.TrustCenterGetEntryRequest);
		add(TrustCenterGetEntryResponse.class, ZigBeeModemMessageType.TrustCenterGetEntryResponse);
		add(TrustCenterGetExtEntryRequest.class, ZigBeeModemMessageType.TrustCenterGetExtEntryRequest);
		add(TrustCenterGetExtEntryResponse.class, ZigBeeModemMessageType.TrustCenterGetExtEntryResponse);
		add(InterPANDataOut.class, ZigBeeModemMessageType.InterPANDataOut, ZigBeeModemMessageType.InterPANDataOutDirect);
		add(InterPANDataOutConfirm.class, ZigBeeModemMessageType.InterPANDataOutConfirm);
		add(InterPANDataIn.class, ZigBeeModemMessageType.InterpanDataIn);
		add(ESPBackendMessage.class, ZigBeeModemMessageType.ESPBackendRequest, ZigBeeModemMessageType.ESPBackendResponse);
		add(ESPBackendLogData.class, ZigBeeModemMessageType.ESPBackendLogData);
		add(DevUtilLite.class, ZigBeeModemMessageType.DevUtilsLiteRequest, ZigBeeModemMessageType.DevUtilsLiteResponse);
	}

	private static void add(Class<? extends AbstractZigBeeModemMessage> messageClass, ZigBeeModemMessageType... types) {
		for (ZigBeeModemMessageType type : types) {
			messageClasses.put(type, messageClass);
		}
	}

	/**
	 * Decodes a modem message, its first byte the message type.
	 * @throws ProtocolPartException if the hex holds no modem message of a known type
	 */
	public static IProtocolPart getZigbeeModemMessage(String hex) throws ProtocolPartException {
		byte[] bytes = Tools.hexStringToByteArray(hex, true);
		Class<? extends IProtocolPart> messageClass = bytes == null ? null : messageClass(bytes);
		if (messageClass == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZigBee modem message of a known type: " + hex);
		}
		IProtocolPart message = ProtocolPartSerializer.unmarshall(Tools.toHexString(bytes), messageClass);
		if (message == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Not a valid " + messageClass.getSimpleName() + ": " + hex);
		}
		return message;
	}

	private static Class<? extends IProtocolPart> messageClass(byte[] payload) {
		return payload == null || payload.length == 0 ? null : messageClasses.get(ZigBeeModemMessageType.typeof(payload[0]));
	}

	@Override
	public Class<? extends IProtocolPart> payloadClass(byte[] payload) {
		return messageClass(payload);
	}

	@Override
	public Class<? extends IProtocolPart> payloadClassNamed(String protocolName) {
		List<Class<? extends AbstractZigBeeModemMessage>> tried = new ArrayList<Class<? extends AbstractZigBeeModemMessage>>();
		for (Class<? extends AbstractZigBeeModemMessage> messageClass : messageClasses.values()) {
			if (!tried.contains(messageClass)) {
				tried.add(messageClass);
				try {
					if (messageClass.getConstructor().newInstance().getProtocolName().equalsIgnoreCase(protocolName)) {
						return messageClass;
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create " + messageClass.getSimpleName(), e);
				}
			}
		}
		return null;
	}

	/**
	 * The one place that chooses the part of the APS payload of a generic data or InterPAN message:
	 * a ZDP message on the ZDO profile, a ZCL frame on the Smart Energy and Home Automation profiles
	 * and on the clusters of the Belrarix utility profile that carry ZCL frames.
	 * @return the class, or null to keep the bytes raw
	 */
	public static Class<? extends IProtocolPart> getApsPayloadClass(int profileId, int clusterId) {
		if (profileId == ProfileIDs.ZDOZDP.value()) {
			return ZDPMessageFactory.getZDPMessageClass(ZDPMessageTypes.typeof(clusterId));
		}
		return zclClusterId(profileId, clusterId) != null ? ZclFrame.class : null;
	}

	/**
	 * @return what the part of the APS payload is built with
	 */
	public static Object[] getApsPayloadParams(int profileId, int clusterId) {
		if (profileId == ProfileIDs.ZDOZDP.value()) {
			return new Object[] { ZDPMessageTypes.typeof(clusterId), (clusterId & 0x8000) == 0 };
		}
		ZclClusterId zclClusterId = zclClusterId(profileId, clusterId);
		return zclClusterId != null ? new Object[] { zclClusterId } : new Object[0];
	}

	/**
	 * @return the cluster of a ZCL frame on the profile and cluster, or null if they carry none
	 */
	private static ZclClusterId zclClusterId(int profileId, int clusterId) {
		if (profileId == ProfileIDs.SmartEnergy.value() || profileId == ProfileIDs.HomeAutomation.value()) {
			return ZclClusterId.valueOf(clusterId);
		}
		if (profileId == ProfileIDs.BelrarixUtility.value()) {
			ZclClusterId zclClusterId = ZclClusterId.valueOf(BelrarixUtilityClusterId.valueOf(clusterId));
			return zclClusterId != ZclClusterId.Unknown ? zclClusterId : null;
		}
		return null;
	}
}
