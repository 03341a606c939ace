package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * A Query Next Image Response (ZigBee OTA upgrade cluster specification): the status and, for
 * Success, the manufacturer code, image type and file version of the image offered and its size.
 */
public class QueryNextImageResponse extends OtaImageData {
	private static final long serialVersionUID = 1L;

	/** The fields besides those naming the image. */
	public enum FieldId implements IFieldId {
		STATUS, IMAGE_SIZE
	}

	public QueryNextImageResponse() {
		super("Query Next Image Response", ZclCommand.QueryNextImageResponse);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class);
		imageFields("File version", p -> p.getLong(FieldId.STATUS) == ZclStatus.Success.value());
		field(FieldId.IMAGE_SIZE, "Image size", 4, Format.UNSIGNED).when(p -> p.getLong(FieldId.STATUS) == ZclStatus.Success.value());
	}

	public void setStatus(ZclStatus status) {
		setEnum(FieldId.STATUS, status);
	}

	/**
	 * @param size the number of bytes of the OTA file
	 */
	public void setImageSize(int size) {
		setLong(FieldId.IMAGE_SIZE, size & 0xFFFFFFFFL);
	}
}
