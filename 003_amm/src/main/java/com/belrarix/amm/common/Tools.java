package com.belrarix.amm.common;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static byte, hex, string and system helpers shared by all parts.
 * <p>
 * Hex strings are written with upper case digits and no separator unless one is given.
 */
public final class Tools {
	private static final Logger log = LoggerFactory.getLogger(Tools.class);

	/** The line separator of this system. */
	public static final String EOL = System.lineSeparator();

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private static final SecureRandom random = new SecureRandom();

	private Tools() {
	}

	/**
	 * @return the value of a byte read as unsigned, 0 to 255
	 */
	public static int uByteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Reads <code>length</code> bytes from <code>offset</code> as an unsigned number.
	 * @param msbFirst true when the most significant byte comes first
	 */
	public static long getLongFromBytes(byte[] buffer, int offset, int length, boolean msbFirst) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			int index = msbFirst ? offset + i : offset + length - 1 - i;
			value = (value << 8) | (buffer[index] & 0xFF);
		}
		return value;
	}

	/**
	 * Like {@link #getLongFromBytes(byte[], int, int, boolean)}, cut to an int.
	 */
	public static int getIntFromBytes(byte[] buffer, int offset, int length, boolean msbFirst) {
		return (int) getLongFromBytes(buffer, offset, length, msbFirst);
	}

	/**
	 * Writes the lowest <code>length</code> bytes of a value into a buffer.
	 * @return the buffer
	 */
	public static byte[] insertLongAsBytes(long value, byte[] buffer, int offset, int length, boolean msbFirst) {
		for (int i = 0; i < length; i++) {
			int index = msbFirst ? offset + length - 1 - i : offset + i;
			buffer[index] = (byte) (value >>> (8 * i));
		}
		return buffer;
	}

	/**
	 * Same as {@link #insertLongAsBytes(long, byte[], int, int, boolean)}.
	 */
	public static byte[] insertIntAsBytes(long value, byte[] buffer, int offset, int length, boolean msbFirst) {
		return insertLongAsBytes(value, buffer, offset, length, msbFirst);
	}

	/**
	 * @return the lowest <code>length</code> bytes of a value in a new array
	 */
	public static byte[] intToBytes(long value, int length, boolean msbFirst) {
		return insertLongAsBytes(value, new byte[length], 0, length, msbFirst);
	}

	/**
	 * @return the 8 bytes of a 64 bit id, most significant first
	 */
	public static byte[] get64bitIdAsBytes(long id) {
		return intToBytes(id, 8, true);
	}

	/**
	 * @return the 8 bytes of a 64 bit id given as 16 hex digits, or null when it is not one
	 */
	public static byte[] get64bitIdAsBytes(String id) {
		byte[] bytes = hexStringToByteArray(id);
		return bytes != null && bytes.length == 8 ? bytes : null;
	}

	/**
	 * @return the id held by 8 bytes, most significant first
	 */
	public static long get64bitIdAsLong(byte[] id) {
		return getLongFromBytes(id, 0, 8, true);
	}

	/**
	 * @return the id given as 16 hex digits, or -1 when the string is no such id
	 */
	public static long get64bitIdAsLong(String id) {
		byte[] bytes = get64bitIdAsBytes(id);
		return bytes == null ? -1 : get64bitIdAsLong(bytes);
	}

	/**
	 * @return the id as 16 hex digits, or null for -1, which stands for no id
	 */
	public static String get64bitIdAsString(long id) {
		return id == -1 ? null : toHexString(get64bitIdAsBytes(id));
	}

	/**
	 * @return the 8 byte id as 16 hex digits
	 */
	public static String get64bitIdAsString(byte[] id) {
		return toHexString(id);
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, "");
	}

	/**
	 * @param separator put between two bytes
	 */
	public static String toHexString(byte[] bytes, String separator) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(toHexByte(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * @return the bytes from <code>offset</code> to the end as hex
	 */
	public static String toHexString(byte[] bytes, int offset) {
		return toHexString(bytes, offset, bytes.length - offset);
	}

	/**
	 * @return <code>length</code> bytes from <code>offset</code> as hex
	 */
	public static String toHexString(byte[] bytes, int offset, int length) {
		return toHexString(Arrays.copyOfRange(bytes, offset, Math.min(offset + length, bytes.length)));
	}

	/**
	 * @return the lowest <code>length</code> bytes of a value as hex
	 */
	public static String toHexString(long value, int length, boolean msbFirst) {
		return toHexString(intToBytes(value, length, msbFirst));
	}

	/**
	 * @return the bytes in reverse order as hex
	 */
	public static String toReversedHexString(byte[] bytes) {
		return toHexString(reverseByteArray(bytes.clone()));
	}

	/**
	 * @return the hex string with its byte pairs in reverse order
	 */
	public static String reverseHexString(String hex) {
		byte[] bytes = hexStringToByteArray(hex);
		return bytes == null ? null : toReversedHexString(bytes);
	}

	/**
	 * @return two hex digits for the lowest byte of a value
	 */
	public static String toHexByte(int value) {
		return new String(new char[] { HEX_DIGITS[(value >> 4) & 0x0F], HEX_DIGITS[value & 0x0F] });
	}

	/**
	 * @return the byte given as one or two hex digits
	 */
	public static byte fromHexString(String hex) {
		return (byte) Integer.parseInt(hex.trim(), 16);
	}

	/**
	 * @return the lowest byte as 8 binary digits
	 */
	public static String toBinaryString(int value) {
		String bits = Integer.toBinaryString((value & 0xFF) | 0x100);
		return bits.substring(1);
	}

	/**
	 * @return the bytes of a string of hex digits, or null when it holds anything else or an odd count
	 */
	public static byte[] hexStringToByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * @param lenient true to drop "0x" prefixes and every character that is no hex digit first, as in
	 *            "{0x01, 0x02}" or "01 02"
	 */
	public static byte[] hexStringToByteArray(String hex, boolean lenient) {
		if (lenient && hex != null) {
			hex = hex.replaceAll("0[xX]", "").replaceAll("[^0-9a-fA-F]", "");
		}
		return hexStringToByteArray(hex);
	}

	/**
	 * @return the bytes of a hex string in reverse order
	 */
	public static byte[] hexStringToReversedByteArray(String hex) {
		byte[] bytes = hexStringToByteArray(hex);
		return bytes == null ? null : reverseByteArray(bytes);
	}

	public static boolean equalArrays(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/**
	 * Reverses the array in place.
	 * @return the same array
	 */
	public static byte[] reverseByteArray(byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
		return bytes;
	}

	/**
	 * @return the XOR of the bytes from <code>from</code> to <code>to</code>, both included
	 */
	public static byte calculateXORChecksum(byte[] buffer, int from, int to) {
		byte checksum = 0;
		for (int i = from; i <= to; i++) {
			checksum ^= buffer[i];
		}
		return checksum;
	}

	/**
	 * Writes the characters of a string into a buffer up to the end of the buffer, leaving room for a
	 * terminating zero.
	 * @return the buffer
	 */
	public static byte[] insertStringAsBytes(String s, byte[] buffer, int offset) {
		return insertStringAsBytes(s, buffer, offset, buffer.length);
	}

	/**
	 * Writes the characters of a string into a zero filled field from <code>offset</code> to
	 * <code>end</code> (excluded); the last byte of the field stays zero.
	 * @return the buffer
	 */
	public static byte[] insertStringAsBytes(String s, byte[] buffer, int offset, int end) {
		byte[] chars = stringToBytes(s);
		int count = Math.max(0, Math.min(chars.length, end - offset - 1));
		Arrays.fill(buffer, offset, end, (byte) 0);
		System.arraycopy(chars, 0, buffer, offset, count);
		return buffer;
	}

	/**
	 * @return the characters from <code>offset</code> up to a zero byte or the end of the buffer
	 */
	public static String getTerminatedStringFromBytes(byte[] buffer, int offset) {
		int end = offset;
		while (end < buffer.length && buffer[end] != 0) {
			end++;
		}
		return new String(buffer, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the characters of a string, one byte each
	 */
	public static byte[] stringToBytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the characters of a string in a zero filled array of the given length, cut if longer
	 */
	public static byte[] stringToBytes(String s, int length) {
		return Arrays.copyOf(stringToBytes(s), length);
	}

	/**
	 * @return the string padded with <code>fill</code> to <code>width</code> characters
	 */
	public static String makefixedWidth(String s, int width, char fill) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(fill);
		}
		return sb.toString();
	}

	public static String removeNonNumericChars(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String booleanToYesNo(boolean b) {
		return b ? "Yes" : "No";
	}

	/**
	 * @return the elements, joined by the separator; an empty string for null
	 */
	public static String listToString(Collection<?> list, String separator) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * @return the object's own text where its class has one, else its fields
	 */
	public static String toString(Object o) {
		if (o == null) {
			return "null";
		}
		if (o instanceof byte[]) {
			return toHexString((byte[]) o);
		}
		try {
			if (o.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
				return o.toString();
			}
		} catch (NoSuchMethodException e) {
			// every class has toString
		}
		return ReflectionToStringBuilder.toString(o, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * @return an object whose text joins the parts only when it is asked for, as log lines do
	 */
	public static Object toStringLazy(final Object... parts) {
		return new Object() {
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				for (Object part : parts) {
					sb.append(part);
				}
				return sb.toString();
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object o) {
		return (T) o;
	}

	/**
	 * @return the first of the values that is not null, or null
	 */
	@SafeVarargs
	public static <T> T firstNotNull(T... values) {
		for (T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public static byte[] getRandomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * @return the name of this host, or <code>fallback</code> when it cannot be found
	 */
	public static String getLocalHostName(String fallback) {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			log.warn("Unable to get the local host name: {}", e.getMessage());
			return fallback;
		}
	}

	public static String getLocalHostName() {
		return getLocalHostName("unknown");
	}

	/**
	 * Waits on a monitor until {@link #doActivate(Object)} is called on it or the time has passed.
	 */
	public static void doWait(Object monitor, long millis) {
		synchronized (monitor) {
			try {
				monitor.wait(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Wakes the threads waiting in {@link #doWait(Object, long)} on the monitor.
	 */
	public static void doActivate(Object monitor) {
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
