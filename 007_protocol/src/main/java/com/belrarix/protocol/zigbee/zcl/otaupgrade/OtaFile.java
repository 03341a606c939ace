package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import java.util.ArrayList;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.zigbee.EUI64Address;

/**
 * A ZigBee OTA upgrade file (ZigBee OTA upgrade cluster specification): the header (file
 * identifier 0x0BEEF11E, header version, header length, field control, manufacturer code, image
 * type, file version, ZigBee stack version, header string of 32 characters, total image size, and
 * as the field control tells the security credential version, the upgrade file destination and
 * the minimum and maximum hardware version), then the sub-elements ({@link SubElement}). A file
 * whose identifier, header length or total image size do not fit is refused.
 */
public class OtaFile extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the header. */
	public enum FieldId implements IFieldId {
		FILE_IDENTIFIER, HEADER_VERSION, HEADER_LENGTH, HEADER_FIELD_CONTROL, MANUFACTURER_CODE, IMAGE_TYPE, FILE_VERSION, STACK_VERSION,
		HEADER_STRING, TOTAL_IMAGE_SIZE, SECURITY_CREDENTIAL_VERSION, UPGRADE_FILE_DESTINATION, MIN_HARDWARE_VERSION, MAX_HARDWARE_VERSION
	}

	private static final long FILE_IDENTIFIER = 0x0BEEF11EL;
	/** The bytes of the header without its optional fields. */
	private static final int HEADER_LENGTH = 56;
	private static final int SECURITY_CREDENTIAL_VERSION_PRESENT = 0x01;
	private static final int UPGRADE_FILE_DESTINATION_PRESENT = 0x02;
	private static final int HARDWARE_VERSIONS_PRESENT = 0x04;

	public OtaFile() {
		super("OTA File");
		field(FieldId.FILE_IDENTIFIER, "File identifier", 4, Format.HEX).initial(FILE_IDENTIFIER);
		field(FieldId.HEADER_VERSION, "Header version", 2, Format.HEX).initial(0x0100);
		field(FieldId.HEADER_LENGTH, "Header length", 2, Format.UNSIGNED).computed(p -> ((OtaFile) p).headerLength());
		field(FieldId.HEADER_FIELD_CONTROL, "Header field control", 2, Format.HEX);
		field(FieldId.MANUFACTURER_CODE, "Manufacturer code", 2, Format.HEX);
		field(FieldId.IMAGE_TYPE, "Image type", 2, Format.HEX);
		field(FieldId.FILE_VERSION, "File version", 4, Format.HEX);
		field(FieldId.STACK_VERSION, "ZigBee stack version", 2, Format.HEX);
		field(FieldId.HEADER_STRING, "Header string", 32, Format.TEXT);
		field(FieldId.TOTAL_IMAGE_SIZE, "Total image size", 4, Format.UNSIGNED);
		field(FieldId.SECURITY_CREDENTIAL_VERSION, "Security credential version", 1, Format.HEX)
				.when(p -> ((OtaFile) p).hasOptional(SECURITY_CREDENTIAL_VERSION_PRESENT));
		field(FieldId.UPGRADE_FILE_DESTINATION, "Upgrade file destination", EUI64Address.LENGTH, Format.HEX)
				.when(p -> ((OtaFile) p).hasOptional(UPGRADE_FILE_DESTINATION_PRESENT));
		field(FieldId.MIN_HARDWARE_VERSION, "Minimum hardware version", 2, Format.HEX).when(p -> ((OtaFile) p).hasOptional(HARDWARE_VERSIONS_PRESENT));
		field(FieldId.MAX_HARDWARE_VERSION, "Maximum hardware version", 2, Format.HEX).when(p -> ((OtaFile) p).hasOptional(HARDWARE_VERSIONS_PRESENT));
		payloadList(SubElement.class);
	}

	private boolean hasOptional(int bit) {
		return (getLong(FieldId.HEADER_FIELD_CONTROL) & bit) != 0;
	}

	private int headerLength() {
		return HEADER_LENGTH + (hasOptional(SECURITY_CREDENTIAL_VERSION_PRESENT) ? 1 : 0)
				+ (hasOptional(UPGRADE_FILE_DESTINATION_PRESENT) ? EUI64Address.LENGTH : 0) + (hasOptional(HARDWARE_VERSIONS_PRESENT) ? 4 : 0);
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int next = super.decode(bytes, position, end);
		if (getLong(FieldId.FILE_IDENTIFIER) != FILE_IDENTIFIER) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No OTA file identifier: " + getRawHexField(FieldId.FILE_IDENTIFIER));
		}
		if (getLong(FieldId.HEADER_LENGTH) != headerLength() || getLong(FieldId.TOTAL_IMAGE_SIZE) != next - position) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "The header length or total image size do not fit the OTA file");
		}
		return next;
	}

	/**
	 * Drops the sub-elements, keeping the header.
	 */
	public void clearUpgradeImageData() {
		setPayloadParts(new ArrayList<IProtocolPart>());
	}

	/**
	 * @return the manufacturer code as it is sent
	 */
	public int getManufacturerCode() {
		return (int) getLong(FieldId.MANUFACTURER_CODE);
	}

	public Integer getManufacturerCodeInt() {
		return getManufacturerCode();
	}

	public Integer getImageTypeInt() {
		return (int) getLong(FieldId.IMAGE_TYPE);
	}

	/**
	 * @return the image type as hex, e.g. "0x0001"
	 */
	public String getImageTypeText() {
		return "0x" + Tools.toHexString(getImageTypeInt(), 2, true);
	}

	/**
	 * @return the file version as text
	 */
	public String getFileVersion() {
		return OtaImageData.versionText(getFileVersionInt());
	}

	public int getFileVersionInt() {
		return (int) getLong(FieldId.FILE_VERSION);
	}

	/**
	 * @return the number of bytes of the file, header included, as the header gives it
	 */
	public int getTotalImageSize() {
		return (int) getLong(FieldId.TOTAL_IMAGE_SIZE);
	}

	/**
	 * A sub-element of an OTA file: tag id (0x0000 for the upgrade image), length and data.
	 */
	public static class SubElement extends DefaultProtocolPart {
		private static final long serialVersionUID = 1L;

		/** The fields of a sub-element. */
		public enum FieldId implements IFieldId {
			TAG_ID, LENGTH, DATA
		}

		public SubElement() {
			super("Sub-element");
			field(FieldId.TAG_ID, "Tag id", 2, Format.HEX);
			field(FieldId.LENGTH, "Length", 4, Format.UNSIGNED).computed(p -> p.getBytes(FieldId.DATA).length);
			field(FieldId.DATA, "Data", 0, Format.HEX).msb().length((p, bytes, pos, end) -> (int) Math.min(p.getLong(FieldId.LENGTH), end - pos + 1L));
		}
	}
}
