/*
 * Runs ProductionDatabaseUtils on each database of the parameterized base class: product types and
 * their log, devices with generated production parameters, packages, label print counts, device
 * logs, id changes and export to a new SQLite file. The addType and createDevice helpers build the
 * data that the tests then read back. addType derives both address ranges from two hex digits and
 * returns the copy the database holds. Tests call transactionCommit before reading through a
 * second connection from openDatabase, before exporting, and before checking unknown devices.
 */
package com.belrarix.amm.client.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.belrarix.amm.client.production.ProductionDataEntry.ParamType;
import com.belrarix.amm.client.production.ProductionProductType.ProductTypeIdentifier;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.MMOHashGenerator;

public class ProductionDatabaseUtilsTest extends ProductionDatabaseTestBase {

	/** Adds a product type with primary ids 0015BC00PP000000.. and secondary ids 0015BC00SS000000.. */
	static ProductionProductType addType(ProductionDatabaseUtils db, String name, ProductTypeIdentifier identifier, String primary,
			String secondary) throws SQLException {
		ProductionProductType type = new ProductionProductType();
		type.setName(name);
		type.setIdentifier(identifier);
		// For primary "10" the range runs from 0015BC0010000000 to 0015BC00100000FF, which is 256
		// ids. Secondary "20" gives 0015BC0020000000 to 0015BC00200000FF.
		type.setPrimaryAddrStart("0015BC00" + primary + "000000");
		type.setPrimaryAddrEnd("0015BC00" + primary + "0000FF");
		type.setSecondaryAddrStart("0015BC00" + secondary + "000000");
		type.setSecondaryAddrEnd("0015BC00" + secondary + "0000FF");
		db.addProductType(type, false);
		// The stored copy is looked up by name among the types with this identifier, so callers
		// get what the database holds. If no type of that name comes back, the test fails.
		for (ProductionProductType stored : db.getProductTypes(identifier)) {
			if (name.equals(stored.getName())) {
				return stored;
			}
		}
		throw new AssertionError("product type " + name + " not stored");
	}

	/** Creates a device of the type with its production parameters generated as the tools do. */
	static ProductionDataEntry createDevice(ProductionDatabaseUtils db, ProductionProductType type, String deviceId, String secAddr)
			throws Exception {
		ProductionDataEntry device = new ProductionDataEntry();
		device.setDeviceId(deviceId);
		device.setSecAddress(secAddr);
		assertTrue(device.setProductType(type));
		// The default requirement values for the four parameter types are copied into a HashMap so
		// that hwVersion can be overridden with 1.2.3.
		Map<Object, String> wanted = new HashMap<Object, String>(GenerateProductionParams.setDefaultRequirementsValue(
				Arrays.asList(ParamType.installationCode, ParamType.flashKey64bit, ParamType.flashKey128bit, ParamType.hwVersion)));
		wanted.put(ParamType.hwVersion, "1.2.3");
		Map<String, String> params = new HashMap<String, String>();
		// generateParams draws the values for the secondary address and type and keys them by
		// Object. Each key is turned into its string form because setParams takes string keys.
		for (Map.Entry<Object, String> e : GenerateProductionParams.generateParams(wanted, secAddr, type).entrySet()) {
			params.put(e.getKey().toString(), e.getValue());
		}
		device.setParams(params);
		db.createProdData(device);
		return device;
	}

	@Test
	public void productTypesAreAddedEditedWithALogAndRead() throws Exception {
		ProductionProductType type = addType(db, "Meter", ProductTypeIdentifier.Hardware, "10", "20");
		type.setLongName("Electricity meter");
		type.setName("Meter 2");
		// Editing with the comment "renamed" must append a ProductTypeEdit entry carrying that
		// comment to the type's log, as the asserts below check.
		db.editProductType(type.getId(), type, "renamed");
		db.transactionCommit();

		// A fresh connection, opened after the commit, shows what was stored rather than the
		// edited object in memory.
		ProductionProductType read = openDatabase().getProductType(type.getId());
		assertEquals("Meter 2", read.getName());
		assertEquals("Electricity meter", read.getLongName());
		assertEquals("0015BC00100000FF", read.getPrimaryAddrEnd());
		List<ProductionLogEntry> logs = db.readProdTypeLog(type.getId());
		assertEquals(LogType.ProductTypeEdit, logs.get(logs.size() - 1).getLogType());
		assertEquals("renamed", logs.get(logs.size() - 1).getComment());
		// A log read over the id range from this id to the same id must return as many entries as
		// the read by id alone.
		assertEquals(logs.size(), db.readProdTypeLog(String.valueOf(type.getId()), String.valueOf(type.getId())).size());
	}

	@Test
	public void devicesAreCreatedEditedFoundRelatedAndCounted() throws Exception {
		ProductionProductType meter = addType(db, "Meter", ProductTypeIdentifier.Hardware, "10", "20");
		ProductionProductType box = addType(db, "Box", ProductTypeIdentifier.Package, "30", "40");
		// Device 0015BC0010000000 is the start of the meter's primary range. The box is a Package
		// type with its own ranges 30 and 40.
		ProductionDataEntry first = createDevice(db, meter, "0015BC0010000001", "0015BC0020000001");
		createDevice(db, meter, "0015BC0010000000", "0015BC0020000002");
		createDevice(db, box, "0015BC0030000001", "0015BC0040000001");

		// parameters drawn from MH_TRNG: the installation code is that of the 64 bit flash key
		ProductionDataEntry read = db.getProdData("0015BC0010000001");
		// The 64 bit flash key is 8 bytes, and the stored installation code must equal the default
		// one derived from it by the MMO hash.
		byte[] flashKey = read.getFlashKey64bit();
		assertEquals(8, flashKey.length);
		assertEquals(Tools.toHexString(MMOHashGenerator.getDefaultInstallationCodeFromRandomKey(flashKey)),
				Tools.toHexString(read.getInstallationCode()));

		first.setSubTitle("edited");
		db.editProdData(first, "subtitle");
		assertEquals("edited", db.getProdDataFromSecAddr("0015BC0020000001").getSubTitle());
		assertEquals(LogType.ProdDataEdit, last(db.readDeviceLog("0015BC0010000001", false)).getLogType());
		// Both meter devices, 0000 and 0001, lie in the queried range 0000 to 00FF.
		assertEquals(2, db.getProdData(meter.getId(), "0015BC0010000000", "0015BC00100000FF").size());
		assertEquals(Long.valueOf(2), db.getNumDevicesInPrimaryRange(meter).get(meter));
		// Ids 0000 and 0001 are taken at this point, so the next unused id is 0002.
		assertEquals("0015BC0010000002", db.getNextUnusedDeviceId(meter.getId()));

		// The box becomes the package of both meters. The reverse lookup getInPackage then finds
		// the box from either meter.
		assertTrue(db.addToPackage("0015BC0030000001", "0015BC0010000001", "0015BC0010000000"));
		assertEquals(2, db.getPackageContent("0015BC0030000001").size());
		assertEquals("0015BC0030000001", db.getInPackage("0015BC0010000000").getDeviceId());
		// an info label of the package counts for its content too
		assertTrue(db.logLabelPrint("0015BC0030000001", LogType.LabelInfoPrint, "box label"));
		assertTrue(db.logLabelPrint("0015BC0010000001", LogType.LabelIdPrint, null));
		assertEquals(1, db.getLabelPrintCount("0015BC0010000000", LogType.LabelInfoPrint));
		assertEquals(1, db.getLabelPrintCount("0015BC0010000001", LogType.LabelIdPrint));
		// An id label printed for device 0001 does not count for device 0000.
		assertEquals(0, db.getLabelPrintCount("0015BC0010000000", LogType.LabelIdPrint));
		// the creation's comment names the secondary address where there is one
		ProductionDataEntry plain = new ProductionDataEntry();
		plain.setDeviceId("0015BC0010000005");
		assertTrue(plain.setProductType(meter));
		db.createProdData(plain);
		ProductionLogEntry created = db.readDeviceLog("0015BC0010000005", false).get(0);
		assertEquals(LogType.ProdDataCreate, created.getLogType());
		assertEquals("", created.getComment());
		assertEquals("Secondary Address: 0015BC0020000002", db.readDeviceLog("0015BC0010000000", false).get(0).getComment());
		// the next free secondary address; a product type with a primary range alone has none
		assertEquals("0015BC0020000000", db.getNextUnusedSecondaryAddr(meter.getId()));
		ProductionProductType primaryOnly = new ProductionProductType();
		primaryOnly.setName("Plain");
		primaryOnly.setIdentifier(ProductTypeIdentifier.Hardware);
		primaryOnly.setPrimaryAddrStart("0015BC0050000000");
		primaryOnly.setPrimaryAddrEnd("0015BC00500000FF");
		db.addProductType(primaryOnly, false);
		assertNull(db.getNextUnusedSecondaryAddr(primaryOnly.getId()));
		// a device's id is changed in its data and its log
		db.setDeviceId("0015BC0010000005", "0015BC0010000006");
		assertNull(db.getProdData("0015BC0010000005"));
		// Both entries, the creation entry and the one written by the change, are now found under
		// the new id.
		assertEquals(2, db.readDeviceLog("0015BC0010000006", false).size());
		db.transactionCommit();

		// an unknown device
		assertNull(db.getProdData("0015BC00100000AA"));
		assertFalse(db.logLabelPrint("0015BC00100000AA", LogType.LabelIdPrint, null));
		ProductionDataEntry unknown = new ProductionDataEntry();
		unknown.setDeviceId("0015BC00100000AA");
		unknown.setProductType(meter, false);
		try {
			// Editing a device that was never created throws an SQLException whose message names
			// the id.
			db.editProdData(unknown, null);
			fail("an unknown device was edited");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("0015BC00100000AA"));
		}
	}

	@Test
	public void exportsARangeToANewSQLiteFile() throws Exception {
		ProductionProductType meter = addType(db, "Meter", ProductTypeIdentifier.Hardware, "10", "20");
		// A second type with ranges 50 and 60 must not appear in an export of the meter's range.
		addType(db, "Other", ProductTypeIdentifier.Hardware, "50", "60");
		// Of the ids 0001, 0002 and 0080, only the first two lie in the exported range 0000 to
		// 000F.
		createDevice(db, meter, "0015BC0010000001", "0015BC0020000001");
		createDevice(db, meter, "0015BC0010000002", "0015BC0020000002");
		createDevice(db, meter, "0015BC0010000080", "0015BC0020000080");
		db.transactionCommit();

		File file = new File(folder.getRoot(), "export.db");
		db.exportSQLiteProductionDB(file, meter.getId(), "0015BC0010000000", "0015BC001000000F");
		ProductionDatabaseUtils exported = ProductionDatabaseUtils.getNewInstance();
		exported.setDatabase(file);
		// Only the meter's product type is written to the export file.
		assertEquals(1, exported.getProductTypes().size());
		assertEquals("Meter", exported.getProductType(meter.getId()).getName());
		List<ProductionDataEntry> devices = exported.getProdData(meter.getId(), "0015BC0010000000", "0015BC00100000FF");
		assertEquals(2, devices.size());
		// The 128 bit flash key must survive the export byte for byte.
		assertEquals(Tools.toHexString(db.getProdData("0015BC0010000002").getFlashKey128bit()),
				Tools.toHexString(exported.getProdData("0015BC0010000002").getFlashKey128bit()));

		// no file is overwritten, and the range must lie in the product type's
		try {
			db.exportSQLiteProductionDB(file, meter.getId(), "0015BC0010000000", "0015BC001000000F");
			fail("an existing file was overwritten");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("overwrite"));
		}
		try {
			// The end 0015BC0050000000 lies beyond the meter's primary range, which ends at
			// 0015BC00100000FF.
			db.exportSQLiteProductionDB(new File(folder.getRoot(), "wide.db"), meter.getId(), "0015BC0010000000", "0015BC0050000000");
			fail("a range beyond the product type was exported");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("not within"));
		}
	}

	private static ProductionLogEntry last(List<ProductionLogEntry> logs) {
		return logs.get(logs.size() - 1);
	}
}
