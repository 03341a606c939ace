package com.belrarix.protocol.zigbee.zcl.otaupgrade;

import java.util.function.Predicate;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.VersionNumber;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * The base of the OTA upgrade commands that name an image (ZigBee OTA upgrade cluster
 * specification): its manufacturer code, image type and file version.
 */
public abstract class OtaImageData extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields that name the image. */
	public enum FieldId implements IFieldId {
		MANUFACTURER_CODE, IMAGE_TYPE, FILE_VERSION
	}

	protected OtaImageData(String protocolName, ZclCommand command) {
		super(protocolName, command);
	}

	/**
	 * Adds the fields that name the image.
	 * @param present whether they are there
	 */
	protected final void imageFields(String fileVersionName, Predicate<DefaultProtocolPart> present) {
		field(FieldId.MANUFACTURER_CODE, "Manufacturer code", 2, Format.HEX).when(present);
		field(FieldId.IMAGE_TYPE, "Image type", 2, Format.HEX).when(present);
		field(FieldId.FILE_VERSION, fileVersionName, 4, Format.HEX).when(present);
	}

	/**
	 * @return the manufacturer code as text, with its name if ManufacturerCode has one
	 */
	public String getOTAManufacturerCode() {
		return manufacturerCodeText(getOTAManufacturerCodeInt());
	}

	public Integer getOTAManufacturerCodeInt() {
		return (int) getLong(FieldId.MANUFACTURER_CODE);
	}

	public void setOTAManufacturerCode(int manufacturerCode) {
		setLong(FieldId.MANUFACTURER_CODE, manufacturerCode & 0xFFFF);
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

	public void setImageType(Integer imageType) {
		setLong(FieldId.IMAGE_TYPE, imageType & 0xFFFF);
	}

	/**
	 * @return the file version as text, see {@link VersionNumber}
	 */
	public String getFileVersion() {
		return versionText(getFileVersionInt());
	}

	public int getFileVersionInt() {
		return (int) getLong(FieldId.FILE_VERSION);
	}

	public void setFileVersionInt(int fileVersion) {
		setLong(FieldId.FILE_VERSION, fileVersion & 0xFFFFFFFFL);
	}

	static String manufacturerCodeText(int code) {
		Object name = DefaultProtocolPart.enumConstant(ManufacturerCode.class, code);
		String hex = "0x" + Tools.toHexString(code, 2, true);
		return name == null ? hex : name + " (" + hex + ")";
	}

	static String versionText(int version) {
		return VersionNumber.valueInterpreter.getValueInterpretation(Tools.intToBytes(version & 0xFFFFFFFFL, 4, true));
	}
}
