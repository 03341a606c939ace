/*
 * Runs the menu's Set up tables, Import and Export items against the database named by the base
 * class's database field: a SQLite file in the temporary folder, or otherwise MySQL from the
 * environment. Import is fed generated semicolon-separated files, one listing a known and an
 * unknown device, one the known device alone, and the known device's log shows whether the first
 * import was undone. Export answers three input prompts and a file chooser, then the exported file
 * is read through a separate instance.
 */
package com.belrarix.tools.dpproductiondatabasetool.gui;

import static com.belrarix.tools.dpproductiondatabasetool.gui.SwingDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrarix.amm.client.production.LogType;
import com.belrarix.amm.client.production.ProductionDataEntry;
import com.belrarix.amm.client.production.ProductionDatabaseTestBase;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.production.ProductionProductType;
import com.belrarix.amm.client.production.mySQLCrypto;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Assume;
import org.junit.Test;

/**
 * The menu's Set up tables, Import and Export run on the task pool; a failure rolls back and
 * is shown.
 */
public class ProductionDatabaseMenuTest extends ProductionDatabaseTestBase {
	/**
	 * DEVICE gets a production record before the imports; UNKNOWN never does, which is what makes
	 * the bad file fail.
	 */
	private static final String DEVICE = "0015BC000D000001";
	private static final String UNKNOWN = "0015BC000D0000FF";

	@Test
	public void setUpImportAndExportRunAsDatabaseTasks() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		ProductionDatabaseUtils util = ProductionDatabaseUtils.getInstance();
		if ("SQLite".equals(database)) {
			util.setDatabase(new File(folder.getRoot(), "prod.db"));
		} else {
			util.setDatabase(System.getenv("PRODDB_MYSQL_URL"), System.getenv("PRODDB_USER"),
					mySQLCrypto.encrypt(System.getenv("PRODDB_PASSWORD").toCharArray()));
		}
		// Committed before setup, so the empty product-type list afterwards shows that Set up
		// tables cleared it.
		addProductType(util);
		util.transactionCommit();
		ProductionDatabaseMenu menu = edt(() -> new ProductionDatabaseMenu(new JFrame()));

		clickLater(menu, "Set up tables");
		// Accepts the confirmation; the result arrives in a separate Info dialog.
		ok(await("Confirm", null));
		assertEquals("The tables are set up", ok(await("Info", null)));
		assertTrue(util.getProductTypes().isEmpty());

		ProductionDataEntry device = new ProductionDataEntry();
		device.setDeviceId(DEVICE);
		// The earlier product type is gone after setup, so the device gets a new one.
		device.setProductType(addProductType(util));
		util.createProdData(device);
		util.transactionCommit();

		// The log of the known device is rolled back with the failing one
		clickLater(menu, "Import production log file...");
		choose(csv("bad.csv", DEVICE, UNKNOWN));
		// The failure must name the unknown device, and DEVICE's log must still hold only its
		// creation entry.
		assertTrue(ok(await("Failure", null)).contains(UNKNOWN));
		assertEquals(Arrays.asList(LogType.ProdDataCreate), logTypes(util));

		clickLater(menu, "Import production log file...");
		choose(csv("good.csv", DEVICE));
		assertEquals("Imported good.csv", ok(await("Info", null)));
		// The successful import adds a test-success entry, expected ahead of the creation entry in
		// readDeviceLog's order.
		assertEquals(Arrays.asList(LogType.DeviceTestSuccess, LogType.ProdDataCreate), logTypes(util));

		File export = new File(folder.getRoot(), "export.db");
		clickLater(menu, "Export to SQLite...");
		// The three prompts receive -1, then DEVICE twice; the file chooser then takes the export
		// target.
		ok(await("Input", null), "-1");
		ok(await("Input", null), DEVICE);
		ok(await("Input", null), DEVICE);
		choose(export);
		assertEquals("Exported to export.db", ok(await("Info", null)));
		// A separate instance opens the export, leaving the shared one on the production database.
		ProductionDatabaseUtils copy = ProductionDatabaseUtils.getNewInstance();
		copy.setDatabase(export);
		assertNotNull(copy.getProdData(DEVICE));
	}

	private static ProductionProductType addProductType(ProductionDatabaseUtils util) throws Exception {
		ProductionProductType type = new ProductionProductType();
		type.setName("Sensor");
		type.setIdentifier(ProductionProductType.ProductTypeIdentifier.Hardware);
		util.addProductType(type, false);
		return type;
	}

	/**
	 * A header line plus one row per device id, each with the same script, status true, timestamp
	 * and author, written as UTF-8.
	 */
	private File csv(String name, String... devices) throws Exception {
		File file = new File(folder.getRoot(), name);
		StringBuilder csv = new StringBuilder("DUT_IEEE;script;status;timestamp;author\n");
		for (String id : devices) {
			csv.append(id + ";relay-test;true;2020-01-02 03:04:05;tester\n");
		}
		Files.write(file.toPath(), csv.toString().getBytes("UTF-8"));
		return file;
	}

	/**
	 * Collects DEVICE's log types in the order readDeviceLog returns them.
	 */
	private static List<LogType> logTypes(ProductionDatabaseUtils util) throws Exception {
		List<LogType> types = new ArrayList<LogType>();
		util.readDeviceLog(DEVICE, false).forEach(entry -> types.add(entry.getLogType()));
		return types;
	}
}
