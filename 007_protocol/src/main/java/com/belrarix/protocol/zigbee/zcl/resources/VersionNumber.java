package com.belrarix.protocol.zigbee.zcl.resources;

/**
 * A version number of bytes, most significant first, read as one number per byte: "1.2.3" for
 * the three version bytes of a firmware image, "1.2.3.4" for the file version of an OTA image
 * (application release and build, stack release and build, as the ZigBee OTA upgrade cluster
 * specification recommends).
 */
public final class VersionNumber {

	/** Turns the bytes of a version number into text. */
	public interface ValueInterpreter {
		String getValueInterpretation(byte[] bytes);
	}

	/** Reads each byte as a number, the numbers separated by dots. */
	public static final ValueInterpreter valueInterpreter = bytes -> {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(text.length() == 0 ? "" : ".").append(b & 0xFF);
		}
		return text.toString();
	};

	private VersionNumber() {
	}
}
