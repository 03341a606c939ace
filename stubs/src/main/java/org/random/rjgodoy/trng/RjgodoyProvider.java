/*
 * Stand-in for the random.org true random number client (org.random.rjgodoy.trng), which no
 * package registry serves and whose server cannot be reached from here. It offers the same
 * SecureRandom algorithm name, "MH_TRNG", and hands on to the platform's SecureRandom.
 */
package org.random.rjgodoy.trng;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A security provider offering SecureRandom "MH_TRNG".
 */
public class RjgodoyProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public RjgodoyProvider() {
		super("RjgodoyProvider", "1.0", "SecureRandom MH_TRNG (stand-in: the platform's SecureRandom)");
		put("SecureRandom.MH_TRNG", PlatformRandom.class.getName());
	}

	/**
	 * Draws from the platform's SecureRandom.
	 */
	public static final class PlatformRandom extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private final SecureRandom random = new SecureRandom();

		@Override
		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}
}
