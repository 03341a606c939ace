/*
 * Drives a DeviceBootloader as the device would. setUp loads a 111-byte file into a
 * BootloadingManager and starts the bootload. Each test then injects bootload messages as generic
 * data arriving at the GatewayHostStub, and reads the bootloader's answers from the host's
 * outgoing telegrams. Statuses reach the tests through the progress queue, which the manager's
 * subscriber fills on each update.
 */
package com.belrarix.amm.bootload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.bootload.msg.AbstractBootloadMessage;
import com.belrarix.amm.bootload.msg.BootloadData;
import com.belrarix.amm.bootload.msg.BootloadInit;
import com.belrarix.amm.bootload.msg.BootloadRequestData;
import com.belrarix.amm.bootload.msg.BootloadStatus;
import com.belrarix.amm.bootload.msg.BootloadStatusInfo;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.gateway.GatewayHostStub;
import com.belrarix.amm.gateway.GatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.device.ZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.msg.GenericDataOutMessage;

public class DeviceBootloaderTest {

	private static final EUI64Address DEVICE = GatewayHostStub.DEVICE;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final GatewayHostStub host = new GatewayHostStub();
	private final BlockingQueue<BootloadingStatus> progress = new LinkedBlockingQueue<BootloadingStatus>();
	private DeviceBootloader bootloader;
	/** Version 01.02.03, then length 100 (most significant byte first), magic, CRC and the image. */
	private final byte[] file = ByteBuffer.allocate(111).put(new byte[] { 1, 2, 3 }).putInt(100).putInt(0xB0071234).array();

	@Before
	public void setUp() throws Exception {
		// Bytes 0 to 10 hold the header put above, and filling 11 to 110 gives the 100 image bytes
		// the length announces. They are all distinct, since 7 is odd and the indexes differ by
		// less than 256.
		for (int i = 11; i < file.length; i++) {
			file[i] = (byte) (i * 7);
		}
		BootloadingManager manager = new BootloadingManager();
		assertEquals(BootloadingManager.FileStatus.Ok, manager.setFile(write(file)));
		assertEquals("01.02.03", manager.getVersion());
		// One byte short leaves 99 image bytes against the announced 100, which a fresh manager
		// rejects as SizeError.
		assertEquals(BootloadingManager.FileStatus.SizeError, new BootloadingManager().setFile(write(Arrays.copyOf(file, 110))));
		manager.addProgressSubscriber(new DeviceBootloader.IProgressSubscriber() {
			@Override
			public void updateProgress(DeviceBootloader db) {
				progress.add(db.status());
			}
		});

		ZigBeeDeviceProxy device = new ZigBeeDeviceProxy(DEVICE, ZigBeeNetworkAddress.unmarshall("3412"));
		new GatewayProxy(host, GatewayHostStub.GATEWAY).registerDevice(device);
		bootloader = new DeviceBootloader(manager, device, false, false, 0, false, false);
		bootloader.startBootload(false);
		// Taking BootloadInit off the host here makes the first sentToDevice of each test a data
		// chunk.
		assertTrue(sentToDevice() instanceof BootloadInit);
		assertEquals(BootloadingStatus.InitSent, bootloader.status());
	}

	@Test
	public void theImageGoesToTheDeviceInTheChunksItAsksFor() throws Exception {
		// Offsets count from byte 3, past the version, so the bootloader sends 108 bytes in all:
		// the 8 header bytes, then the image. Sending 64 of them gives 64 * 100 / 108, about 59.26
		// percent.
		deviceSends(request(0, 64));
		assertChunk(0, 64);
		assertEquals(BootloadingStatus.Downloading, progress.poll(5, TimeUnit.SECONDS));
		assertEquals(64 * 100.0 / 108, bootloader.getProgressPercent(), 0.001);

		// the last chunk ends with the image
		deviceSends(request(64, 64));
		// The request asks for 64 more, but only 108 - 64 = 44 remain, so the chunk is cut to 44
		// and progress reaches 100.
		assertChunk(64, 44);
		assertEquals(100.0, bootloader.getProgressPercent(), 0.001);

		deviceSends(new BootloadStatus(BootloadStatusInfo.Success));
		assertEquals(BootloadingStatus.Success, lastProgress());
		assertTrue(bootloader.isFinished());
	}

	@Test
	public void aFailureStatusFromTheDeviceEndsTheBootload() throws Exception {
		// A CRCError becomes the bootloader's status, yet isFinished stays false.
		deviceSends(new BootloadStatus(BootloadStatusInfo.CRCError));
		assertEquals(BootloadingStatus.CRCError, lastProgress());
		assertFalse(bootloader.isFinished());
	}

	@Test
	public void onlyTransportsFromTheGatewaysBootloadSapAreTakenIn() {
		// Both calls carry the bootload SAP as source, so only the sender differs: the gateway's
		// address string is taken in, another one is not.
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.sourceSAP(AbstractBootloadMessage.getBootloadSapId().intValue());
		assertTrue(bootloader.message(new SmartAMMTransport(GatewayHostStub.GATEWAY.toString(false), telegram)));
		assertFalse(bootloader.message(new SmartAMMTransport("EE00000D00BC1500", telegram)));
	}

	private File write(byte[] bytes) throws Exception {
		return Files.write(folder.newFile().toPath(), bytes).toFile();
	}

	private static BootloadRequestData request(long offset, int length) {
		BootloadRequestData request = new BootloadRequestData();
		request.setOffset(offset);
		request.setLength(length);
		return request;
	}

	private void deviceSends(AbstractBootloadMessage message) {
		host.send(0, GatewayHostStub.genericDataIn(DEVICE, 0xC0C9, 1, ByteSerializer.marshall(message)));
	}

	/** The next bootload message the gateway is to pass on to the device. */
	private AbstractBootloadMessage sentToDevice() throws Exception {
		// The telegram's payload is a GenericDataOutMessage. Its frame must be addressed to the
		// device's EUI64 with profile 0xC0C9, the one deviceSends uses, and the bootload message
		// is then read from the frame payload at its position.
		byte[] payload = host.next().getTelegram().payload();
		ASDUOutFrame frame = ByteSerializer.unmarshall(payload, 0, GenericDataOutMessage.class).getFrame();
		assertEquals(DEVICE, frame.getHeader().getDestinationEuiAddress());
		assertEquals(0xC0C9, frame.getHeader().getProfileId());
		return AbstractBootloadMessage.getFrombuffer(frame.getPayload().array(), frame.getPayload().position());
	}

	/** A chunk of what the manager holds: the 8-byte header and the image. */
	private void assertChunk(int offset, int length) throws Exception {
		BootloadData data = (BootloadData) sentToDevice();
		assertEquals(offset, data.getOffset());
		assertArrayEquals(Arrays.copyOfRange(file, 3 + offset, 3 + offset + length), data.getData());
	}

	private BootloadingStatus lastProgress() throws InterruptedException {
		BootloadingStatus status;
		// Downloading updates may still be queued ahead of the final status, so they are skipped.
		// A poll that waits 5 seconds in vain returns null, which ends the loop and fails the
		// caller's assertion.
		do {
			status = progress.poll(5, TimeUnit.SECONDS);
		} while (status == BootloadingStatus.Downloading);
		return status;
	}
}
