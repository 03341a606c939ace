/*
 * Walks an OTA upgrade as the server side serves it. An OTA file built in memory is parsed into
 * its header fields. A Query Next Image request is matched by a filter and answered with the
 * file's identity and size. An Image Block request is answered with a slice of the file, and a
 * failed Upgrade End is answered with a Default Response. ZclTestSupport supplies the received
 * telegrams and wraps each reply for the device. A second test shows that a wrong identifier, a
 * wrong total size or a truncated file makes parsing return null.
 */
package com.belrarix.protocol.zigbee.zcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.ImageBlockRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.ImageBlockResponse;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.OtaFile;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.QueryNextImageRequest;
import com.belrarix.protocol.zigbee.zcl.otaupgrade.QueryNextImageResponse;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.belrarix.zigbee.asdu.ProfileIDs;

public class OtaUpgradeTest {

	/**
	 * Manufacturer, image type and version bytes shared by the file header and every OTA command
	 * here; version 04030201 is read as 0x01020304, that is 1.2.3.4.
	 */
	private static final String IMAGE = "1201" + "5400" + "04030201";
	private static final int OTA_CLUSTER = 0x0019;

	/** An OTA file of manufacturer 0x0112, image type 0x0054, version 1.2.3.4: the header, then one upgrade image of 100 bytes. */
	private static byte[] otaFile(String identifier, int totalSize) {
		// The header fields add up to 56 bytes. With the 6-byte element prefix and 100 image bytes
		// the file is 162 bytes, which is why 162 is the matching total size.
		String header = identifier + "0001" + "3800" + "0000" + IMAGE + "0200" + Tools.toHexString(Arrays.copyOf("test image".getBytes(), 32))
				+ Tools.toHexString(totalSize, 4, false);
		// Image bytes run from 0 to 99, so a served slice can be checked against its offset.
		byte[] image = new byte[100];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) i;
		}
		// 64000000 is the element length 100 in little-endian order.
		return Tools.hexStringToByteArray(header + "0000" + "64000000" + Tools.toHexString(image));
	}

	@Test
	public void anImageBlockIsServedFromTheOtaFile() throws Exception {
		// the file, as ZigbeeOtaUpgradeServerStep loads it
		byte[] otaData = otaFile("1EF1EE0B", 162);
		// The whole 162-byte file parses into a header and exactly one upgrade image part.
		OtaFile file = ByteSerializer.unmarshall(otaData, 0, OtaFile.class);
		assertEquals(162, otaData.length);
		assertEquals(0x0112, file.getManufacturerCodeInt().intValue());
		assertEquals(0x0054, file.getImageTypeInt().intValue());
		assertEquals("0x0054", file.getImageTypeText());
		assertEquals("1.2.3.4", file.getFileVersion());
		assertEquals(162, file.getTotalImageSize());
		assertEquals(1, file.getPayloadParts().size());
		// Clearing the image data keeps the header, so the version can still be read afterwards.
		file.clearUpgradeImageData();
		assertEquals(0x01020304, file.getFileVersionInt());

		// the device asks for the next image, running version 1.2.3.3
		SmartAMMTelegramProtocol query = ZclTestSupport.received(ProfileIDs.SmartEnergy.value(), OTA_CLUSTER,
				"01" + "21" + "01" + "00" + "1201" + "5400" + "03030201");
		ProtocolPartFilter filter = new ProtocolPartFilter("Query Next Image Filter");
		filter.addProtocolPartClassToFilter(QueryNextImageRequest.class);
		assertTrue(filter.runFilter(query));
		QueryNextImageRequest request = filter.getProtocolPart(QueryNextImageRequest.class);
		assertEquals(file.getManufacturerCodeInt(), request.getOTAManufacturerCodeInt());
		assertEquals("1.2.3.3", request.getCurrentFileVersion());
		QueryNextImageResponse next = new QueryNextImageResponse();
		next.setStatus(ZclStatus.Success);
		next.setOTAManufacturerCode(file.getManufacturerCode());
		next.setImageType(file.getImageTypeInt());
		next.setFileVersionInt(file.getFileVersionInt());
		next.setImageSize(file.getTotalImageSize());
		// The reply reuses the request's transaction number 0x21, which reappears as the second
		// byte of the reply frame.
		SmartAMMTelegramProtocol answer = ZclTestSupport.answer(filter.getProtocolPart(GenericDataInMessage.class), next,
				filter.getProtocolPart(ZclFrame.class).getTransactionSeqNo());
		// The reply ends with the total image size 162, written as A2000000.
		assertEquals("19" + "21" + "02" + "00" + IMAGE + "A2000000", answer.getSinglePayload().getSinglePayload().getToHexString());
		assertEquals(OTA_CLUSTER, ((GenericDataOutMessage) answer.getSinglePayload()).getClusterId());

		// the device asks for 64 bytes from offset 40; the step sends 56 of them
		filter = new ProtocolPartFilter("Image Block Filter");
		filter.addProtocolPartClassToFilter(ImageBlockRequest.class);
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, ZclTestSupport.DEVICE.toByteArray(false));
		// Offset 28000000 is 40, and max data size 40 is 64.
		assertTrue(filter.runFilter(ZclTestSupport.received(ProfileIDs.SmartEnergy.value(), OTA_CLUSTER,
				"01" + "22" + "03" + "00" + IMAGE + "28000000" + "40")));
		ImageBlockRequest blockRequest = filter.getProtocolPart(ImageBlockRequest.class);
		assertEquals(file.getFileVersionInt(), blockRequest.getFileVersionInt());
		ImageBlockResponse block = new ImageBlockResponse();
		block.setStatus(ZclStatus.Success);
		block.setOTAManufacturerCode(file.getManufacturerCode());
		block.setImageType(file.getImageTypeInt());
		block.setFileVersionInt(file.getFileVersionInt());
		block.setFileOffset(blockRequest.getFileOffset());
		// min(64, 56) = 56, so the block is otaData[40..96) and its size byte is 0x38.
		int size = Math.min(blockRequest.getMaxDataSize(), 56);
		block.setImageData(Arrays.copyOfRange(otaData, blockRequest.getFileOffset(), blockRequest.getFileOffset() + size));
		// Here transaction number 0x22 is passed directly instead of being read from the frame.
		answer = ZclTestSupport.answer(filter.getProtocolPart(GenericDataInMessage.class), block, 0x22);
		assertEquals("19" + "22" + "05" + "00" + IMAGE + "28000000" + "38" + Tools.toHexString(otaData, 40, 56),
				answer.getSinglePayload().getSinglePayload().getToHexString());

		// an upgrade end request that failed is answered with a default response on the OTA cluster
		DefaultResponse abort = new DefaultResponse();
		abort.setStatus(ZclStatus.Abort);
		abort.setPayloadCommand(ZclCommand.UpgradeEndRequest);
		ZclFrame frame = new ZclFrame();
		// Transaction 0x23 and the disabled default response show in the first two bytes of the
		// frame, 18 and 23.
		frame.setTransactionSeqNo(0x23);
		frame.setDisableDefaultResponse(true);
		frame.setPayload(abort);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setZclPayload(frame);
		// No cluster is set on dataOut, yet it reports 0x0019 after taking the frame.
		assertEquals(OTA_CLUSTER, dataOut.getClusterId());
		assertEquals("18" + "23" + "0B" + "06" + "95", frame.getToHexString());
	}

	@Test
	public void filesThatAreNoOtaFilesAreRefused() {
		// The last byte of the identifier is changed from 0B to 0C.
		assertNull(ByteSerializer.unmarshall(otaFile("1EF1EE0C", 162), 0, OtaFile.class));
		// A total size of 200 disagrees with the 162 bytes actually present.
		assertNull(ByteSerializer.unmarshall(otaFile("1EF1EE0B", 200), 0, OtaFile.class));
		// The file is cut to 150 of its 162 bytes, so the image element is incomplete.
		assertNull(ByteSerializer.unmarshall(Arrays.copyOf(otaFile("1EF1EE0B", 162), 150), 0, OtaFile.class));
	}
}
