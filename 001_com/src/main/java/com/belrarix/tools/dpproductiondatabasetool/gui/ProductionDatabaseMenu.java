/*
 * Each menu item calls one private method of this class. That method gathers input through
 * dialogs, prompts and file choosers, and stops when the user cancels. Only then does it hand a
 * lambda to execute, which wraps the lambda in a DatabaseTask for the pool instead of doing the
 * work inside the action. The lambda gets ProductionDatabaseUtils.getInstance() only when the task
 * runs.
 */
package com.belrarix.tools.dpproductiondatabasetool.gui;

import com.belrarix.amm.client.production.MySQLSettings;
import com.belrarix.amm.client.production.ProductionDatabaseLogImporter;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.common.Tools;
import com.belrarix.tools.dpproductiondatabasetool.ProdDBTools;
import com.belrarix.tools.dpproductiondatabasetool.threads.DatabaseTask;
import com.belrarix.tools.dpproductiondatabasetool.threads.DatabaseTaskPool;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The production database menu of a main window: connect (DBCredentials, or MySqlCredentialsDialog
 * for another user), check a MySQL server, and the database operations, which ProdDBTools asks
 * for first and which run as a DatabaseTask on the DatabaseTaskPool (committed on success, rolled
 * back and shown on failure).
 */
public class ProductionDatabaseMenu extends JMenu {

	/** A database operation of the menu, run on the shared ProductionDatabaseUtils instance. */
	private interface Operation {
		/**
		 * Unlike the standard functional interfaces, this lets the menu's lambdas throw
		 * SQLException and IOException, which the task method declares too.
		 */
		void run(ProductionDatabaseUtils util) throws SQLException, IOException;
	}

	/**
	 * Owner of the dialogs and file choosers, which are also placed relative to it.
	 */
	private final Frame parent;

	public ProductionDatabaseMenu(Frame parent) {
		super("Production DB");
		this.parent = parent;
		item("Connect...", e -> connect());
		item("Connect as...", e -> connectAs());
		item("MySQL server...", e -> serverSettings());
		// Separates the connection items above from the database operations below.
		addSeparator();
		item("Set up tables", e -> setupTables());
		item("Import production log file...", e -> importLogFile());
		item("Export to SQLite...", e -> exportToSQLite());
	}

	private void item(String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		add(item);
	}

	private void connect() {
		DBCredentials dialog = new DBCredentials(parent, true, true, true, true);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	/**
	 * Connects to the MySQL server saved by DBCredentials (or the default one) as the user typed.
	 */
	private void connectAs() {
		MySqlCredentialsDialog credentials = new MySqlCredentialsDialog();
		// A null username ends the action before any setting is read or any task is queued.
		if (credentials.getUsername() == null) {
			return;
		}
		MySQLSettings saved = UserSettings.get(MySQLSettings.class, true);
		// A null or empty saved address falls back to the default: for example, ServerAddress ""
		// connects to ProductionDatabaseUtils.defaultDbPath.
		String address = Tools.isNullOrEmpty(saved.ServerAddress) ? ProductionDatabaseUtils.defaultDbPath : saved.ServerAddress;
		execute(util -> util.setDatabase(address, credentials.getUsername(), credentials.getPassword()),
				"Connected to " + address + " as " + credentials.getUsername());
	}

	private void serverSettings() {
		// The false flag makes the dialog modeless, so the frame stays usable while the server
		// settings are open.
		JDialog dialog = new JDialog(parent, "MySQL server", false);
		dialog.setContentPane(new com.belrarix.amm.client.gui.tools.mySQLServerGuiSettings());
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	private void setupTables() {
		// Nothing is queued unless the user confirms.
		if (ProdDBTools.getUserConfirm("Drop all tables of the production database and create them empty?")) {
			execute(util -> util.setupTables(), "The tables are set up");
		}
	}

	private void importLogFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Import production log file");
		chooser.setFileFilter(new FileNameExtensionFilter("Production log file (.csv)", "csv"));
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			execute(util -> ProductionDatabaseLogImporter.importCsvLogFile(file, util, true, false), "Imported " + file.getName());
		}
	}

	private void exportToSQLite() {
		String type = ProdDBTools.getUserText("Product type id (-1 for all):", "-1");
		// Each prompt is asked only when the one before it gave an answer. A null at any step
		// leaves last null and ends the export, and the last id defaults to the first.
		String first = (type == null) ? null : ProdDBTools.getUserText("First device id:");
		String last = (first == null) ? null : ProdDBTools.getUserText("Last device id:", first);
		if (last == null) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Export to SQLite");
		chooser.setFileFilter(new FileNameExtensionFilter("Production Database file (.db)", "db"));
		if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// The type text is parsed inside the task, so only when the task runs; "-1" becomes
			// -1, which the prompt describes as all types.
			execute(util -> util.exportSQLiteProductionDB(file, Integer.parseInt(type.trim()), first, last), "Exported to " + file.getName());
		}
	}

	/**
	 * Runs the operation on the task pool; the task commits or rolls back, and shows a failure.
	 */
	private void execute(Operation operation, String successText) {
		DatabaseTaskPool.executeTask(new DatabaseTask() {
			@Override
			protected void task() throws SQLException, IOException {
				operation.run(ProductionDatabaseUtils.getInstance());
			}

			@Override
			protected void done(boolean success) {
				// successText was built when the action ran, so it names the file or address
				// chosen then.
				if (success) {
					ProdDBTools.info(successText);
				}
			}
		});
	}
}
