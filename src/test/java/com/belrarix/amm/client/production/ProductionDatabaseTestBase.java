package com.belrarix.amm.client.production;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs each test on a new SQLite file and on the MariaDB database named by the environment
 * (PRODDB_MYSQL_URL such as mysql://localhost/prodtest, PRODDB_USER, PRODDB_PASSWORD; .ci/run sets
 * them). Without PRODDB_MYSQL_URL the MariaDB runs are skipped.
 */
@RunWith(Parameterized.class)
public abstract class ProductionDatabaseTestBase {

	@Parameters(name = "{0}")
	public static List<Object[]> databases() {
		return Arrays.asList(new Object[] { "SQLite" }, new Object[] { "MariaDB" });
	}

	@Parameter
	public String database;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected ProductionDatabaseUtils db;
	private final List<ProductionDatabaseUtils> opened = new ArrayList<ProductionDatabaseUtils>();

	@Before
	public void openEmptyDatabase() throws Exception {
		db = openDatabase();
		db.setupTables();
	}

	/** A new connection to the database of this run, its tables as they are. */
	protected ProductionDatabaseUtils openDatabase() throws Exception {
		ProductionDatabaseUtils util = ProductionDatabaseUtils.getNewInstance();
		if ("SQLite".equals(database)) {
			util.setDatabase(new java.io.File(folder.getRoot(), "prod.db"));
		} else {
			String url = System.getenv("PRODDB_MYSQL_URL");
			Assume.assumeTrue("PRODDB_MYSQL_URL is not set", url != null);
			util.setDatabase(url, System.getenv("PRODDB_USER"),
					mySQLCrypto.encrypt(System.getenv("PRODDB_PASSWORD").toCharArray()));
		}
		opened.add(util);
		return util;
	}

	/** Ends the open transactions, so that the next test can drop the tables. */
	@After
	public void endTransactions() {
		for (ProductionDatabaseUtils util : opened) {
			util.transactionRollBack();
		}
	}
}
