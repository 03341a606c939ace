package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import java.util.Date;

import com.belrarix.protocol.zigbee.resources.ZigBeeTime;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * An Image Block Response (ZigBee OTA upgrade cluster specification): the status; for Success the
 * manufacturer code, image type and file version of the image, the offset in the OTA file, the
 * number of bytes and the bytes; for WaitForData the current time, the time to ask again (ZigBee
 * UTC times) and the block request delay; for Abort nothing more.
 */
public class ImageBlockResponse extends OtaImageData {
	private static final long serialVersionUID = 1L;

	/** The fields besides those naming the image. */
	public enum FieldId implements IFieldId {
		STATUS, FILE_OFFSET, DATA_SIZE, IMAGE_DATA, CURRENT_TIME, REQUEST_TIME, BLOCK_REQUEST_DELAY
	}

	public ImageBlockResponse() {
		super("Image Block Response", ZclCommand.ImageBlockResponse);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class);
		imageFields("File version", p -> ((ImageBlockResponse) p).isStatus(ZclStatus.Success));
		field(FieldId.FILE_OFFSET, "File offset", 4, Format.UNSIGNED).when(p -> ((ImageBlockResponse) p).isStatus(ZclStatus.Success));
		field(FieldId.DATA_SIZE, "Data size", 1, Format.UNSIGNED).computed(p -> p.getBytes(FieldId.IMAGE_DATA).length)
				.when(p -> ((ImageBlockResponse) p).isStatus(ZclStatus.Success));
		field(FieldId.IMAGE_DATA, "Image data", 0, Format.HEX).msb().length((p, bytes, pos, end) -> (int) p.getLong(FieldId.DATA_SIZE))
				.when(p -> ((ImageBlockResponse) p).isStatus(ZclStatus.Success));
		field(FieldId.CURRENT_TIME, "Current time", 4, Format.UNSIGNED).when(p -> ((ImageBlockResponse) p).isStatus(ZclStatus.WaitForData));
		field(FieldId.REQUEST_TIME, "Request time", 4, Format.UNSIGNED).when(p -> ((ImageBlockResponse) p).isStatus(ZclStatus.WaitForData));
		field(FieldId.BLOCK_REQUEST_DELAY, "Block request delay", 2, Format.UNSIGNED)
				.when(p -> ((ImageBlockResponse) p).isStatus(ZclStatus.WaitForData));
	}

	private boolean isStatus(ZclStatus status) {
		return getLong(FieldId.STATUS) == status.value();
	}

	public void setStatus(ZclStatus status) {
		setEnum(FieldId.STATUS, status);
	}

	public void setFileOffset(int offset) {
		setLong(FieldId.FILE_OFFSET, offset & 0xFFFFFFFFL);
	}

	/**
	 * @param data the bytes of the OTA file from the offset on, at most 255
	 */
	public void setImageData(byte[] data) {
		setBytes(FieldId.IMAGE_DATA, data);
	}

	public void setCurrentTime(Date now) {
		setLong(FieldId.CURRENT_TIME, new ZigBeeTime(now).getZigBeeTimeSecs() & 0xFFFFFFFFL);
	}

	/**
	 * @param requestTime when the device is to ask again
	 */
	public void setRequestTime(ZigBeeTime requestTime) {
		setLong(FieldId.REQUEST_TIME, requestTime.getZigBeeTimeSecs() & 0xFFFFFFFFL);
	}

	/**
	 * @param delay the milliseconds the device is to wait between block requests
	 */
	public void setBlockRequestDelay(int delay) {
		setLong(FieldId.BLOCK_REQUEST_DELAY, delay & 0xFFFF);
	}
}
