/*
 * Checks CertificateECMQV163Repos loading from a production file of hex lines and from a folder of
 * test-certificate headers. cert builds a certificate in hex from fixed filler around a given
 * EUI64 and issuer. cArray turns hex into a C array initializer of the kind the headers hold.
 */
package com.belrarix.amm.client.production;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrarix.amm.client.production.CertificateECMQV163.CertificateType;
import com.belrarix.amm.common.Tools;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateECMQV163ReposTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** privKey 21 + keyData 22 + EUI64 8 + issuer 8 + profile 10 */
	private static String cert(String eui64, String issuer) {
		// The parts add up to 21 + 22 + 8 + 8 + 10 = 69 bytes, or 138 hex digits.
		return "A1".repeat(21) + "B2".repeat(22) + eui64 + issuer + "C3".repeat(10);
	}

	private static String cArray(String hex) {
		// Example: 0102 gives {0x01, 0x02}.
		return "{0x" + Tools.toHexString(Tools.hexStringToByteArray(hex), ", 0x") + "}";
	}

	@Test
	public void loadsProductionLinesAndTestHeaders() throws Exception {
		String withKey = cert("00000000000000BB", "0022080000000001");
		String withoutKey = cert("00000000000000AA", "0022080000000001");
		File lines = folder.newFile("certs.txt");
		// BB's line carries an 8-byte flash access key after the certificate; the short and empty
		// lines add no certificate, so the size is 2.
		Files.write(lines.toPath(), Arrays.asList(withKey + "0102030405060708", withoutKey, "0102", ""));
		CertificateECMQV163Repos repo = CertificateECMQV163Repos.loadFromFile(lines);
		assertEquals(2, repo.size());
		// AA is first in the list although its line comes second in the file.
		assertEquals("00000000000000AA", repo.getAllCertificates().get(0).getEUI64Address());
		// The certificate bytes exclude the appended key, which getFlashAccessRandomKey returns on
		// its own; AA has no key, so it gets null.
		assertArrayEquals(Tools.hexStringToByteArray(withKey), repo.getCertificateBytes("00000000000000BB"));
		assertArrayEquals(Tools.hexStringToByteArray("0102030405060708"), repo.getFlashAccessRandomKey("00000000000000BB"));
		assertNull(repo.getFlashAccessRandomKey("00000000000000AA"));
		assertEquals(CertificateType.Production, repo.getCertificate("00000000000000AA").getCertificateType());

		File dir = folder.newFolder("testcerts");
		String issuer = "5445535453454341";
		// The implicit certificate spans continued lines that splice the key data, MAC address and
		// issuer into one initializer. The expected bytes take the EUI64 from the file name, and
		// the .txt file below, holding only the issuer, adds no certificate.
		Files.write(new File(dir, "0011223344556677.h").toPath(), Arrays.asList(
				"#define gCertAuthIssuerID_c " + cArray(issuer),
				"#define gDevicePrivateKey_c " + cArray("A1".repeat(21)),
				"#define gDeviceImplicitCert_c \\",
				"  " + cArray("B2".repeat(22)).replace("}", ", \\"),
				"  gMACAddress_c, gCertAuthIssuerID_c, " + cArray("C3".repeat(10)).replace("{", "")));
		Files.write(new File(dir, "0011223344556688.txt").toPath(), Arrays.asList("#define gCertAuthIssuerID_c " + cArray(issuer)));
		CertificateECMQV163Repos testRepo = CertificateECMQV163Repos.loadTestCertsFromDir(dir);
		assertEquals(1, testRepo.size());
		assertEquals(CertificateType.Test, testRepo.getCertificate("0011223344556677").getCertificateType());
		assertArrayEquals(Tools.hexStringToByteArray(cert("0011223344556677", issuer)), testRepo.getCertificateBytes("0011223344556677"));
	}
}
