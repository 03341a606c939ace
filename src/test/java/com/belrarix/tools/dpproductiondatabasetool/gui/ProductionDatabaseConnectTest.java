/*
 * Drives the production database menu's connect dialogs on a real display, with user settings kept
 * in a temporary folder. Each test opens a dialog from the menu through SwingDriver, fills named
 * fields on the event thread and clicks buttons later, so a modal dialog can block while the test
 * thread polls for it. It then checks the dialog's connection flag, the shared
 * ProductionDatabaseUtils instance and the saved settings. The MySQL tests run only when the
 * server URL comes from the environment; the SQLite test needs none.
 */
package com.belrarix.tools.dpproductiondatabasetool.gui;

import static com.belrarix.tools.dpproductiondatabasetool.gui.SwingDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belrarix.amm.client.production.MySQLSettings;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.production.mySQLCrypto;
import com.belrarix.amm.client.settings.TestUserSettings;
import com.belrarix.amm.client.settings.UserSettings;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The menu's connect dialogs. DBCredentials keeps the password encrypted and connects with it
 * again after a restart, reports a wrong password and opens a SQLite file; the MySQL server
 * panel's Check shows whether the typed server answers.
 */
public class ProductionDatabaseConnectTest {
	/**
	 * Read once when the class loads; a null URL makes the MySQL tests skip through Assume rather
	 * than fail.
	 */
	private static final String URL = System.getenv("PRODDB_MYSQL_URL");
	private static final String USER = System.getenv("PRODDB_USER");
	private static final String PASSWORD = System.getenv("PRODDB_PASSWORD");

	/**
	 * Each test gets a new folder, which showMenu hands to TestUserSettings.use and the SQLite
	 * test uses for its file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ProductionDatabaseMenu menu;

	@Before
	public void showMenu() throws Exception {
		// Skips rather than fails without a display, because the menu and its dialogs need real
		// windows.
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		TestUserSettings.use(folder.getRoot());
		// Built on the event thread; edt waits for the constructor and returns the menu.
		menu = edt(() -> new ProductionDatabaseMenu(new JFrame()));
	}

	/**
	 * The click is posted rather than run, since the dialog it opens is modal; await then finds it
	 * by title within about 20 seconds (400 polls of 50 ms). The cast expects the dialog with that
	 * title to be a DBCredentials.
	 */
	private DBCredentials openDBCredentials() throws Exception {
		clickLater(menu, "Connect...");
		return (DBCredentials) await("Connect to database", null);
	}

	@Test
	public void mySQLPasswordIsKeptEncryptedAndAWrongOneReported() throws Exception {
		Assume.assumeTrue("PRODDB_MYSQL_URL is not set", URL != null);
		DBCredentials dialog = openDBCredentials();
		type(dialog, "txtMySQLAddress", URL);
		type(dialog, "txtMySQLUsername", USER);
		type(dialog, "mySQLPassField", "wrong");
		// Saving is ticked so that the right password, typed later in this test, reaches
		// UserSettings for the restart half.
		edt(() -> find(dialog, AbstractButton.class, "cBoxSaveCred").setSelected(true));
		AbstractButton connect = find(dialog, AbstractButton.class, "btnMysqlConnect");
		clickLater(connect);
		// The failure message is read and dismissed with OK; it must carry the server's Access
		// denied text, and the dialog must report no connection.
		String failure = ok(await("Failure", null));
		assertTrue(failure, failure.contains("Access denied"));
		assertFalse(dialog.isConnectionOk());

		// Same dialog, right password. awaitClosed gives up after about 20 seconds without
		// failing, so the assertion below is what catches a dialog that stays open.
		type(dialog, "mySQLPassField", PASSWORD);
		clickLater(connect);
		awaitClosed(dialog);
		assertTrue(dialog.isConnectionOk());
		// The stored value must differ from the plain password yet decrypt back to it.
		String saved = UserSettings.<MySQLSettings>get(MySQLSettings.class).pass;
		assertNotEquals(PASSWORD, saved);
		assertEquals(PASSWORD, mySQLCrypto.decrypt(saved));
		// with the user's own key, which no one else may read
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(
				Paths.get(System.getProperty("user.home"), ".smartammutil", "mysql.key"))));

		// After a restart the saved settings fill the dialog, and Connect works as it is
		UserSettings.reloadSettings();
		// A new dialog after reloadSettings must show the decrypted password, and connecting with
		// it must leave the shared instance on MySQL.
		DBCredentials again = openDBCredentials();
		assertEquals(PASSWORD, new String(find(again, JPasswordField.class, "mySQLPassField").getPassword()));
		clickLater(find(again, AbstractButton.class, "btnMysqlConnect"));
		awaitClosed(again);
		assertTrue(again.isConnectionOk() && ProductionDatabaseUtils.getInstance().isMySQLDb());
	}

	@Test
	public void sqLiteChoiceOpensTheFile() throws Exception {
		DBCredentials dialog = openDBCredentials();
		// The file is not created beforehand; the test expects connecting to succeed with it.
		File file = new File(folder.getRoot(), "production.db");
		// choose waits for the file chooser that jButton3 brings up and approves the file;
		// jButton4 then connects.
		clickLater(find(dialog, AbstractButton.class, "jButton3"));
		choose(file);
		clickLater(find(dialog, AbstractButton.class, "jButton4"));
		awaitClosed(dialog);
		assertTrue(dialog.isConnectionOk() && ProductionDatabaseUtils.getInstance().isSQLiteDb());
		// The chosen path must also appear in the address field.
		assertEquals(file.getAbsolutePath(), find(dialog, JTextField.class, "txtSQLiteAddr").getText());
	}

	/**
	 * The click and the label read run in one event-thread task, so the status is read as soon as
	 * doClick returns; the assertions rely on Check setting the label within the click.
	 */
	private static String check(Dialog dialog, String server) throws Exception {
		type(dialog, "fieldServerAddress", server);
		return edt(() -> {
			find(dialog, AbstractButton.class, "btnCheck").doClick(0);
			return find(dialog, JLabel.class, "lblConnectionStatus").getText();
		});
	}

	@Test
	public void checkShowsWhetherTheServerAnswers() throws Exception {
		Assume.assumeTrue("PRODDB_MYSQL_URL is not set", URL != null);
		clickLater(menu, "MySQL server...");
		Dialog dialog = await("MySQL server", null);
		type(dialog, "fieldUsername", USER);
		type(dialog, "passFieldPassword", PASSWORD);
		assertEquals("The connection is working!", check(dialog, URL));
		// An address the test expects not to answer must give the negative status.
		assertEquals("The connection is not working!", check(dialog, "mysql://localhost:61899/none"));
		// Disposed on the event thread so the dialog does not linger into another test.
		edt(dialog::dispose);
	}
}
