package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * An Image Block Request (ZigBee OTA upgrade cluster specification): the field control, the
 * manufacturer code, image type and file version of the image, the offset in the OTA file, the
 * maximum number of bytes to send, the device's IEEE address when bit 0 of the field control is
 * set and the block request delay when bit 1 is set.
 */
public class ImageBlockRequest extends OtaImageData {
	private static final long serialVersionUID = 1L;

	/** The fields besides those naming the image. */
	public enum FieldId implements IFieldId {
		FIELD_CONTROL, FILE_OFFSET, MAX_DATA_SIZE, REQUEST_NODE_ADDRESS, BLOCK_REQUEST_DELAY
	}

	private static final int NODE_ADDRESS_PRESENT = 0x01;
	private static final int BLOCK_REQUEST_DELAY_PRESENT = 0x02;

	public ImageBlockRequest() {
		super("Image Block Request", ZclCommand.ImageBlockRequest);
		field(FieldId.FIELD_CONTROL, "Field control", 1, Format.HEX);
		imageFields("File version", p -> true);
		field(FieldId.FILE_OFFSET, "File offset", 4, Format.UNSIGNED);
		field(FieldId.MAX_DATA_SIZE, "Maximum data size", 1, Format.UNSIGNED);
		field(FieldId.REQUEST_NODE_ADDRESS, "Request node address", EUI64Address.LENGTH, Format.HEX)
				.when(p -> (p.getLong(FieldId.FIELD_CONTROL) & NODE_ADDRESS_PRESENT) != 0);
		field(FieldId.BLOCK_REQUEST_DELAY, "Block request delay", 2, Format.UNSIGNED)
				.when(p -> (p.getLong(FieldId.FIELD_CONTROL) & BLOCK_REQUEST_DELAY_PRESENT) != 0);
	}

	public int getFileOffset() {
		return (int) getLong(FieldId.FILE_OFFSET);
	}

	public int getMaxDataSize() {
		return (int) getLong(FieldId.MAX_DATA_SIZE);
	}
}
