package com.belrarix.protocol.amm.gateway.resources;

import com.belrarix.protocol.ProtocolPartException;

/**
 * The options byte of a SmartAMM telegram: version (bits 0-2), telegram type (bits 3-5), ack
 * request (bit 6) and aux header (bit 7).
 */
public class SmartAMMOptions {

	/** The single bits of the options. */
	public enum BitFieldId {
		ACK_REQUEST(0x40), AUX_HEADER(0x80);

		private final int mask;

		private BitFieldId(int mask) {
			this.mask = mask;
		}
	}

	private int options;

	public SmartAMMOptions(int options) {
		this.options = options & 0xFF;
	}

	public int getOptions() {
		return options;
	}

	public boolean getBitFieldValue(BitFieldId id) {
		return (options & id.mask) != 0;
	}

	public void setBitFieldValue(BitFieldId id, boolean value) throws ProtocolPartException {
		options = value ? options | id.mask : options & ~id.mask;
	}

	public int getVersion() {
		return options & 0x07;
	}

	public int getTelegramType() {
		return (options >> 3) & 0x07;
	}

	public void setTelegramType(int type) {
		options = (options & ~0x38) | ((type & 0x07) << 3);
	}
}
