/*
 * Drives a GatewayProxy over GatewayHostStub and answers the trust center's get-entry requests by
 * hand. It checks that registering a device, or receiving the gateway's Id telegram, maps EUIs to
 * network addresses. It checks that frames and modem messages a device proxy transmits reach the
 * gateway as telegram payloads, and that a modem data message from a device reaches that device's
 * proxy. The second test registers a device through its address-mapping future.
 */
package com.belrarix.amm.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.asdu.ASDUOutHeader;
import com.belrarix.zigbee.device.ZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.msg.GenericDataInMessage;
import com.belrarix.zigbee.modem.msg.GenericDataOutMessage;
import com.belrarix.zigbee.trustcenter.DeviceAddressMappingFuture;
import com.belrarix.zigbee.trustcenter.TrustCenterProxy;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryRequest;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryResponse;
import com.belrarix.zigbee.zcl.ZclCommand;
import com.belrarix.zigbee.zcl.ZclFrame;

public class GatewayProxyTest {

	private static final EUI64Address DEVICE = GatewayHostStub.DEVICE;
	private static final EUI64Address OTHER = EUI64Address.unmarshall("0015BC000D0000EE", true);

	@Test
	public void devicesTalkToTheGatewayThroughTheTransceptor() throws Exception {
		GatewayHostStub host = new GatewayHostStub();
		GatewayProxy gateway = new GatewayProxy(host, GatewayHostStub.GATEWAY);
		TrustCenterProxy trustCenter = gateway.getModem().getTrustCenter();
		trustCenter.setRequestTimeout(200);
		final BlockingQueue<GenericDataInMessage> received = new LinkedBlockingQueue<GenericDataInMessage>();
		// Overriding receive collects what the gateway routes to this device.
		ZigBeeDeviceProxy device = new ZigBeeDeviceProxy(DEVICE) {
			@Override
			public void receive(GenericDataInMessage message) {
				received.add(message);
			}
		};

		// registering a device known by its EUI alone asks the trust center for its NWK address
		assertTrue(gateway.registerDevice(device));
		answerGetEntry(host, DEVICE, "3412");
		assertEquals(ZigBeeNetworkAddress.unmarshall("3412"), device.getNetworkAddress());

		// the gateway's Id telegram refreshes the mappings of the associated devices
		trustCenter.addAssociatedMacAddress(OTHER);
		host.send(new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Id));
		answerGetEntry(host, OTHER, "7856");
		assertEquals(ZigBeeNetworkAddress.unmarshall("7856"), trustCenter.getNetAddressForMac(OTHER));
		// The mapping holds in both directions.
		assertEquals(OTHER, trustCenter.getMacForNetworkAddress(ZigBeeNetworkAddress.unmarshall("7856")));

		// a ZCL frame and a modem message sent to the device go to the gateway
		ZclFrame zcl = new ZclFrame();
		zcl.getHeader().setCommand(ZclCommand.READ_ATTRIBUTES);
		zcl.setData(new byte[] { 0x00, 0x00 });
		assertTrue(device.transmit(zcl));
		SmartAMMTransport transport = host.next();
		assertEquals(GatewayHostStub.GATEWAY.toString(false), transport.getRemoteHostId());
		// The telegram payload is the frame's marshalled bytes, unchanged.
		assertArrayEquals(ByteSerializer.marshall(zcl), transport.getTelegram().payload());

		ASDUOutHeader header = new ASDUOutHeader(AddressMode.EUI, 0x0104, 1, 0x0702, 1, 0, null, null, DEVICE);
		GenericDataOutMessage dataOut = new GenericDataOutMessage(new ASDUOutFrame(header, zcl), false);
		assertTrue(device.transmit(dataOut));
		transport = host.next();
		assertEquals(GatewayHostStub.GATEWAY.toString(false), transport.getRemoteHostId());
		assertArrayEquals(ByteSerializer.marshall(dataOut), transport.getTelegram().payload());

		// data from the device reaches its proxy
		host.send(0, GatewayHostStub.genericDataIn(DEVICE, 0x0104, 0x0702, new byte[] { 1, 2, 3 }));
		GenericDataInMessage in = received.poll(5, TimeUnit.SECONDS);
		assertEquals(DEVICE, in.getFrame().getHeader().getSourceEuiAddress());
		assertEquals(0x0702, in.getFrame().getHeader().getClusterId());
		// The payload buffer holds just the three data bytes once the header has been read.
		assertEquals(3, in.getFrame().getPayload().remaining());
	}

	/** A device proxy made with the gateway is registered once its address mapping completes. */
	@Test
	public void aDeviceIsRegisteredWhenItsAddressMappingCompletes() throws Exception {
		GatewayHostStub host = new GatewayHostStub();
		GatewayProxy gateway = new GatewayProxy(host, GatewayHostStub.GATEWAY);
		final BlockingQueue<GenericDataInMessage> received = new LinkedBlockingQueue<GenericDataInMessage>();
		// This constructor takes the gateway, so the proxy is not registered by hand here.
		ZigBeeDeviceProxy device = new ZigBeeDeviceProxy(OTHER, gateway) {
			@Override
			public void receive(GenericDataInMessage message) {
				received.add(message);
			}
		};
		DeviceAddressMappingFuture mapping = new DeviceAddressMappingFuture(OTHER);
		device.setNetworkAddress(mapping);
		// Completing the future after it was set gives the device its address and registers it
		// with the gateway, as the data delivery below shows.
		mapping.setNwkAddress(ZigBeeNetworkAddress.unmarshall("7856"));
		assertEquals(ZigBeeNetworkAddress.unmarshall("7856"), device.getNetworkAddress());

		host.send(0, GatewayHostStub.genericDataIn(OTHER, 0x0104, 0x0702, new byte[] { 1 }));
		// poll gives null after 5 s, and the call on that null then fails the test.
		assertEquals(OTHER, received.poll(5, TimeUnit.SECONDS).getFrame().getHeader().getSourceEuiAddress());
	}

	/** Expects the trust center's get-entry request for the device and answers it. */
	private static void answerGetEntry(GatewayHostStub host, EUI64Address device, String nwk) throws Exception {
		// Waits up to 5 s for the next transmitted telegram and reads it from offset 0 as a
		// get-entry request, checking that it asks for this device.
		SmartAMMTelegram request = host.next().getTelegram();
		TrustCenterGetEntryRequest getEntry = ByteSerializer.unmarshall(request.payload(), 0, TrustCenterGetEntryRequest.class);
		assertEquals(device, getEntry.getMacAddress());
		TrustCenterGetEntryResponse response = new TrustCenterGetEntryResponse();
		response.getEntries().put(device, ZigBeeNetworkAddress.unmarshall(nwk));
		// The response maps the device to the given address and goes to the proxy as a modem
		// message.
		host.send(response);
	}
}
