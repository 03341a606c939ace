/*
 * Checks that TrustCenterProxy.authorizeDevice sends an authorize request for the device through a
 * stub gateway host, and calls the listener only when a response for that device comes back.
 * host.next() gives the telegram sent, and host.send feeds responses in as if they came from the
 * trust center.
 */
package com.belrarix.zigbee.trustcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.gateway.GatewayHostStub;
import com.belrarix.amm.gateway.GatewayProxy;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterAuthorizeDeviceRequest;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterAuthorizeDeviceResponse;

public class TrustCenterProxyTest {

	private static final EUI64Address DEVICE = GatewayHostStub.DEVICE;

	@Test
	public void authorizingADeviceCallsBackWhenTheTrustCenterAnswers() throws Exception {
		GatewayHostStub host = new GatewayHostStub();
		TrustCenterProxy trustCenter = new GatewayProxy(host, GatewayHostStub.GATEWAY).getModem().getTrustCenter();
		// Listener calls land in a queue so the test thread can wait for them with a timeout.
		final BlockingQueue<AuthorizeDeviceFuture> answers = new LinkedBlockingQueue<AuthorizeDeviceFuture>();
		AuthorizeDeviceFuture future = trustCenter.authorizeDevice(DEVICE, new IAuthorizationListener() {
			@Override
			public void onAuthorizationResponse(AuthorizeDeviceFuture f) {
				answers.add(f);
			}

			@Override
			public void onDeviceUpdatedMessage(AuthorizeDeviceFuture f) {
			}
		});
		assertTrue(future.isRequestSent());

		// The first outgoing telegram's payload, unmarshalled from offset 0, must be a request
		// about DEVICE.
		TrustCenterAuthorizeDeviceRequest request = ByteSerializer.unmarshall(host.next().getTelegram().payload(), 0,
				TrustCenterAuthorizeDeviceRequest.class);
		assertEquals(DEVICE, request.getDeviceAddress());

		// an answer about another device is not this device's
		host.send(response(EUI64Address.unmarshall("0015BC000D0000EE", true), AuthorizeDeviceStatus.SuccessDeviceAuthorized));
		host.send(response(DEVICE, AuthorizeDeviceStatus.SuccessDeviceAuthorized));
		// poll waits up to 5 seconds for the same future; the isEmpty check below shows the
		// response about the other device brought no callback.
		assertSame(future, answers.poll(5, TimeUnit.SECONDS));
		assertTrue(future.isAuthorized());
		assertTrue(future.hasJoined());
		assertTrue(answers.isEmpty());
	}

	/**
	 * Only the device and status vary; every response carries the same network address.
	 */
	private static TrustCenterAuthorizeDeviceResponse response(EUI64Address device, AuthorizeDeviceStatus status) {
		TrustCenterAuthorizeDeviceResponse response = new TrustCenterAuthorizeDeviceResponse();
		response.setDeviceAddress(device);
		response.setNetworkAddress(ZigBeeNetworkAddress.unmarshall("3412"));
		response.setStatus(status);
		return response;
	}
}
