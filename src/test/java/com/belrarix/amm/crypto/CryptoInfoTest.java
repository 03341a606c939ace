/*
 * Builds a password-protected AES zip that holds a key XML. It checks that
 * CryptoInfo.importZipFile turns the zip into DeviceCryptoInfo entries keyed by device id, each
 * with its security level and pre-shared keys, and that it returns null for a wrong password.
 */
package com.belrarix.amm.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.crypto.DeviceCryptoInfo.SecurityLevel;
import com.belrarix.amm.crypto.PreSharedKeyInfo.PskType;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class CryptoInfoTest {

	/**
	 * Two devices: the first has two PSKs, of versions 0 and 1; the second has no encryption and
	 * no keys.
	 */
	private static final String KEYS = "<cryptoInfo>\n"
			+ "  <comment>test keys</comment>\n"
			+ "  <cryptoInfo id=\"CC00000D00BC1500\" securityLevel=\"AES128_AKEP2\">\n"
			+ "    <psk version=\"0\" type=\"Initial\" key=\"000102030405060708090A0B0C0D0E0F\"/>\n"
			+ "    <psk version=\"1\" type=\"Alternative\" key=\"F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF\"/>\n"
			+ "  </cryptoInfo>\n"
			+ "  <cryptoInfo id=\"DD00000D00BC1500\" securityLevel=\"NoEncryption\"/>\n"
			+ "</cryptoInfo>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPasswordProtectedKeyZipGivesTheDevicesCryptoInfos() throws Exception {
		File zip = zip("secret");
		Map<String, DeviceCryptoInfo> infos = CryptoInfo.importZipFile(zip.getPath(), "secret");
		assertEquals(2, infos.size());
		DeviceCryptoInfo gateway = infos.get("CC00000D00BC1500");
		assertEquals(SecurityLevel.AES128_AKEP2, gateway.getSecurityLevel());
		// newest key first
		assertEquals(PskType.Alternative, gateway.getPskList().get(0).getType());
		// Index 1 holds the version 0 Initial key, the older of the two.
		assertEquals("000102030405060708090A0B0C0D0E0F", gateway.getPskList().get(1).getKeyHex());
		assertEquals(SecurityLevel.NoEncryption, infos.get("DD00000D00BC1500").getSecurityLevel());

		// A wrong password yields null rather than an exception.
		assertNull(CryptoInfo.importZipFile(zip.getPath(), "wrong"));
	}

	/**
	 * Writes KEYS to keys.xml and zips it with AES-256 under the given password. newFile fails if
	 * keys.xml already exists, so this can be called only once per test.
	 */
	private File zip(String password) throws Exception {
		File xml = folder.newFile("keys.xml");
		Files.write(xml.toPath(), KEYS.getBytes(StandardCharsets.UTF_8));
		ZipParameters parameters = new ZipParameters();
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		parameters.setPassword(password);
		File zip = new File(folder.getRoot(), "keys.zip");
		new ZipFile(zip).addFile(xml, parameters);
		return zip;
	}
}
