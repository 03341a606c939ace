package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * A Query Next Image Request (ZigBee OTA upgrade cluster specification): the field control, the
 * manufacturer code, image type and file version the device runs, and its hardware version when
 * bit 0 of the field control is set.
 */
public class QueryNextImageRequest extends OtaImageData {
	private static final long serialVersionUID = 1L;

	/** The fields besides those naming the image. */
	public enum FieldId implements IFieldId {
		FIELD_CONTROL, HARDWARE_VERSION
	}

	private static final int HARDWARE_VERSION_PRESENT = 0x01;

	public QueryNextImageRequest() {
		super("Query Next Image Request", ZclCommand.QueryNextImageRequest);
		field(FieldId.FIELD_CONTROL, "Field control", 1, Format.HEX);
		imageFields("Current file version", p -> true);
		field(FieldId.HARDWARE_VERSION, "Hardware version", 2, Format.HEX)
				.when(p -> (p.getLong(FieldId.FIELD_CONTROL) & HARDWARE_VERSION_PRESENT) != 0);
	}

	/**
	 * @return the file version the device runs, as text
	 */
	public String getCurrentFileVersion() {
		return getFileVersion();
	}

	public int getCurrentFileVersionInt() {
		return getFileVersionInt();
	}
}
