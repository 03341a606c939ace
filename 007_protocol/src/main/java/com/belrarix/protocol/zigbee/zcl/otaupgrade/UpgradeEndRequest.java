package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * An Upgrade End Request (ZigBee OTA upgrade cluster specification): the status of the download,
 * then the manufacturer code, image type and file version of the image.
 */
public class UpgradeEndRequest extends OtaImageData {
	private static final long serialVersionUID = 1L;

	/** The fields besides those naming the image. */
	public enum FieldId implements IFieldId {
		STATUS
	}

	public UpgradeEndRequest() {
		super("Upgrade End Request", ZclCommand.UpgradeEndRequest);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class);
		imageFields("File version", p -> true);
	}

	/**
	 * @return the status, or null for one that ZclStatus does not name
	 */
	public ZclStatus getStatus() {
		return getEnum(FieldId.STATUS, ZclStatus.class);
	}
}
