package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import java.util.Date;

import com.belrarix.protocol.zigbee.resources.ZigBeeTime;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * An Upgrade End Response (ZigBee OTA upgrade cluster specification): the manufacturer code, image
 * type and file version of the image, the current time and the time to upgrade (ZigBee UTC times).
 */
public class UpgradeEndResponse extends OtaImageData {
	private static final long serialVersionUID = 1L;

	/** The fields besides those naming the image. */
	public enum FieldId implements IFieldId {
		CURRENT_TIME, UPGRADE_TIME
	}

	public UpgradeEndResponse() {
		super("Upgrade End Response", ZclCommand.UpgradeEndResponse);
		imageFields("File version", p -> true);
		field(FieldId.CURRENT_TIME, "Current time", 4, Format.UNSIGNED);
		field(FieldId.UPGRADE_TIME, "Upgrade time", 4, Format.UNSIGNED);
	}

	public void setCurrentTime(Date now) {
		setLong(FieldId.CURRENT_TIME, new ZigBeeTime(now).getZigBeeTimeSecs() & 0xFFFFFFFFL);
	}

	public void setUpgradeTime(ZigBeeTime upgradeTime) {
		setLong(FieldId.UPGRADE_TIME, upgradeTime.getZigBeeTimeSecs() & 0xFFFFFFFFL);
	}
}
