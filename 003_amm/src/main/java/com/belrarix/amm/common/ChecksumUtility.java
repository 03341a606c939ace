package com.belrarix.amm.common;

import java.util.Arrays;

/**
 * CRC-16 checksums.
 * <ul>
 * <li>{@link #computeCrc16SE(byte[])}: CRC-16/X-25 (polynomial 0x1021 reflected, initial value and final
 * XOR 0xFFFF), the checksum of a ZigBee installation code, appended least significant byte first.</li>
 * <li>{@link #computeCrc16(int, byte[], int, int)}: CRC-16 CCITT (polynomial 0x1021, most significant bit
 * first, no final XOR) from a seed, so it can be chained over several parts.</li>
 * </ul>
 */
public final class ChecksumUtility {

	private ChecksumUtility() {
	}

	/**
	 * @return the CRC-16/X-25 of the data
	 */
	public static int computeCrc16SE(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return ~crc & 0xFFFF;
	}

	/**
	 * @return a copy of the data with the CRC appended, least significant byte first
	 */
	public static byte[] appendCrc16(byte[] data, int crc) {
		byte[] result = Arrays.copyOf(data, data.length + 2);
		return Tools.insertIntAsBytes(crc, result, data.length, 2, false);
	}

	/**
	 * @return a copy of the data with its CRC-16/X-25 appended, least significant byte first
	 */
	public static byte[] appendCrc16(byte[] data) {
		return appendCrc16(data, computeCrc16SE(data));
	}

	/**
	 * @return the CRC-16 CCITT of <code>length</code> bytes from <code>offset</code>, seeded with 0
	 */
	public static int computeCrc16(byte[] data, int offset, int length) {
		return computeCrc16(0, data, offset, length);
	}

	/**
	 * @param seed the initial value, or the CRC of the parts before
	 * @return the CRC-16 CCITT of <code>length</code> bytes from <code>offset</code>
	 */
	public static int computeCrc16(int seed, byte[] data, int offset, int length) {
		int crc = seed & 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	/**
	 * @return the installation code of a meter: its number as 8 bytes, most significant first, with
	 *         the CRC-16/X-25 appended
	 */
	public static byte[] meterNumberToInstallationCode(long meterNumber) {
		return appendCrc16(Tools.intToBytes(meterNumber, 8, true));
	}
}
