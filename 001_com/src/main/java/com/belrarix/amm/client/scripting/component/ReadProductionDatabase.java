/*
 * Selects the production database behind ProductionDatabaseUtils' shared instance: either a MySQL
 * server reached with a user name and password, or an SQLite file taken from the external file
 * repository. Every option is read through getArgText, so values pass through substitute text
 * expansion and the substitute text repository must be set before runComponent. MySQL is the
 * default branch because the switch option defaults to "true". The file branch may prompt the user
 * when the file is missing and prompting is allowed. SQL, security and encoding failures are
 * logged and rethrown as a SequenceException.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.production.mySQLCrypto;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadProductionDatabase extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(ReadProductionDatabase.class);
    private static final String DB_FILE = "dbFile";
    private static final String ALLOW_USER_SET_SQLite_FILE = "allowUserSetFile";
    /**
     * The option key itself is the text "true", so a script selects the SQLite branch with "-true
     * false", as getHelpText describes.
     */
    private static final String USE_MYSQL = "true";
    private static final String mySQL_USER = "Username";
    private static final String mySQL_PASS = "Password";
    protected static final String COMPONENT_NAME = "Read Production DB";
    private ProductionDatabaseUtils util;

    public ReadProductionDatabase(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        // Defaults are stored before option parsing, so any option the script omits keeps these
        // values; the file name is the key passed to the external file repository.
        inputArgsMap.put(DB_FILE, "proddata.db");
        inputArgsMap.put(ALLOW_USER_SET_SQLite_FILE, "true");
        inputArgsMap.put(USE_MYSQL, "true");
        inputArgsMap.put(mySQL_USER, "Username");
        inputArgsMap.put(mySQL_PASS, "Password");
    }

    @Override
    public String getHelpText() {
        return "Selects the production database: MySQL with [" + mySQL_USER + "] and [" + mySQL_PASS + "]\n"
                + "when [-" + USE_MYSQL + " true] (the MySQL switch option is itself named \"" + USE_MYSQL + "\"),\n"
                + "else the SQLite file [" + DB_FILE + "] of the external file repository,\n"
                + "asking the user for it when [" + ALLOW_USER_SET_SQLite_FILE + "] is true.";
    }

    @Override
    public void runComponent() throws SequenceException {
        try {
            // Boolean.parseBoolean treats anything other than "true", in any letter case, as
            // false, so a value such as "yes" also selects the SQLite branch.
            if (!Boolean.parseBoolean(getArgText(USE_MYSQL))) {
                //check if DB file exist
                String dbFilename = getArgText(DB_FILE);
                File dbFile = getExternalFileRepos().getFile(dbFilename);
                if (dbFile == null) {
                    if (Boolean.parseBoolean(getArgText(ALLOW_USER_SET_SQLite_FILE))) { //if allowed, then ask user to provide
                        if (!Boolean.parseBoolean(getArgText(USE_MYSQL))) {
                            log.debug("No DB file was set in External File Repos. Allow user to set DB file");
                            // On success the file is fetched again, because the prompt only
                            // reports whether a file was set.
                            if (getExternalFileRepos().promptUserForFile(dbFilename, false)) {
                                //get again
                                dbFile = getExternalFileRepos().getFile(dbFilename);
                            } else {
                                log.debug("User cancelled setting prod DB");
                            }
                        }
                    }
                }
                // The file is still null both when prompting is disabled and when the user
                // cancelled, so either case ends the step.
                if (dbFile == null) {
                    throw new SequenceException("No Production Database file set");
                }

                util = ProductionDatabaseUtils.getInstance();
                util.setDatabase(dbFile);
            } else {
                // The defaults are non-empty, so these checks fail only when the script's value,
                // after substitution, is empty text.
                if (getArgText(mySQL_USER).isEmpty()) {
                    throw new SequenceException("No mySQL username was set");
                }
                if (getArgText(mySQL_PASS).isEmpty()) {
                    throw new SequenceException("No mySQL password was set");
                }

                util = ProductionDatabaseUtils.getInstance();
                // The server of the tool's settings; null (none or default there) is the default DB.
                SequenceSettings settings = UserSettings.get(SequenceSettings.class);
                // The password reaches ProductionDatabaseUtils only after passing through
                // mySQLCrypto.encrypt as a char array; that call's security and encoding
                // exceptions land in the catch below.
                util.setDatabase(settings == null ? null : settings.getProductionDBURL(), getArgText(mySQL_USER), mySQLCrypto.encrypt(getArgText(mySQL_PASS).toCharArray()));
            }
        } catch (SQLException | GeneralSecurityException | UnsupportedEncodingException ex) {
            // The underlying exception survives only in this log entry; the thrown
            // SequenceException has a generic message and no cause.
            log.info("Error occurred while accessing Production DB:", ex);
            throw new SequenceException("Failed reading data from Production Database");
        }
    }

    @Override
    public SequenceStepComponent.RunCondition getRunCondition() {
        return RunCondition.EndOfStep;
    }

    @Override
    protected boolean dependsOnUserInput() {
        // False even though the file branch can prompt the user, so getEstimatedTimeAgain reports
        // 10 rather than DEFAULT_USER_WAIT_TIME.
        return false;
    }

}
