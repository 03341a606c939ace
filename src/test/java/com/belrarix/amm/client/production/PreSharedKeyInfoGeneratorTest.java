/*
 * Checks the three kinds of pre-shared key that PreSharedKeyInfoGenerator derives for a device,
 * and the inputs it refuses. newDevice gets an installation code and a 64-bit flash key from
 * GenerateProductionParams. The first test stores the device in the base class's database and
 * checks the initial key against the MMO hash of the installation code, and the alternative key's
 * length and difference. It also checks that custom keys are written to the device's row with a
 * version that grows when renewal is asked for. The second test feeds an installation code and a
 * 128-bit flash key the generator must reject.
 */
package com.belrarix.amm.client.production;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.belrarix.amm.client.production.PreSharedKeyInfoGenerator.ExportCryptoInfoException;
import com.belrarix.amm.client.production.ProductionDataEntry.ParamType;
import com.belrarix.amm.client.production.ProductionProductType.ProductTypeIdentifier;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.MMOHashGenerator;
import com.belrarix.amm.crypto.PreSharedKeyInfo;
import com.belrarix.amm.crypto.PreSharedKeyInfo.PskType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PreSharedKeyInfoGeneratorTest extends ProductionDatabaseTestBase {

	/** A device whose installation code and 64 bit flash key come from GenerateProductionParams. */
	private ProductionDataEntry newDevice() throws Exception {
		Map<Object, String> data = new HashMap<Object, String>();
		// Empty values for the two params; generateParams fills them with hex, which is parsed
		// into the entry below.
		data.put(ParamType.installationCode, "");
		data.put(ParamType.flashKey64bit, "");
		GenerateProductionParams.generateParams(data, null, null);
		ProductionDataEntry p = new ProductionDataEntry();
		p.setDeviceId("0011223344556677");
		p.setInstallationCode(Tools.hexStringToByteArray(data.get(ParamType.installationCode)));
		p.setFlashKey64bit(Tools.hexStringToByteArray(data.get(ParamType.flashKey64bit)));
		return p;
	}

	@Test
	public void makesInitialAlternativeAndCustomPsks() throws Exception {
		ProductionProductType type = new ProductionProductType();
		type.setName("meter");
		type.setIdentifier(ProductTypeIdentifier.Hardware);
		// The product type is stored before the device that refers to it.
		db.addProductType(type, false);
		ProductionDataEntry p = newDevice();
		p.setProductType(type);
		db.createProdData(p);

		PreSharedKeyInfo initial = PreSharedKeyInfoGenerator.getInitialPskInfo(p);
		assertEquals(PskType.Initial, initial.getType());
		assertArrayEquals(MMOHashGenerator.generate(p.getInstallationCode(), true), initial.getKey());
		PreSharedKeyInfo alternative = PreSharedKeyInfoGenerator.getAlternativePskInfo(p);
		assertEquals(PskType.Alternative, alternative.getType());
		// The alternative key is 16 bytes and must differ from the initial one.
		assertEquals(16, alternative.getKey().length);
		assertFalse(Arrays.equals(initial.getKey(), alternative.getKey()));

		// With false there is no renewal: the first custom key's version equals the ordinal of
		// PskType.Custom, and the key lands in the device's row.
		PreSharedKeyInfo custom = PreSharedKeyInfoGenerator.getCustomPskInfo(p, db, false);
		assertEquals(PskType.Custom.ordinal(), custom.getVersion());
		assertArrayEquals(custom.getKey(), db.getProdData(p.getDeviceId()).getCustomPsk());
		// With true the key is renewed: the version goes up by one, the key changes, and the
		// stored row holds the new pair.
		PreSharedKeyInfo renewed = PreSharedKeyInfoGenerator.getCustomPskInfo(p, db, true);
		assertEquals(custom.getVersion() + 1, renewed.getVersion());
		assertFalse(Arrays.equals(custom.getKey(), renewed.getKey()));
		ProductionDataEntry stored = db.getProdData(p.getDeviceId());
		assertEquals(renewed.getVersion(), stored.getCustomPskVersion());
		assertArrayEquals(renewed.getKey(), stored.getCustomPsk());
	}

	@Test
	public void rejectsWrongInstallationCodeAnd128BitFlashKey() throws Exception {
		ProductionDataEntry p = newDevice();
		// An alternative installation code made from the flash key is not accepted for the initial
		// key.
		p.setInstallationCode(MMOHashGenerator.getAlternativeInstallationCodeFromRandomKey(p.getFlashKey64bit()));
		assertThrows(ExportCryptoInfoException.class, () -> PreSharedKeyInfoGenerator.getInitialPskInfo(p));
		ProductionDataEntry q = newDevice();
		// Setting a 128-bit flash key makes getAlternativePskInfo throw.
		q.setFlashKey128bit(new byte[16]);
		assertThrows(ExportCryptoInfoException.class, () -> PreSharedKeyInfoGenerator.getAlternativePskInfo(q));
	}
}
