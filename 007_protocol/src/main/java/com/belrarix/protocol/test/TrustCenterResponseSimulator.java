package com.belrarix.protocol.test;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterAuthorizeDeviceRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterAuthorizeDeviceResponse;
import com.belrarix.zigbee.trustcenter.AuthorizeDeviceStatus;

/**
 * Plays the trust center: it answers an authorize device request with an authorize device
 * response for the device asked for, with the device's network address: authorized, or
 * unauthorized for a request without installation code, which revokes it; for a failure response
 * an installation code error.
 */
public class TrustCenterResponseSimulator extends AbstractResponseSimulator {

	public TrustCenterResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) {
		if (!(request instanceof TrustCenterAuthorizeDeviceRequest)) {
			return null;
		}
		TrustCenterAuthorizeDeviceRequest authorize = (TrustCenterAuthorizeDeviceRequest) request;
		byte[] device = authorize.getBytes(TrustCenterAuthorizeDeviceRequest.FieldId.DEVICE_ADDRESS);
		boolean revoke = authorize.getBytes(TrustCenterAuthorizeDeviceRequest.FieldId.INSTALLATION_CODE).length == 0;
		TrustCenterAuthorizeDeviceResponse response = new TrustCenterAuthorizeDeviceResponse();
		response.setEnum(TrustCenterAuthorizeDeviceResponse.FieldId.STATUS, !success ? AuthorizeDeviceStatus.InstallationCodeError
				: revoke ? AuthorizeDeviceStatus.SuccessDeviceUnauthorized : AuthorizeDeviceStatus.SuccessDeviceAuthorized);
		response.setBytes(TrustCenterAuthorizeDeviceResponse.FieldId.DEVICE_ADDRESS, device);
		response.setBytes(TrustCenterAuthorizeDeviceResponse.FieldId.NWK_ADDRESS, networkAddressOf(device));
		return response;
	}
}
