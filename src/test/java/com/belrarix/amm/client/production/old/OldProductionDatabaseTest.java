/*
 * Tests the older file-based production database utility. It covers the lock that an instance
 * takes on its first read, and the CSV log importer. Before each test a new empty database file is
 * created by an instance for the user "alice". open() makes further instances for other users by
 * calling getNewInstance through reflection with setAccessible. Each test ends by calling release
 * so the lock does not outlive it.
 */
package com.belrarix.amm.client.production.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OldProductionDatabaseTest {

	private static final String DEVICE = "0011223344556677";
	/**
	 * Column order the importer reads. csv() writes this header and one data line to a new
	 * temporary file.
	 */
	private static final String HEADER = "timestamp;deviceId;logType;author;comment;hwVersion\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dbFile;
	private oldProductionDatabaseUtil db;

	@Before
	public void createDatabase() throws Exception {
		dbFile = new File(tmp.getRoot(), "prod.db");
		db = open("alice");
		assertTrue(db.createEmptyDatabase(dbFile.getPath()));
	}

	// getInstance() is a singleton; a second user of the same file needs its own instance
	private oldProductionDatabaseUtil open(String user) throws Exception {
		Method newInstance = oldProductionDatabaseUtil.class.getDeclaredMethod("getNewInstance");
		newInstance.setAccessible(true);
		oldProductionDatabaseUtil util = (oldProductionDatabaseUtil) newInstance.invoke(null);
		util.setUserAndHost(user);
		util.setDatabase(dbFile);
		return util;
	}

	private File csv(String line) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), (HEADER + line + "\n").getBytes("UTF-8"));
		return file;
	}

	@Test
	public void lockKeepsSecondOpenerOutUntilReleased() throws Exception {
		// A fresh file has no lock entry, and the first getProductTypes takes the lock for alice.
		assertNull(db.readLockEntry());
		db.getProductTypes();
		assertTrue(db.haslock());
		oldProductionDatabaseUtil bob = open("bob");
		try {
			bob.getProductTypes();
			fail("second opener got the locked database");
		} catch (SQLException e) {
			// While alice holds the lock, bob's read fails with a message naming the holder.
			assertTrue(e.getMessage().contains("Locked by alice"));
		}
		assertFalse(bob.haslock());
		// After release the entry still exists but reads as unlocked, so bob's next read takes the
		// lock under his own name.
		assertTrue(db.release());
		assertFalse(bob.readLockEntry().isLocked());
		bob.getProductTypes();
		assertTrue(bob.haslock());
		assertEquals("bob", bob.readLockEntry().getUser());
		bob.release();
	}

	@Test
	public void importsLogForDeviceOnce() throws Exception {
		oldProductionDataEntry device = new oldProductionDataEntry();
		device.setDeviceId(DEVICE);
		db.createProdData(device);
		File log = csv("2020-01-02 10:20:30;" + DEVICE + ";Other;tester;imported;1.2.3");
		oldProductionDatabaseLogImporter.importCsvLogFile(log, db, true, false, false);
		// The same file is imported twice, yet the log entry must appear only once.
		oldProductionDatabaseLogImporter.importCsvLogFile(log, db, true, false, false);

		List<oldProductionLogEntry> imported = db.readLog(oldLogType.Other, null, null);
		assertEquals(1, imported.size());
		oldProductionLogEntry entry = imported.get(0);
		assertEquals(DEVICE, entry.getDeviceId());
		assertEquals("tester", entry.getAuthor());
		assertEquals("imported", entry.getComment());
		// no zone given: author "tester" is read as Europe/Copenhagen (UTC+1 in January)
		assertEquals(Instant.parse("2020-01-02T09:20:30Z"), entry.getTimestamp().toInstant());
		// The last CSV column, 1.2.3, is also stored as the device's hardware version.
		assertEquals("1.2.3", db.getProdData(DEVICE).getHwVersionText());

		// a label log imported again is not counted again
		File label = csv("2020-01-02 11:00:00;" + DEVICE + ";LabelIdPrint;printer;;1.2.3");
		oldProductionDatabaseLogImporter.importCsvLogFile(label, db, true, false, false);
		oldProductionDatabaseLogImporter.importCsvLogFile(label, db, true, false, false);
		// The label print count goes up for the first import only, ending at 1.
		assertEquals(1, db.getProdData(DEVICE).getLabelIdCnt());
		db.release();
	}

	@Test
	public void refusesLogForUnknownDevice() throws Exception {
		try {
			// No production data was created for DEVICE here, so the import is refused.
			oldProductionDatabaseLogImporter.importCsvLogFile(csv("2020-01-02 10:20:30;" + DEVICE + ";Other;tester;x;1.2.3"), db, true, false, false);
			fail("log imported for a device without production data");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("Could not find device with ID [" + DEVICE));
		}
		// The refused import leaves no log entry behind.
		assertTrue(db.readLog(DEVICE).isEmpty());
		db.release();
	}
}
