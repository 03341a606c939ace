package com.belrarix.amm.client.production;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the production database password encrypted in the user settings: AES-GCM with a random
 * 12 byte IV, Base64 of IV and cipher text. The key is the user's own, in
 * {@code ~/.smartammutil/mysql.key}. {@link #decrypt(String)} gives back what
 * {@link #encrypt(char[])} was given.
 */
public class mySQLCrypto {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	/** The key, made at random on first use and kept where only the user may read it */
	private static final Path KEY_FILE = Paths.get(System.getProperty("user.home"), ".smartammutil", "mysql.key");

	private static synchronized SecretKeySpec key() throws GeneralSecurityException {
		try {
			if (!Files.exists(KEY_FILE)) {
				byte[] newKey = new byte[16];
				random.nextBytes(newKey);
				Files.createDirectories(KEY_FILE.getParent());
				// A temporary file is readable and writable by its owner alone
				Path made = Files.createTempFile(KEY_FILE.getParent(), "mysql", ".key");
				Files.write(made, newKey);
				try {
					Files.move(made, KEY_FILE);
				} catch (FileAlreadyExistsException e) {
					// Another program made the key first: its key is kept
					Files.delete(made);
				}
			}
			return new SecretKeySpec(Files.readAllBytes(KEY_FILE), "AES");
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot read or make the key " + KEY_FILE, e);
		}
	}

	/**
	 * @return the password encrypted, as Base64 text
	 */
	public static String encrypt(char[] password) throws GeneralSecurityException, UnsupportedEncodingException {
		ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		byte[] plainBytes = Arrays.copyOf(plain.array(), plain.limit());
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plainBytes);
		Arrays.fill(plainBytes, (byte) 0);
		ByteBuffer out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted);
		return Base64.getEncoder().encodeToString(out.array());
	}

	/**
	 * @return the password that {@link #encrypt(char[])} turned into the text, or null for null
	 *         and the empty text, which stands for no password, for itself
	 */
	public static String decrypt(String encrypted) throws GeneralSecurityException, IOException {
		if (encrypted == null || encrypted.isEmpty())
			return encrypted;
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(encrypted);
		} catch (IllegalArgumentException e) {
			throw new IOException("The password is not in the encrypted form", e);
		}
		if (bytes.length < IV_LENGTH)
			throw new IOException("The password is not in the encrypted form");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
		return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
