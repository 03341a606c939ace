/*
 * Reads a small XML file through ConfigurationWrapper and checks attribute, subset, list, boolean
 * and class lookups. It also checks that a value that is not a number is refused as an int.
 */
package com.belrarix.amm.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.crypto.DES3Encryption;
import com.belrarix.amm.crypto.ICryptoProvider;

public class ConfigurationWrapperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anXmlConfigurationIsRead() throws Exception {
		File file = folder.newFile("config.xml");
		Files.write(file.toPath(), ("<config>\n"
				+ "  <server host=\"localhost\" port=\"62000\"/>\n"
				+ "  <queues><queue>client</queue><queue>inbound</queue></queues>\n"
				+ "  <secure>true</secure>\n"
				+ "  <crypto>com.belrarix.amm.crypto.DES3Encryption</crypto>\n"
				+ "</config>\n").getBytes(StandardCharsets.UTF_8));
		ConfigurationWrapper config = new ConfigurationWrapper(file);
		assertEquals("localhost", config.getString("server[@host]"));
		// subset("server") makes keys relative to the server element, so its port attribute is
		// reached as [@port].
		assertEquals(62000, config.subset("server").getInt("[@port]"));
		// The repeated queue elements under queues come back as one array, in document order.
		assertArrayEquals(new String[] { "client", "inbound" }, config.getStringArray("queues.queue"));
		assertTrue(config.getBoolean("secure"));
		// The text is requested as a class of type ICryptoProvider.
		assertEquals(DES3Encryption.class, config.getClass("crypto", ICryptoProvider.class));
		try {
			config.getInt("server[@host]");
			fail("not a number");
		} catch (ConfigurationException e) {
			// refused
		}
	}
}
