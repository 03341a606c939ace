/*
 * Runs the component named "Read Production DB" on its own with given input arguments, after
 * TestUserSettings has written a settings entry into a temporary folder, then checks which
 * database ProductionDatabaseUtils reports and whether it is connected. The MySQL-type test needs
 * a reachable server given through environment variables and is skipped without them; the SQLite
 * test uses a file inside the temporary folder. Each test also checks that bad arguments make the
 * step throw SequenceException.
 */
package com.belrarix.amm.client.scripting.component;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrarix.amm.client.file.ExternalFileRepos;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.TestUserSettings;

import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A script's "Read Production DB" step selects the MariaDB database of the tool's settings,
 * and with -true false the SQLite file kept under its name.
 */
public class ReadProductionDatabaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds the step from component data by name, as a script would, and returns the shared
	 * ProductionDatabaseUtils instance, so the result shows whatever the step last set up.
	 */
	private static ProductionDatabaseUtils runStep(String inputArgs) throws SequenceException {
		SequenceStepComponentData data = new SequenceStepComponentData();
		data.name = "Read Production DB";
		data.inputArgs = inputArgs;
		SequenceStepComponent step = SequenceStepComponent.getComponent(data);
		step.setSubstituteTextRepos(new SubstituteTextManager());
		step.runComponent();
		return ProductionDatabaseUtils.getInstance();
	}

	@Test
	public void selectsTheMariaDBDatabase() throws Exception {
		String url = System.getenv("PRODDB_MYSQL_URL");
		// Without the URL the test is skipped, not failed.
		Assume.assumeTrue("PRODDB_MYSQL_URL is not set", url != null);
		TestUserSettings.use(folder.getRoot(), SequenceSettings.class.getName(), "<myProductionDBPath>" + url + "</myProductionDBPath>");

		// User and password come from the environment; an unset variable is concatenated as the
		// text null.
		ProductionDatabaseUtils util = runStep("-Username " + System.getenv("PRODDB_USER") + " -Password " + System.getenv("PRODDB_PASSWORD"));
		assertTrue(util.isMySQLDb() && util.isConnected());
		try {
			runStep("-Username " + System.getenv("PRODDB_USER") + " -Password wrong");
			fail("wrong password accepted");
		} catch (SequenceException e) {
			// reported as the step's failure
		}
	}

	@Test
	public void selectsTheSQLiteFileWithTrueFalse() throws Exception {
		File file = new File(folder.getRoot(), "production.db");
		TestUserSettings.use(folder.getRoot(), ExternalFileRepos.class.getName(),
				"<files><entry><string>proddata.db</string><string>" + file.getAbsolutePath() + "</string></entry></files>");

		// allowUserSetFile false leaves the step to the file mapped under proddata.db in the
		// settings written above.
		ProductionDatabaseUtils util = runStep("-true false -allowUserSetFile false");
		assertTrue(util.isSQLiteDb() && util.isConnected());
		util.setupTables();
		// The file only grows once setupTables has written to it, which shows the step opened the
		// mapped path.
		assertTrue(file.length() > 0);
		try {
			runStep("-true false -dbFile unknown.db -allowUserSetFile false");
			fail("unknown database file accepted");
		} catch (SequenceException e) {
			// no file kept under that name
		}
	}
}
