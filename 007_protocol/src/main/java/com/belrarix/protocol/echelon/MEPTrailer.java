package com.belrarix.protocol.echelon;

import com.belrarix.amm.common.Tools;

/**
 * The trailer of an MEP frame: its digest, and whether the digest is the one the keys of the
 * frame's session give.
 */
public class MEPTrailer {
	private final byte[] digest;
	private final boolean digestValid;

	MEPTrailer(byte[] digest, boolean digestValid) {
		this.digest = digest;
		this.digestValid = digestValid;
	}

	public boolean isDigestValid() {
		return digestValid;
	}

	@Override
	public String toString() {
		return "Digest " + Tools.toHexString(digest) + (digestValid ? " (valid)" : " (invalid)");
	}
}
