package com.belrarix.protocol.amm.gateway.config.resources;

/**
 * The 32 bits of a gateway filter configuration that choose what the gateway filters. There is no
 * byte reference for the bits: OTHER is bit 31 and the bits below it are RESERVED for filters to
 * come.
 */
public class FilterBitmap {

	/** The bit fields of the bitmap. */
	public enum BitFieldId {
		OTHER(0x80000000L), RESERVED(0x7FFFFFFFL);

		private final long mask;

		private BitFieldId(long mask) {
			this.mask = mask;
		}
	}

	private long bitmap;

	public FilterBitmap(long bitmap) {
		this.bitmap = bitmap & 0xFFFFFFFFL;
	}

	/**
	 * @return the bits, as the configuration sends them
	 */
	public long getBitmap() {
		return bitmap;
	}

	public void setBitFieldValue(BitFieldId id, boolean value) {
		bitmap = value ? bitmap | id.mask : bitmap & ~id.mask;
	}

	/**
	 * Sets the bits of a field to a number; -1 sets all of them.
	 */
	public void setBitFieldValue(BitFieldId id, int value) {
		long bits = ((long) value << Long.numberOfTrailingZeros(id.mask)) & id.mask;
		bitmap = (bitmap & ~id.mask) | bits;
	}
}
