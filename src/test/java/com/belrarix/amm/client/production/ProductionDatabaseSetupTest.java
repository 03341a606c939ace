/*
 * Checks that setupTables leaves the product type and device log tables empty on each database of
 * the parameterized run. It also checks that setupTables throws an SQLException naming the target
 * instead of touching the default production database, whether that database is chosen by a null
 * path or by its path with the host in another case.
 */
package com.belrarix.amm.client.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

public class ProductionDatabaseSetupTest extends ProductionDatabaseTestBase {

	@Test
	public void setsUpEmptyTables() throws Exception {
		assertTrue(db.getProductTypes().isEmpty());
		assertTrue(db.readDeviceLog("0000000000000000", "FFFFFFFFFFFFFFFF").isEmpty());
	}

	@Test
	public void refusesToSetUpTheDefaultDatabase() throws Exception {
		ProductionDatabaseUtils defaultDb = new ProductionDatabaseUtils() {
			@Override
			public void openConnection() {
				// the default host is never contacted
			}
		};
		// A null path selects the default database, so the refusal's message must contain
		// ProductionDatabaseUtils.defaultDbPath.
		defaultDb.setDatabase(null, "user", null);
		try {
			defaultDb.setupTables();
			fail("tables set up on the default database");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains(ProductionDatabaseUtils.defaultDbPath));
		}
		// the default database named with another case is the same database
		defaultDb.setDatabase("mysql://PRODDB.EXAMPLE/dpproductiondatabase", "user", null);
		try {
			defaultDb.setupTables();
			fail("tables set up on the default database");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("PRODDB.EXAMPLE"));
		}
	}
}
