/*
 * Checks ProductionDatabaseLogImporter against the base class's database. Each helper call writes
 * semicolon-separated lines, header first, to a new temporary file and imports it. The header
 * names decide what kind of log the rows become: test, programming, packaging, id change or label.
 * The tests check the order and params of the resulting device logs and how timestamps with and
 * without a zone are read. They also check that a label file imported twice counts once, and that
 * a row for a device not in the database fails with an SQLException naming that device.
 */
package com.belrarix.amm.client.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrarix.amm.client.production.ProductionProductType.ProductTypeIdentifier;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ProductionDatabaseLogImporterTest extends ProductionDatabaseTestBase {

	private static final String DEVICE = "00124B0000000001";
	private static final String NEW_ID = "00124B0000000002";
	private static final String PACKAGE = "00124B00000000AA";

	@Test
	public void importsTestProgrammingPackagingAndIdChangeLogs() throws Exception {
		// Devices must exist before logs for them are imported; the refusal test shows what
		// happens otherwise.
		ProductionProductType hardware = productType("Sensor", ProductTypeIdentifier.Hardware);
		device(DEVICE, hardware);
		device(NEW_ID, hardware);
		device(PACKAGE, productType("Box", ProductTypeIdentifier.Package));

		// The brackets around SWVersion are stripped on import, giving 1.2.3.
		importCsv("DUT_IEEE;script;status;timestamp;author;SWVersion",
				DEVICE + ";relay-test;true;2020-01-02 03:04:05;tester;[1.2.3]");
		// Both rows share session 42, so they merge into one programming log whose params are
		// named step number, dash, action, like 1-Erase.
		importCsv("IEEE;status;session;stepNumber;action;result;timestamp;author",
				DEVICE + ";true;42;1;Erase;true;2020-01-02 04:00:00;tester",
				DEVICE + ";true;42;2;Flash;ok;2020-01-02 04:00:01;tester");
		// Packing also records DEVICE as content of the package PACKAGE.
		importCsv("DeviceId;logType;packageId;timestamp;author;DP Packaging Tool",
				DEVICE + ";DevicePacked;" + PACKAGE + ";2020-01-02 05:00:00;packer;0.2.1");
		// The id change is logged for both the old and the new device.
		importCsv("DUT_OLD;DUT_NEW;status;timestamp;author",
				DEVICE + ";" + NEW_ID + ";true;2020-01-02 06:00:00;tester");

		// Logs come back by time, the creation log (now) last; the two programming rows are one session
		List<ProductionLogEntry> logs = db.readDeviceLog(DEVICE, false);
		assertEquals(Arrays.asList(LogType.DeviceTestSuccess, LogType.DeviceProgrammingSuccess, LogType.DevicePacked,
				LogType.DeviceIdChange, LogType.ProdDataCreate), logTypes(logs));

		ProductionLogEntry test = logs.get(0);
		assertEquals("relay-test", test.getParam("script"));
		assertEquals("1.2.3", test.getParam("SWVersion"));
		// A stamp without zone is read in the author's site zone, Copenhagen (UTC+1 in January)
		assertEquals(Date.from(Instant.parse("2020-01-02T02:04:05Z")), test.getTimestamp());

		ProductionLogEntry programming = logs.get(1);
		assertEquals("42", programming.getParam("session"));
		assertEquals("true", programming.getParam("1-Erase"));
		assertEquals("ok", programming.getParam("2-Flash"));
		// stepNumber is folded into the step param names rather than kept on its own.
		assertNull(programming.getParam("stepNumber"));

		assertEquals(PACKAGE, logs.get(2).getParam("packageId"));
		List<ProductionDataEntry> content = db.getPackageContent(PACKAGE);
		assertEquals(1, content.size());
		assertEquals(DEVICE, content.get(0).getDeviceId());

		assertEquals(NEW_ID, logs.get(3).getParam("DUT_NEW"));
		List<ProductionLogEntry> newIdLogs = db.readDeviceLog(NEW_ID, false);
		// Besides its own creation log, NEW_ID gets only the id change; the other logs stay on
		// DEVICE.
		assertEquals(Arrays.asList(LogType.DeviceIdChange, LogType.ProdDataCreate), logTypes(newIdLogs));
		assertEquals(DEVICE, newIdLogs.get(0).getParam("DUT_OLD"));
	}

	@Test
	public void readsTheToolsStampFormats() throws Exception {
		device(DEVICE, productType("Sensor", ProductTypeIdentifier.Hardware));
		importCsv("DUT_IEEE;script;status;timestamp;author", DEVICE + ";relay-test;true;2015.08.31 09:27:21 [UTC];tester",
				DEVICE + ";relay-test;true;Thu Sep 17 06:02:48 UTC 2015;tester");
		List<ProductionLogEntry> logs = db.readDeviceLog(DEVICE, false);
		// A stamp tagged [UTC] and one in Date.toString form with UTC are both read as UTC, unlike
		// the zone-less stamp above.
		assertEquals(Date.from(Instant.parse("2015-08-31T09:27:21Z")), logs.get(0).getTimestamp());
		assertEquals(Date.from(Instant.parse("2015-09-17T06:02:48Z")), logs.get(1).getTimestamp());
	}

	@Test
	public void aLabelLogImportedAgainIsCountedOnce() throws Exception {
		device(DEVICE, productType("Sensor", ProductTypeIdentifier.Hardware));
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList("DeviceId;labelType;timestamp;author", DEVICE + ";LabelIdPrint;2020-01-02 03:04:05;printer"));
		// The same file is imported twice with the third flag set, and the label count must still
		// be 1.
		ProductionDatabaseLogImporter.importCsvLogFile(file, db, true, false);
		ProductionDatabaseLogImporter.importCsvLogFile(file, db, true, false);
		assertEquals(1, db.getProdData(DEVICE).getLabelIdCnt());
	}

	@Test
	public void refusesLogForUnknownDevice() throws Exception {
		try {
			// DEVICE was never created, so the import throws.
			importCsv("DUT_IEEE;script;status;timestamp", DEVICE + ";relay-test;true;2020-01-02 03:04:05");
			fail("log imported for an unknown device");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains(DEVICE));
		}
		// Nothing for the device is left behind, not even a creation log.
		assertTrue(db.readDeviceLog(DEVICE, false).isEmpty());
	}

	private void importCsv(String... lines) throws Exception {
		// newFile gives a distinct file on each call, so several imports in one test do not
		// overwrite each other's input.
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		ProductionDatabaseLogImporter.importCsvLogFile(file, db, false, false);
	}

	private ProductionProductType productType(String name, ProductTypeIdentifier identifier) throws SQLException {
		ProductionProductType type = new ProductionProductType();
		type.setName(name);
		type.setIdentifier(identifier);
		db.addProductType(type, false);
		return type;
	}

	private void device(String id, ProductionProductType type) throws SQLException {
		ProductionDataEntry entry = new ProductionDataEntry();
		entry.setDeviceId(id);
		entry.setProductType(type);
		db.createProdData(entry);
	}

	private static List<LogType> logTypes(List<ProductionLogEntry> logs) {
		List<LogType> types = new ArrayList<LogType>();
		for (ProductionLogEntry entry : logs) {
			types.add(entry.getLogType());
		}
		return types;
	}
}
