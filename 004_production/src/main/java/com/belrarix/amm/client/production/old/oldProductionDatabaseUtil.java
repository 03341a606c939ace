/*
 * Stores production records, product types and an audit log in a SQLite file, all through one
 * shared instance of the class below. Every query first goes through ensureOpenConnection, which
 * opens a JDBC connection when none is open and then claims a cooperative lock kept in row 1 of
 * the dblock table. Another user's lock either refuses the connection or, when that row has
 * allowRead set, leaves this instance in read-only mode. Write methods ask for write access, which
 * drops a read-only connection and tries the lock again. Most changes also add a row to the log
 * table through writeLog. IDs arrive as text and are turned into longs, with -1 standing for "no
 * id".
 */
package com.belrarix.amm.client.production.old;

import com.belrarix.amm.client.production.ProductionProductType;
import com.belrarix.amm.common.Tools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one JDBC connection plus the lock state for it. Callers are expected to call release()
 * when they are done, so that the dblock row is unlocked and other users can get write access.
 */
public class oldProductionDatabaseUtil {

	private static Logger log = LoggerFactory.getLogger(oldProductionDatabaseUtil.class);
	
	/**
	 * Used when setDatabase gets null. setupTables compares the current path with this value and
	 * refuses to drop and recreate tables on it.
	 */
	private static final String defaultDbPath = "//fileserver.example/DP-udvikling/_SmartAMM system/Production DB/productionDatabase.db";
	
	/**
	 * Created on the first getInstance call. If the SQLite driver cannot be loaded it stays null,
	 * and the next getInstance call tries again.
	 */
	private static oldProductionDatabaseUtil instance = null;
	/**
	 * One parser shared by readLog, readProdData and getProductTypes to turn the JSON text in
	 * their params columns back into maps.
	 */
	private static JSONParser jsonParser = new JSONParser();
	
	/**
	 * Null while no connection is open. ensureOpenConnection opens a new one only when this is
	 * null, so an open connection is reused by every later call until release closes it.
	 */
	private Connection connection = null;
	/**
	 * Every connection opens this path. setDatabase releases the old connection before changing
	 * it, so a change takes effect on the next query.
	 */
	private String dbPath = defaultDbPath;

	/**
	 * Written into new lock rows, and compared with the lock row's user in unlock, so only a lock
	 * written under the same string is cleared. By default it is "user@host", for example
	 * "builder@ws01".
	 */
	private String user;
	/**
	 * Combined with user by oldProductionLogEntry.getAuthor to form the author of log rows written
	 * through getLogAuthor. It starts as null.
	 */
	private String toolName;
	
	/**
	 * Set to true in lock() when another user's lock allows reading. It is set back to false when
	 * the connection is released, so the next connection decides access again.
	 */
	private boolean readOnly = false;

	
	//---------//
	//  INIT   //
	//---------//	
	private oldProductionDatabaseUtil() {
		// Fills user with the local account and host name, so a lock can be written before any
		// caller sets a user.
		setUserAndHost(null);
		toolName = null;
	}

	
	/**
	 * Lazy singleton accessor. It returns null when the JDBC driver could not be loaded, so
	 * callers must handle a null result.
	 */
	public static oldProductionDatabaseUtil getInstance() {
		if (instance == null) {
			instance = getNewInstance();
		}
		return instance;
	}
	

	/**
	 * Loads the SQLite JDBC driver class so that DriverManager can resolve "jdbc:sqlite:" URLs,
	 * and returns null if that fails. Export and import also use it to get separate instances for
	 * a second file; those never replace the shared instance.
	 */
	private static oldProductionDatabaseUtil getNewInstance() {
		oldProductionDatabaseUtil instance = new oldProductionDatabaseUtil();
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			log.error("Could not load JBDC class: ", e);
			return null;
		}
		
		return instance;
	}
	
	
	//-------------//
	//  DB Access  //
	//-------------//
	public void setDatabase(File dbFile) throws SQLException {
		// Releases with unlocking first, so a lock held on the old file is cleared before the path
		// moves to another file. Without this the old file would stay locked.
		release(true);
		if (dbFile == null) {
			this.dbPath = defaultDbPath;
			log.debug("Using default DB path");
		} else {
			this.dbPath = dbFile.getPath();
		}
		
		log.debug("Database path set to: " + this.dbPath);
	}
	

	/**
	 * Builds the default user string. If the host name cannot be resolved, "Unknown" is used, so
	 * the result is always account@host and never null.
	 */
	private String getUserAndHost() {
		String pcName = null;
		try {
			pcName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.warn("Failed to determine the pcName: ", e);
			pcName = "Unknown";
		}
		String userName = System.getProperty("user.name");
		
		StringBuilder userAndHost = new StringBuilder();
		userAndHost.append(userName);
		userAndHost.append('@');
		userAndHost.append(pcName);
		
		return(userAndHost.toString());
	}
	
	
	/**
	 * The author text for log rows written by this instance. Entries copied by import keep their
	 * own author instead.
	 */
	private String getLogAuthor() {
		return oldProductionLogEntry.getAuthor(this.user, this.toolName);
	}
	
	
	/**
	 * Passing null restores the default "user@host". Any other value replaces it and is used from
	 * then on both for lock ownership and for log authorship.
	 */
	public void setUserAndHost(String user) {
		if (user == null) {	
			this.user = getUserAndHost();
			log.debug("User set to default [{}]", this.user);
		} else {
			this.user = user;
			log.debug("User overwritten to [{}]", this.user);
		}
	}
	
	
	public void setToolName(String toolName) {
		this.toolName = toolName;
		log.debug("Tool name set to [{}]", toolName);
	}
	
	
	/**
	 * Public wrapper that unlocks (when this user holds the lock) and closes the connection. A
	 * SQLException is logged and turned into a false return value, so callers never see it.
	 */
	public boolean release() {
		try {
			release(true); // If locked by this user, unlock
		} catch (SQLException e) {
			log.warn("Failed releasing database:", e);
			return false;
		}
		return true;
	}
	

	/**
	 * True when a connection is open and was not downgraded to read-only. A connection opened by
	 * setupTables or export without the locking step also counts.
	 */
	public boolean haslock() {
		return this.connection != null && !this.readOnly;
	}
	
	
	/**
	 * requireUnlock is false whenever the lock is not ours to clear: after a refused lock, after a
	 * read-only session, or after a temporary connection opened only to read the lock row. Either
	 * way the connection is closed and the read-only state is reset.
	 */
	private void release(boolean requireUnlock) throws SQLException {
		if (this.connection != null) {

			// A read-only connection exists only because another user holds the lock, so unlocking
			// is skipped in that case. Otherwise unlock checks the row's user before clearing it.
			if (requireUnlock && !this.readOnly) {
				// If locked by this user, unlock
				unlock();
			}
			
			this.connection.close();
			this.connection = null;
			// Cleared so that the next connection runs the lock decision again instead of carrying
			// over read-only mode.
			this.readOnly = false;
			log.trace("Connection to SQLite DB [{}] released", this.dbPath);
		}		
	}

	
	/**
	 * Both helpers require the lock. The write variant refuses a lock row that is locked even when
	 * reads are allowed; the read variant accepts it as read-only.
	 */
	private void ensureWriteConnection() throws SQLException {
		ensureOpenConnection(true, true);
	}
	
	
	private void ensureReadConnection() throws SQLException {
		ensureOpenConnection(true, false);
	}
	
	
	/**
	 * Example: a read-only connection exists and a write is requested. It is released without
	 * unlocking because the lock belongs to someone else, then reopened, and lock(true) throws if
	 * the other user still holds the lock. A connection that already has write access is reused
	 * with no lock check at all.
	 */
	private void ensureOpenConnection(boolean requireLock, boolean allowWrite) throws SQLException {
		
		
		if ((this.connection != null) && (allowWrite) && (this.readOnly)) {
			log.debug("Current connection only has read access, but write access is required. Release connection and try again");
			release(false); // Connection && lock released
		}
		
		if (this.connection == null) {
			
			openConnection(); // Connection is opened
			
			// Only setupTables and export pass requireLock false. Both work on files whose dblock
			// row may be missing or may be a locked copy.
			if (requireLock)
				lock(allowWrite); // Only lock if lock required
		}
	}
	
	
	/**
	 * Connects to whatever file dbPath names. The lock and the tables are handled separately by
	 * lock and setupTables.
	 */
	private void openConnection() throws SQLException {
		this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.dbPath);
		log.trace("Connection to SQLite DB [{}] opened", this.dbPath);
	}
	
	
	/**
	 * Clears the locked flag of row 1 only when that row is locked under this instance's user
	 * string. A lock held by anyone else is left alone with a warning and no exception.
	 */
	private void unlock() throws SQLException {
		
		// Read the current lock entry
		oldProductionDatabaseLockEntry lockEntry = readLockEntry();
		if ((lockEntry == null) || (!lockEntry.isLocked())){
			log.info("Database [{}] is not locked", this.dbPath);
			return;
		}
		
		if (!this.user.equals(lockEntry.getUser())) {
			log.warn("Database is locked by {}. Cannot unlock it", lockEntry.getUser());
			return;
		}
		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		// The row is kept with locked=0. The next lock() call sees it as unlocked, deletes it and
		// inserts a fresh one.
		statement.executeUpdate("update dblock set locked=0 where rowid=1");
		statement.close();
		log.trace("Database [{}] unlocked", this.dbPath);
	}

	
	/**
	 * Three cases come from row 1. If it is locked and write access is needed or reads are not
	 * allowed, the call throws. If it is locked with allowRead set, the connection becomes
	 * read-only and no row is written. Otherwise any stale row is deleted and a new lock is
	 * inserted. The user is not compared here, so a row still locked under this instance's own
	 * user also refuses write access.
	 */
	private void lock(boolean requireRW) throws SQLException {	
		
		oldProductionDatabaseLockEntry lockEntry = readLockEntry();
		if (lockEntry != null) {
			if (lockEntry.isLocked() && (requireRW || !lockEntry.isAllowRead())) {
				log.info("Cannot lock database ["  + this.dbPath + "]. Locked by {} at time {}", lockEntry.getUser(), lockEntry.getTimeText());
				// Closes the connection before throwing, so the field is null again and the next
				// ensure call retries the whole open-and-lock sequence.
				release(false);
				throw new SQLException("Cannot lock database. Locked by " + lockEntry.getUser() + " at time " + lockEntry.getTimeText());
			}
			// Locked for read?
			else if (lockEntry.isLocked() && lockEntry.isAllowRead()) {
				log.debug("Database is locked by {} at time {} for writing, but read is allowed", lockEntry.getUser(), lockEntry.getTimeText());
				this.readOnly = true;
			}
			// Not locked
			else {
				log.trace("Database is not locked. Deleting old lock entry");
				Statement statement = this.connection.createStatement();
				statement.setQueryTimeout(30);  // set timeout to 30 sec.

				// With the only row deleted the table is empty, so SQLite gives the following
				// insert rowid 1 again. That keeps every "rowid=1" query pointing at the current
				// lock.
				statement.executeUpdate("delete from dblock where rowid=1");
				statement.close();
			}
		}
		else {
			log.debug("Database is not locked and has not previously been used");
		}
		
		
		// A new lock row is written only for a connection that is not read-only. It always starts
		// with allowRead false, so other users are refused until allowReadOnly sets the flag.
		if (this.readOnly == false) {
			// write new lock
			PreparedStatement preparedStatement = this.connection.prepareStatement("insert into dblock (locked,allowRead,time,user) values (?,?,?,?)");
			preparedStatement.setQueryTimeout(30);  // set timeout to 30 sec.
			preparedStatement.setBoolean(1, true); 
			preparedStatement.setBoolean(2, false); 
			preparedStatement.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			preparedStatement.setString(4, this.user);
			preparedStatement.executeUpdate();
			log.trace("Database locked");
			preparedStatement.close();
		}
	}
	
	
	/**
	 * Can be called with no connection open: it then opens a temporary one, reads row 1 and closes
	 * it again without unlocking. It returns null when the table has no row 1.
	 */
	public oldProductionDatabaseLockEntry readLockEntry() throws SQLException {
		
		// Connection is opened if it is only for reading the lock entry
		boolean openedConnection = false;
		if (this.connection == null) {
			openConnection();
			openedConnection = true;
		}
		
		// Read the lock entry	
		oldProductionDatabaseLockEntry lockEntry = null;
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		ResultSet resultSet = statement.executeQuery("select * from dblock where rowid=1");
		if(resultSet.next()) {
			lockEntry = new oldProductionDatabaseLockEntry();
			lockEntry.setAllowRead(resultSet.getBoolean("allowRead"));
			lockEntry.setLocked(resultSet.getBoolean("locked"));
			lockEntry.setTime(new java.util.Date(resultSet.getDate("time").getTime()));
			lockEntry.setUser(resultSet.getString("user"));
		}
		statement.close();

		// Connection is released if it is only for reading the lock entry
		if (openedConnection)
			release(false);
		
		return lockEntry;
	}
	
	
	/**
	 * Takes the write lock, which writes a fresh row with locked=1 and allowRead=0. It then sets
	 * allowRead=1 and closes without unlocking. The file is left locked for writing but readable,
	 * for example the exported copy, which other users then open read-only.
	 */
	protected void allowReadOnly() throws SQLException {
		ensureWriteConnection();
		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		statement.executeUpdate("update dblock set allowRead=1 where rowid=1");
		log.debug("Database [{}] read only access set to true", this.dbPath);
		statement.close();

		release(false);
	}
	
	
	/**
	 * Adds ".db" when it is missing, so "batch7" becomes "batch7.db". An existing file is never
	 * touched and gives false. Otherwise this shared instance is switched to the new file and the
	 * empty schema is created in it.
	 */
	public boolean createEmptyDatabase(String dstDb) throws SQLException {
		if (!dstDb.endsWith(".db"))
			dstDb += ".db";
		
		File dstFile = new File(dstDb);
		if (dstFile.exists()) {
			log.debug("It's allowed to overwrite other files");
			return false;
		}
		
		setDatabase(dstFile);
		setupTables();
		return true;
	}
	
	
	/**
	 * Drops and recreates every table, so any data already in the file is lost. The guard below
	 * keeps this from running against the default path.
	 */
	protected void setupTables() throws SQLException {
		
		// Check defaultDb to avoid destroying production databases by mistake
		if (defaultDbPath.equals(this.dbPath))
			throw new SQLException("It is not allowed to Setup Tables on defaultDb [" + defaultDbPath + "]");
		
		
		// Opens with write access but without locking, because dblock may not exist yet in a new
		// file and reading the lock row would fail.
		ensureOpenConnection(false, true);
		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		      
		//
		// dblock table
		//		
		statement.executeUpdate("drop table if exists dblock");
		// dblock starts empty, so the first lock() call on this file takes the "not previously
		// used" branch.
		statement.executeUpdate(
				"create table dblock (locked boolean, allowRead boolean, time date, user string)");
		
		
		//
		// proddata table
		//		
		statement.executeUpdate("drop table if exists proddata");
		// No unique constraints are declared. The uniqueness of deviceId and secAddr depends only
		// on the checks in createProdData, editProdData, setSecondaryAddress and setDeviceId.
		statement.executeUpdate(
				"create table proddata (deviceId long, secAddr long, productTypeId integer, params string, labelIdCnt integer, labelSecIdCnt integer, labelInfoCnt integer)");

		//
		// producttype table
		//		
		statement.executeUpdate("drop table if exists producttype");
		statement.executeUpdate(
				"create table producttype (id integer primary key, name string, primaryAddrStart long, primaryAddrEnd long, secAddrStart long, secAddrEnd long, params string)");
		
		
		//
		// log table
		//		
		statement.executeUpdate("drop table if exists log");
		statement.executeUpdate(
				"create table log (deviceId long, time date, logType string, author string, params string, comment string)");

		
		//
		// Indexing
		//
		statement.executeUpdate("create index log_deviceId_index on log(deviceId asc)");
		statement.executeUpdate("create index log_timestamp_index on log(time asc)");
		statement.executeUpdate("create index proddata_deviceId_index on proddata(deviceId asc)");
		statement.executeUpdate("create index proddata_secAddr_index on proddata(secAddr asc)");
		statement.executeUpdate("create index proddata_unprinted_index on proddata(deviceId, productTypeId, labelIdCnt, labelSecIdCnt, labelInfoCnt)");
		
		log.info("Tables setup");
		statement.close();
		// No lock was taken for the setup, so the connection is closed without unlocking.
		release(false);
	}

		
	public boolean logExists(oldProductionLogEntry logEntry) throws SQLException {
		return logExists(logEntry.getDeviceId(), logEntry.getTimestamp(), logEntry.getLogType(), logEntry.getAuthor(), logEntry.getParams());
	}
		
	
	/**
	 * Looks for a row with all five values equal. An empty deviceId becomes -1, and null params
	 * are compared as "". Params are compared as JSON text produced in map iteration order, so the
	 * same pairs in a different order do not match.
	 */
	public boolean logExists(String deviceId, java.util.Date timestamp, oldLogType logType, String author, Map<String, String> params) throws SQLException {
		long deviceIdLong = convertIdToLong(deviceId, true);
		
		ensureReadConnection();
		
		// Read access is enough here, so this works while another user holds a lock with allowRead
		// set.
		PreparedStatement prepStmt = this.connection.prepareStatement(
				"select 1 from log where deviceId=? and time=? and logType=? and author=? and params=?");
		prepStmt.setQueryTimeout(30);
		prepStmt.setLong(1, deviceIdLong);
		prepStmt.setDate(2, new java.sql.Date(timestamp.getTime()));
		prepStmt.setString(3, logType.toString());
		prepStmt.setString(4, author);
		
		if (params != null) {
			prepStmt.setString(5, JSONValue.toJSONString(params));
		} else {
			prepStmt.setString(5, "");
		}

		boolean logExists = prepStmt.executeQuery().next();
		
		log.trace("Log entry for device id [{}] {}", deviceId, logExists ? "exists" : "does not exist");
		prepStmt.close();
		return logExists;	
	}
	
	
	/**
	 * Stamps the current time and this instance's author. Callers use it for their own changes.
	 */
	public void writeLog(String deviceId, oldLogType logType, Map<String, String> params, String comment) throws SQLException {
		writeLog(deviceId, new java.util.Date(), logType, getLogAuthor(), params, comment);
	}
	
	
	/**
	 * Keeps the entry's original timestamp and author. importDatabase uses this to copy log rows
	 * from another file unchanged.
	 */
	public void writeLog(oldProductionLogEntry logEntry) throws SQLException {
		writeLog(logEntry.getDeviceId(), logEntry.getTimestamp(), logEntry.getLogType(), logEntry.getAuthor(), logEntry.getParams(), logEntry.getComment());
	}
	
	
	/**
	 * An empty deviceId is stored as -1. Product type, bulk create and export entries use this,
	 * and readProdTypeLogs selects exactly these rows. Id conversion and the write lock happen
	 * before the null log type check, so a lock can be taken even though the call then throws.
	 */
	public void writeLog(String deviceId, java.util.Date timestamp, oldLogType logType, String author, Map<String, String> params, String comment) throws SQLException {	
		long deviceIdLong = convertIdToLong(deviceId, true);
		
		ensureWriteConnection();
		

		if (logType == null)
			throw new SQLException("Cannot write log for null log type");
		
		PreparedStatement prepStmt = this.connection.prepareStatement(
				"insert into log (deviceId,time,logType,author,params,comment) values (?,?,?,?,?,?)");
		prepStmt.setQueryTimeout(30);
		prepStmt.setLong(1, deviceIdLong);
		prepStmt.setDate(2, new java.sql.Date(timestamp.getTime()));
		prepStmt.setString(3, logType.toString());
		prepStmt.setString(4, author);
		
		// Null params are stored as "". The readers skip parsing empty text, so such an entry
		// reads back with no params set.
		if (params != null) {
			prepStmt.setString(5, JSONValue.toJSONString(params));
		} else {
			prepStmt.setString(5, "");
		}

		prepStmt.setString(6, comment);
		
		log.debug("Writing log of type [{}] for device [{}]", logType, deviceId);
		prepStmt.executeUpdate();
		prepStmt.close();
	}


	public String getDefaultDbPath() {
		return defaultDbPath;
	}
	
	
	/**
	 * Counts devices by secAddr within each product type's secondary range. Results are keyed by
	 * the product type objects that were passed in.
	 */
	public Map<oldProductionProductType, Long> getNumDevicesInSecondaryRange(oldProductionProductType ...productTypes) throws SQLException {
		Map<oldProductionProductType, Long> result = new HashMap<oldProductionProductType, Long>();
		
		for (oldProductionProductType productType : productTypes) {
			Long numDevices = this.getNumDevicesInRange(productType.getSecondaryAddrStartLong(), productType.getSecondaryAddrEndLong(), false);
			result.put(productType, numDevices);
		}
		
		return result;
	}
	
	
	/**
	 * Same as the secondary version, but counts by deviceId within each type's primary range.
	 */
	public Map<oldProductionProductType, Long> getNumDevicesInPrimaryRange(oldProductionProductType ...productTypes) throws SQLException {
		Map<oldProductionProductType, Long> result = new HashMap<oldProductionProductType, Long>();
		
		for (oldProductionProductType productType : productTypes) {
			Long numDevices = this.getNumDevicesInRange(productType.getPrimaryAddrStartLong(), productType.getPrimaryAddrEndLong(), true);
			result.put(productType, numDevices);
		}
		
		return result;
	}
	
	
	/**
	 * Example: start=1000, end=1099 counts the rows whose column lies in 1000..1099 inclusive. A
	 * negative start, an end equal to or below the start, or a start of 0 paired with an end of 0
	 * returns 0 without touching the database. useDeviceId picks the column.
	 */
	public Long getNumDevicesInRange(Long startAddr, Long endAddr, boolean useDeviceId) throws SQLException {
		Long numDevices = 0L;
		
		String selection = (useDeviceId ? "deviceId" : "secAddr");
		
		// Sanity check
		if (startAddr >= 0 && endAddr > startAddr) {
			
			ensureReadConnection();
			
			String sqlCmd = "SELECT COUNT(*) FROM proddata WHERE " +
					selection + " BETWEEN ? AND ?";
						
			PreparedStatement prepStmt = this.connection.prepareStatement(sqlCmd);
			
			log.debug("Retrieving amount of devices within the range " 
					+ Tools.get64bitIdAsString(startAddr) + " - " + Tools.get64bitIdAsString(endAddr));

			prepStmt.setLong(1, startAddr);
			prepStmt.setLong(2, endAddr);
			prepStmt.setQueryTimeout(30);

			ResultSet rs = prepStmt.executeQuery();
		

			if (rs.next())
				numDevices = rs.getLong(1);
			prepStmt.close();
		}

		return(numDevices);
	}
	
	
	
	/**
	 * A label counts as unprinted when all three counters are 0. Only an explicit null argument
	 * selects all types; calling with no arguments passes an empty array and takes the second
	 * branch.
	 */
	public Map<Integer, Integer> getNumUnprintedLabels(oldProductionProductType ...productTypes) throws SQLException {
		ensureReadConnection();
		
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		
		PreparedStatement prepStmt;
		
		if (productTypes == null){
			
			prepStmt = this.connection.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM " +
					"proddata WHERE (labelIdCnt = 0) and (labelSecIdCnt = 0) and (labelInfoCnt = 0) GROUP by productTypeId");
							
			log.debug("Retrieving amount of unprinted labels of all product type(s)");
			
		} else {
			String prodTypes = "";
			for (oldProductionProductType type : productTypes){
				// Each requested type is set to 0 first, so types with no matching rows still
				// appear. Example: types 3 and 5 with four unprinted rows of type 3 give {3=4,
				// 5=0} after putAll.
				result.put(type.getId(), 0);
				if (prodTypes.isEmpty())
					prodTypes = Integer.toString(type.getId());
				else
					prodTypes = prodTypes + "," + Integer.toString(type.getId());
			}
			
			// The type ids are ints joined with commas, for example "3,5", and placed directly in
			// the IN list.
			prepStmt = this.connection.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM " +
					"proddata WHERE (productTypeId in (" + prodTypes + ")) and "
					+ "((labelIdCnt = 0) and (labelSecIdCnt = 0) and (labelInfoCnt = 0))"
					+ " GROUP by productTypeId");
				
			log.debug("Retrieving amount of unprinted labels for the following production type(s): ["+ prodTypes +"]");
		}

		prepStmt.setQueryTimeout(30);
		ResultSet rs = prepStmt.executeQuery();
	
		result.putAll(getLableAmount(rs));
		
		prepStmt.close();
		
		return result;
	}
	
	
	/**
	 * Reads the count by the column label "count(labelIdCnt)", which SQLite uses as the name of
	 * the unaliased expression. Both label queries must keep that expression exactly.
	 */
	private Map<Integer, Integer> getLableAmount(ResultSet rs) throws SQLException{
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		while (rs.next()) {
			result.put(rs.getInt("productTypeId"), rs.getInt("count(labelIdCnt)"));
		}
		
		return result;	
	}
	
	
	/**
	 * A row counts as printed when any of the three counters is above 0, so every row is either
	 * printed or unprinted. Zeros are filled in and merged the same way as for unprinted labels.
	 */
	public Map<Integer, Integer> getNumPrintedLabels(oldProductionProductType... productTypes) throws SQLException {
		ensureReadConnection();
		
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		
		PreparedStatement prepStmt;
		
		if (productTypes == null){
			
			prepStmt = this.connection.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM " +
					"proddata WHERE (labelIdCnt > 0) or (labelSecIdCnt > 0) or (labelInfoCnt > 0) GROUP by productTypeId");
							
			log.debug("Amount of printed labels of all product types");
			
		} else {
			String prodTypes = "";
			for (oldProductionProductType type : productTypes){
				result.put(type.getId(), 0);
				if (prodTypes.isEmpty())
					prodTypes = Integer.toString(type.getId());
				else
					prodTypes = prodTypes + "," + Integer.toString(type.getId());
			}
			
			prepStmt = this.connection.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM " +
					"proddata WHERE (productTypeId in (" + prodTypes + ")) and "
					+ "((labelIdCnt > 0) or (labelSecIdCnt > 0) or (labelInfoCnt > 0))"
					+ " GROUP by productTypeId");
					
			log.debug("Amount of printed labels of type(ID): ["+ prodTypes +"]");
		}

		prepStmt.setQueryTimeout(30);
		ResultSet rs = prepStmt.executeQuery();
	
		result.putAll(getLableAmount(rs));

		
		prepStmt.close();
		
		return result;
	}

	
	/**
	 * Returns null when all three arguments are null. The dates filter only when both are given,
	 * and then the type filter is added if a type is also given. Otherwise the query filters by
	 * log type alone.
	 */
	public List<oldProductionLogEntry> readLog(oldLogType logType, java.util.Date start, java.util.Date end) throws SQLException {
		if (logType == null && start == null && end == null) {
			log.warn("Cannot read logs with all null input args");
			return null;
		}

		ensureReadConnection();
		
		log.debug("Reading logs of log type [" +logType+ "] from [{}] to [{}]", start, end);

		PreparedStatement prepStmt;
		if (logType != null && start != null && end != null) {
			prepStmt = this.connection.prepareStatement(
					"select * from log where logType = ? and time >= ? and time <= ? order by time");
		} else if (start != null && end != null) {
			prepStmt = this.connection.prepareStatement(
					"select * from log where time >= ? and time <= ? order by time");
		} else {
			prepStmt = this.connection.prepareStatement(
					"select * from log where logType = ? order by time");
		}

		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		
		// Placeholders are bound in the same order the chosen SQL names them: the type first (if
		// any), then start and end.
		int arg = 1;
		if (logType != null)
			prepStmt.setString(arg++, logType.toString());
		if (start != null && end != null) {
			prepStmt.setDate(arg++, new java.sql.Date(start.getTime()));
			prepStmt.setDate(arg++, new java.sql.Date(end.getTime()));
		}

		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionLogEntry> result = readLog(rs);
		prepStmt.close();
		return result;
	}

	
	/**
	 * Rows stored with deviceId -1 are the entries written with an empty device id, such as
	 * product type add/edit, bulk create and export.
	 */
	public List<oldProductionLogEntry> readProdTypeLogs() throws SQLException {
		ensureReadConnection();
		
		PreparedStatement prepStmt = this.connection.prepareStatement(
				"select * from log where deviceId=-1 order by time");
		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionLogEntry> result = readLog(rs);
		prepStmt.close();
		return result;
	}
	
	
	/**
	 * An empty id becomes -1 here, so it returns the same rows as readProdTypeLogs.
	 */
	public List<oldProductionLogEntry> readLog(String deviceId) throws SQLException {
		long deviceIdLong = convertIdToLong(deviceId, true);
		ensureReadConnection();
		
		log.debug("Reading logs for device [{}]", deviceId);
		
		PreparedStatement prepStmt = this.connection.prepareStatement(
				"select * from log where deviceId=? order by time");
		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		prepStmt.setLong(1, deviceIdLong);
		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionLogEntry> result = readLog(rs);
		prepStmt.close();

		return result;
	}
	
	
	/**
	 * Both ends are required and inclusive, and results are ordered by time, not by device. An
	 * empty end is rejected by convertIdToLong.
	 */
	public List<oldProductionLogEntry> readLog(String deviceIdStart, String deviceIdEnd) throws SQLException {
		long deviceIdStartLong = convertIdToLong(deviceIdStart, false);
		long deviceIdEndLong = convertIdToLong(deviceIdEnd, false);
		ensureReadConnection();
		
		log.debug("Reading logs for devices in range [{}:{}]", deviceIdStart, deviceIdEnd);
		
		PreparedStatement prepStmt = this.connection.prepareStatement(
				"select * from log where deviceId  >= ? and deviceId  <= ? order by time");
		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		prepStmt.setLong(1, deviceIdStartLong);
		prepStmt.setLong(2, deviceIdEndLong);
		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionLogEntry> result = readLog(rs);
		prepStmt.close();

		return result;
	}
	
	
	
	/**
	 * Reads the whole log table. importDatabase uses it to copy the logs of another file.
	 */
	private List<oldProductionLogEntry> readAllLogs() throws SQLException {
		ensureReadConnection();
		
		log.debug("Reading all logs");
		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.

		ResultSet rs = statement.executeQuery("select * from log order by time");
		List<oldProductionLogEntry> result = readLog(rs);
		statement.close();

		return result;

	}


	/**
	 * logType is mapped with valueOf, so a stored name that the enum does not know throws. Params
	 * that fail to parse are logged and left unset, and the row is still returned.
	 */
	private List<oldProductionLogEntry> readLog(ResultSet rs) throws SQLException {
		List<oldProductionLogEntry> result = new ArrayList<oldProductionLogEntry>();
		while(rs.next()) {
			
			oldProductionLogEntry logEntry = new oldProductionLogEntry();
			logEntry.setDeviceId(rs.getLong("deviceId"));
			logEntry.setTimestamp(new java.util.Date(rs.getDate("time").getTime()));
			logEntry.setAuthor(rs.getString("author"));
			logEntry.setLogType(oldLogType.valueOf(rs.getString("logType")));
			logEntry.setComment(rs.getString("comment"));
			
			try {
				String logParams = rs.getString("params");
				if (logParams != null && !logParams.isEmpty()) {
					logEntry.setParams((JSONObject)jsonParser.parse(logParams));
				}
			}
			catch (ParseException e) {
				log.warn("Failed parsing params for DB log:", e);
			}
			
			
			result.add(logEntry);
		}
		
		return result;
	}
	
	
	/**
	 * Keys that disappear or change go in with "-" and the old value; keys that are new or changed
	 * go in with "+" and the new value. Example: src {a=1,b=2}, dst {a=1,b=3,c=4} gives {-b=2,
	 * +b=3, +c=4}, with the removals listed first.
	 */
	private Map<String, String> getParameterDiff(Map<String, String> srcProdParams, Map<String, String> dstProdParams) {
		Map<String, String> diff = new LinkedHashMap<String, String>();
		
		String srcValue;
		String dstValue;
		
		// Find fields removed
		for (String key : srcProdParams.keySet()) {
			srcValue = srcProdParams.get(key);
			dstValue = dstProdParams.get(key);
			
			if ((dstValue != null) && (srcValue.equals(dstValue)))
				continue;
			
			diff.put('-' + key, srcValue);
		}
		
		// Find fields added
		for (String key : dstProdParams.keySet()) {
			srcValue = srcProdParams.get(key);
			dstValue = dstProdParams.get(key);
			
			if ((srcValue != null) && (dstValue.equals(srcValue)))
				continue;
			
			diff.put('+' + key, dstValue);
		}
		
		return diff;
	}
	
	
	/**
	 * Free-form params go in first. Built-in fields named by
	 * ProductionProductType.ProductTypeField then overwrite keys with the same name, and empty
	 * values are left out. Both sides of a diff are built the same way, so they are comparable.
	 */
	private Map<String, String> getProductTypeParameters(oldProductionProductType srcProdType) {
		Map<String, String> srcProdTypeParams = new LinkedHashMap<String, String>();
		
		// Get optional parameters
		if (srcProdType.getParams() != null)
			srcProdTypeParams.putAll(srcProdType.getParams());
		
		// Get built in parameters
		String value;
		for (ProductionProductType.ProductTypeField field : ProductionProductType.ProductTypeField.values()) {

			value = srcProdType.getFieldValue(field.toString());
			if ((value != null) && (!value.isEmpty())) {
				srcProdTypeParams.put(field.toString(), value);
			}
		}
		
		return srcProdTypeParams;
	}
	
	
	private Map<String, String> getProductTypeDiff(oldProductionProductType srcProdType, oldProductionProductType dstProdType) {
		Map<String, String> srcProdTypeParams = getProductTypeParameters(srcProdType);
		Map<String, String> dstProdTypeParams = getProductTypeParameters(dstProdType);
		
		return getParameterDiff(srcProdTypeParams, dstProdTypeParams);
	}
	

	/**
	 * Builds the comparable map for a production entry. Synonym fields are skipped so that one
	 * value is not reported twice under two names in the diff.
	 */
	private Map<String, String> getProdDataParameters(oldProductionDataEntry srcProdData) {		
		Map<String, String> srcProdParams = new LinkedHashMap<String, String>();
		
		// Get optional parameters
		if (srcProdData.getParams() != null)
			srcProdParams.putAll(srcProdData.getParams());
		
		// Get built in parameters
		String value;
		for (oldProductionDataEntry.ProductionDataField field : oldProductionDataEntry.ProductionDataField.values()) {

			// Skip synonym fields
			if (field.isSynonym())
				continue;
			
			value = srcProdData.getFieldValue(field.toString());
			if ((value != null) && (!value.isEmpty())) {
				srcProdParams.put(field.toString(), value);
			}
		}
		
		return srcProdParams;
	}
	
	
	private Map<String, String> getProdDataDiff(oldProductionDataEntry srcProdData, oldProductionDataEntry dstProdData) {
		Map<String, String> srcProdParams = getProdDataParameters(srcProdData);
		Map<String, String> dstProdParams = getProdDataParameters(dstProdData);
		
		return getParameterDiff(srcProdParams, dstProdParams);
	}
	
	
	/**
	 * The id must be non-empty, because convertIdToLong throws otherwise. Read access is enough.
	 */
	public boolean prodDataExists(String deviceId) throws SQLException {
		long deviceIdLong = convertIdToLong(deviceId, false);
		ensureReadConnection();
		
		PreparedStatement prepStmt = this.connection.prepareStatement("select 1 from proddata where deviceId=?");
		prepStmt.setQueryTimeout(30);
		prepStmt.setLong(1, deviceIdLong);
		
		boolean prodDataExists = prepStmt.executeQuery().next();
		
		
		log.trace("Production data entry for device id [{}] {}", deviceId, (prodDataExists ? "exists" : "does not exist"));
		prepStmt.close();
		return prodDataExists;	
	}
	
	
	/**
	 * Same check as prodDataExists, but on the secAddr column. The create and edit paths use it to
	 * keep secondary addresses unique.
	 */
	public boolean secondaryAddressExists(String secAddress) throws SQLException {
		long secAddressLong = convertIdToLong(secAddress, false);
		ensureReadConnection();
		
		PreparedStatement prepStmt = this.connection.prepareStatement("select 1 from proddata where secAddr=?");
		prepStmt.setQueryTimeout(30);
		prepStmt.setLong(1, secAddressLong);
		
		boolean secAddrExists = prepStmt.executeQuery().next();
		
		
		log.trace("Production data entry for secondary address [{}] {}", secAddress, (secAddrExists ? "exists" : "does not exist"));
		prepStmt.close();
		return secAddrExists;	
	}

	
	/**
	 * Returns the device id of the first row with this secondary address, passed through
	 * Tools.get64bitIdAsString, or null when no row has it.
	 */
	public String getDeviceId(String secAddress) throws SQLException{
		long secAddressLong = convertIdToLong(secAddress, false);
		ensureReadConnection();
		
		PreparedStatement prepStmt = this.connection.prepareStatement("select deviceId from proddata where secAddr=?");
		prepStmt.setQueryTimeout(30);
		prepStmt.setLong(1, secAddressLong);
		
		ResultSet rs = prepStmt.executeQuery();
		String devID = null;
		
		if (rs.next())
			devID = Tools.get64bitIdAsString(rs.getLong("deviceId"));
		
		prepStmt.close();
		return devID;		
	}
	
	
	/**
	 * Uses the current time. The log comment names the secondary address when one is set, and is
	 * empty otherwise.
	 */
	public void createProdData(oldProductionDataEntry prodEntry) throws SQLException {
		if (prodEntry == null) {
			log.warn("Cannot set null Production Data Entry");
			throw new SQLException("Cannot set null Production Data Entry");
		}
		
		String comment = "";
		if (prodEntry.getSecAddress() != null)
			comment = "Secondary Address: " + prodEntry.getSecAddress();
		
		createProdData(prodEntry, comment, new java.util.Date());
	}
	
	
	/**
	 * The write lock is taken before the checks, so the checks and the insert run on one locked
	 * connection. A -1 id means the field is unset and skips that check. Existing device ids and
	 * secondary addresses are refused, because the schema itself does not prevent duplicates.
	 */
	public void createProdData(oldProductionDataEntry prodEntry, String comment, java.util.Date timstamp) throws SQLException {
		if (prodEntry == null) {
			log.warn("Cannot set null Production Data Entry");
			throw new SQLException("Cannot set null Production Data Entry");
		}
		
		ensureWriteConnection();
			
		if ((prodEntry.getDeviceIdLong() != -1) && (prodDataExists(prodEntry.getDeviceId()))){
			log.debug("Production Data Entry with id [" + prodEntry.getDeviceId() + "] already exists. Cannot create it again");
			throw new SQLException("Production Data Entry [" + prodEntry.getDeviceId() + "] already exists");
		}
		
		if ((prodEntry.getSecAddressLong() != -1) && (secondaryAddressExists(prodEntry.getSecAddress()))){
			log.debug("Production Data Entry with secondary address [" + prodEntry.getSecAddress() + "] already exists. Cannot create it again");
			throw new SQLException("Production Data Entry with secondary address [" + prodEntry.getSecAddress() + "] already exists");
		}
		
		createProdDataNoCheck(prodEntry);
	
		// The log row uses the device id, or the secondary address when no device id is set. In
		// that case the log's deviceId column holds the secondary address value.
		writeLog(prodEntry.getDeviceId() != null 
				? prodEntry.getDeviceId()
				: prodEntry.getSecAddress(), 
				timstamp, 
				oldLogType.ProdDataCreate, 
				getLogAuthor(), 
				prodEntry.getParams(), 
				comment);

	}
	
	
	/**
	 * Assumes a write connection is already open and that the caller has done the checks. Unset
	 * ids are stored as -1.
	 */
	private void createProdDataNoCheck(oldProductionDataEntry prodEntry) throws SQLException {
		PreparedStatement prepStmt = this.connection.prepareStatement("insert into proddata (deviceId, secAddr, productTypeId, params, labelIdCnt, labelSecIdCnt, labelInfoCnt) values (?,?,?,?,?,?,?)");
		prepStmt.setQueryTimeout(30);
		prepStmt.setLong(1, prodEntry.getDeviceIdLong());
		prepStmt.setLong(2, prodEntry.getSecAddressLong());
		prepStmt.setInt(3, prodEntry.getProductTypeId());
		
		if (prodEntry.getParams() != null) {
			prepStmt.setString(4, JSONValue.toJSONString(prodEntry.getParams()));
		} else {
			prepStmt.setString(4, "");
		}
		prepStmt.setInt(5, prodEntry.getLabelIdCnt());
		prepStmt.setInt(6, prodEntry.getLabelSecIdCnt());
		prepStmt.setInt(7, prodEntry.getLabelInfoCnt());
		
		log.debug("Writing prod data for device {}", prodEntry.getDeviceId());
		prepStmt.executeUpdate();
		prepStmt.close();
	}
	
	
	public void editProdData(oldProductionDataEntry prodEntry, String comment) throws SQLException {
		editProdData(prodEntry, comment, false);
	}
	
	
	/**
	 * The row must already exist. A secondary address already used by another row is refused. With
	 * allowEmptyConflicts, a conflicting row that has no device id (-1) is deleted instead. The
	 * diff is computed from the stored row before the update and is logged afterwards.
	 */
	public void editProdData(oldProductionDataEntry prodEntry, String comment, boolean allowEmptyConflicts) throws SQLException {
		if (prodEntry == null) {
			log.warn("Cannot edit null Production Data Entry");
			throw new SQLException("Cannot edit null Production Data Entry");
		}
		
		String deviceId = prodEntry.getDeviceId();
		long deviceIdLong = convertIdToLong(deviceId, false);
		
		ensureWriteConnection();
			
		// Make sure prod data exists
		if (!prodDataExists(deviceId)){
			log.debug("Production Data Entry with id [" + deviceId + "] does not exists. Cannot edit it");
			throw new SQLException("Production Data Entry [" + deviceId + "] does not exists. Cannot edit it");
		}
		
		// Sec address of prod data should either be unique, 
		// or it should be linked to the same entry that is being edited
		if ((prodEntry.getSecAddressLong() != -1) && (secondaryAddressExists(prodEntry.getSecAddress()))){
			// Fetches the row that owns the address. If it is the entry being edited, the address
			// is simply kept.
			oldProductionDataEntry conflictProdData = getProdDataFromSecAddr(prodEntry.getSecAddress());
			if (conflictProdData.getDeviceIdLong() != prodEntry.getDeviceIdLong()) {
				
				if (allowEmptyConflicts && conflictProdData.getDeviceIdLong() == -1) {
					log.debug("Deleting existing empty Production Data Entry with secondary address [" + prodEntry.getSecAddress() + "]");
					deleteProdData(conflictProdData);
					
				} else {
					log.debug("Production Data Entry with secondary address [" + prodEntry.getSecAddress() + "] already exists. Cannot create it again");
					throw new SQLException("Production Data Entry with secondary address [" + prodEntry.getSecAddress() + "] already exists");
				}
			}
		}
			
		// Get diff between the two entries
		Map<String, String> diff = getProdDataDiff(getProdData(deviceId), prodEntry);
			
		// Update prod data
		PreparedStatement prepStmt = this.connection.prepareStatement("update proddata set productTypeId=?, secAddr=?, params=?, labelIdCnt=?, labelSecIdCnt=?, labelInfoCnt=?  where deviceId =?");
		prepStmt.setQueryTimeout(30);
		
		int i = 1;
		prepStmt.setInt(i++, prodEntry.getProductTypeId());
		prepStmt.setLong(i++, prodEntry.getSecAddressLong());
		if (prodEntry.getParams() != null) {
			prepStmt.setString(i++, JSONValue.toJSONString(prodEntry.getParams()));
		} else {
			prepStmt.setString(i++, "");
		}
		prepStmt.setInt(i++, prodEntry.getLabelIdCnt());
		prepStmt.setInt(i++, prodEntry.getLabelSecIdCnt());
		prepStmt.setInt(i++, prodEntry.getLabelInfoCnt());
		prepStmt.setLong(i++, deviceIdLong);
		
		log.debug("Updating prod data for device {}", deviceId);
		prepStmt.executeUpdate();
		prepStmt.close();
		
		// Log the diff
		writeLog(deviceId, oldLogType.ProdDataEdit, diff, comment);
	}

	
	/**
	 * The device must exist and the address must be unused anywhere, including on this device, so
	 * setting the same address again throws. The log records the new address in its comment.
	 */
	public void setSecondaryAddress(String deviceId, String secAddress) throws SQLException {
		long deviceIdLong = convertIdToLong(deviceId, false);
		long secAddressLong = convertIdToLong(secAddress, false);
		
		ensureWriteConnection();
			
		// Make sure prod data exists
		if (!prodDataExists(deviceId)){
			log.debug("Production Data Entry with id [" + deviceId + "] does not exists. Cannot edit it");
			throw new SQLException("Production Data Entry [" + deviceId + "] does not exists. Cannot edit it");
		}
		
		// Sec address must not be in use already
		if (secondaryAddressExists(secAddress)){
			log.debug("Production Data Entry with secondary address [" + secAddress + "] already exists. Cannot set it again");
			throw new SQLException("Production Data Entry with secondary address [" + secAddress + "] already exists");
		}
			
		// Update prod data
		PreparedStatement prepStmt = this.connection.prepareStatement("update proddata set secAddr=? where deviceId =?");
		prepStmt.setQueryTimeout(30);
		
		int i = 1;
		prepStmt.setLong(i++, secAddressLong);
		prepStmt.setLong(i++, deviceIdLong);
		
		log.debug("Setting secAddr to {} for device {}", secAddress, deviceId);
		prepStmt.executeUpdate();
		prepStmt.close();
		
		// Log the change
		writeLog(deviceId, oldLogType.ProdDataEdit, null, "New secondary address: " + secAddress);
	}
	
	
	/**
	 * The reverse of setSecondaryAddress: it gives a device id to a row found by its secondary
	 * address, provided that id is not already used. The log row goes under the new device id.
	 */
	public void setDeviceId(String secAddress, String deviceId) throws SQLException{
		long secAddressLong = convertIdToLong(secAddress, false);
		long deviceIdLong = convertIdToLong(deviceId, false);
		
		ensureWriteConnection();
			
		// Make sure prod data exists with sec address
		if (!secondaryAddressExists(secAddress)){
			log.debug("Production Data Entry secondary address [" + secAddress + "] does not exists. Cannot edit it");
			throw new SQLException("Production Data Entry with secondary address [" + secAddress + "] does not exists. Cannot edit it");
		}
		
		
		if (prodDataExists(deviceId)){
			log.debug("Production Data Entry with id [" + deviceId + "] already exists. Cannot set it again");
			throw new SQLException("Production Data Entry [" + deviceId + "] already exists");
		}	
			
		// Update prod data
		PreparedStatement prepStmt = this.connection.prepareStatement("update proddata set deviceId=? where secAddr =?");
		prepStmt.setQueryTimeout(30);
		
		int i = 1;
		prepStmt.setLong(i++, deviceIdLong);
		prepStmt.setLong(i++, secAddressLong);
		
		log.debug("Setting deviceId to {} for prod data with secondary address {}", deviceId, secAddress);
		prepStmt.executeUpdate();
		prepStmt.close();
		
		// Log the change
		writeLog(deviceId, oldLogType.ProdDataEdit, null, "New deviceId address: " + deviceId);
	}
	
	
	// *** WARNING *** //
	//  This method does not implement sanity checks. It is required that the method is initiated after thorough sanity checks were performed
	// *** WARNING *** //

	protected void bulkCreateProdData(oldProductionDataEntry prodEntry, String startId, String endId) throws SQLException {		
		// Inserts one row per id from startId to endId, both included, reusing a single prepared
		// statement. Only column 1 is bound again on each pass, so every row gets the same
		// secAddr, type, params and counters. Example: 500..502 gives three rows. An end below the
		// start inserts nothing but is still logged.
		ensureWriteConnection();
		long startIdLong = convertIdToLong(startId, false);
		long endIdLong = convertIdToLong(endId, false);
							
		log.info("Bulk creating prod data for range [{}-{}]. Warning: No sanity checks!", startId, endId);
		PreparedStatement prepStmt = this.connection.prepareStatement("insert into proddata (deviceId, secAddr, productTypeId, params, labelIdCnt, labelSecIdCnt, labelInfoCnt) values (?,?,?,?,?,?,?)");
		prepStmt.setQueryTimeout(30);
		
		prepStmt.setLong(2, prodEntry.getSecAddressLong());
		prepStmt.setInt(3, prodEntry.getProductTypeId());
		
		if (prodEntry.getParams() != null) {
			prepStmt.setString(4, JSONValue.toJSONString(prodEntry.getParams()));
		} else {
			prepStmt.setString(4, "");
		}

		prepStmt.setInt(5, prodEntry.getLabelIdCnt());
		prepStmt.setInt(6, prodEntry.getLabelSecIdCnt());
		prepStmt.setInt(7, prodEntry.getLabelInfoCnt());

		String deviceId;
		
		for (long l = startIdLong; l <= endIdLong; l++) {
			deviceId = Tools.get64bitIdAsString(l);
			
			log.trace("Bulk creating prod data for device {}", deviceId);
	
			prepStmt.setLong(1, l);
			
			prepStmt.executeUpdate();
		}
		
		prepStmt.close();
		log.debug("Done bulk creating prod data for range [{}-{}].", startId, endId);
		
		// One summary log row with an empty device id (stored as -1) instead of one row per
		// device.
		writeLog("", new java.util.Date(), oldLogType.ProdDataBulkCreate, getLogAuthor(), prodEntry.getParams(), "Bulk creating devices in range [" + startId + "-" + endId +"] for product type [" + prodEntry.getProductTypeId() + "]");
	}
	
	
	/**
	 * Looks up a single entry by device id. The id must be non-empty.
	 */
	public oldProductionDataEntry getProdData(String deviceId) throws SQLException {
		return getProdData(deviceId, "deviceId");
	}
	
	
	public oldProductionDataEntry getProdDataFromSecAddr(String secAddr) throws SQLException {
		return getProdData(secAddr, "secAddr");
	}
	
	
	/**
	 * addrSelection is a column name placed into the SQL, and is only "deviceId" or "secAddr" from
	 * the two wrappers above. It returns null when nothing matches; with several matches it warns
	 * and returns the first.
	 */
	private oldProductionDataEntry getProdData(String addr, String addrSelection) throws SQLException {
		long deviceIdLong = convertIdToLong(addr, false);
		ensureReadConnection();
		
		log.debug("Reading prod data for id {}", addr);
		
		PreparedStatement prepStmt = this.connection.prepareStatement("select * from proddata where " + addrSelection + "=?");
		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		prepStmt.setLong(1, deviceIdLong);
		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionDataEntry> result = readProdData(rs);
		prepStmt.close();

		if (result.isEmpty()) {
			log.debug("No production data entry found exists for id [{}]", addr);
			return null;
		}
		
		if (result.size() > 1) {
			log.warn("More than 1 production data entry exists for id [{}]", addr);
		}
		
		return result.get(0);
	}
	
	
	/**
	 * Range lookup by device id, optionally narrowed by product type id.
	 */
	public List<oldProductionDataEntry> getProdData(int typeId, String deviceIdStart, String deviceIdEnd) throws SQLException {
		return getProdData(typeId, deviceIdStart, deviceIdEnd, "deviceId");
	}
	
	
	public List<oldProductionDataEntry> getProdDataFromSecAddr(int typeId, String secAddrStart, String secAddrEnd) throws SQLException {
		return getProdData(typeId, secAddrStart, secAddrEnd, "secAddr");
	}
	
	
	/**
	 * typeId -1 means no type filter. Type plus range, range alone, or type alone are the query
	 * choices, and a range is applied only when both ends are given. It returns null when all
	 * three are unset.
	 */
	private List<oldProductionDataEntry> getProdData(int typeId, String addrStart, String addrEnd, String addrSelection) throws SQLException {
		if (typeId == -1 && addrStart == null && addrEnd == null) {
			log.warn("Cannot read logs with all null input args");
			return null;
		}
	
		long deviceIdStartLong = convertIdToLong(addrStart, true);
		long deviceIdEndLong = convertIdToLong(addrEnd, true);
		
		ensureReadConnection();
		
		log.debug("Reading prod data of type id [" + typeId + "] from id [{}] to [{}]", addrStart, addrEnd);

		PreparedStatement prepStmt;
		if (typeId != -1 && addrStart != null && addrEnd != null) {
			prepStmt = this.connection.prepareStatement(
					"select * from proddata where productTypeId = ? and " + addrSelection + " >= ? and " + addrSelection + "  <= ? ");
		}  else if (addrStart != null && addrEnd != null) {
			prepStmt = this.connection.prepareStatement(
					"select * from proddata where " + addrSelection + "  >= ? and " + addrSelection + "  <= ?");
		} else {
			prepStmt = this.connection.prepareStatement(
					"select * from proddata where productTypeId = ?");
		}

		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		
		// Placeholders are bound in the same order as the chosen SQL: type first, then the two
		// range ends.
		int arg = 1;
		if (typeId != -1)
			prepStmt.setInt(arg++, typeId);
		if (addrStart != null && addrEnd != null) {
			prepStmt.setLong(arg++, deviceIdStartLong);
			prepStmt.setLong(arg++, deviceIdEndLong);
		}

		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionDataEntry> result = readProdData(rs);
		prepStmt.close();
		return result;
	}
	
	
	/**
	 * Reads every row of proddata. importDatabase uses it on the source file.
	 */
	private List<oldProductionDataEntry> readAllProdData() throws SQLException {
		ensureReadConnection();
		
		log.debug("Reading all prod data");
		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.

		ResultSet rs = statement.executeQuery("select * from proddata");
		List<oldProductionDataEntry> result = readProdData(rs);
		statement.close();
		return result;
	}
	
	
	/**
	 * Maps each row into an entry through the setters. Params that fail to parse are logged and
	 * left unset instead of aborting the read.
	 */
	private List<oldProductionDataEntry> readProdData(ResultSet rs) throws SQLException {
		List<oldProductionDataEntry> result = new ArrayList<oldProductionDataEntry>();
		while(rs.next()) {
			
			oldProductionDataEntry prodEntry = new oldProductionDataEntry();
			prodEntry.setDeviceId(rs.getLong("deviceId"));
			prodEntry.setSecAddress(rs.getLong("secAddr"));
			prodEntry.setProductTypeId(rs.getInt("productTypeId"));
			prodEntry.setLabelIdCnt(rs.getInt("labelIdCnt"));
			prodEntry.setLabelSecIdCnt(rs.getInt("labelSecIdCnt"));
			prodEntry.setLabelInfoCnt(rs.getInt("labelInfoCnt"));
			
			try {
				String prodDataParams = rs.getString("params");
				if (prodDataParams != null && !prodDataParams.isEmpty()) {
					prodEntry.setParams((JSONObject)jsonParser.parse(prodDataParams));
				}
			}
			catch (ParseException e) {
				log.warn("Failed parsing params for DB prod data:", e);
			}
			
			result.add(prodEntry);
		}
		
		return result;
	}

	

	/**
	 * SQLite assigns the id of the integer primary key. The code then reads max(id) as the id of
	 * the row just inserted and writes it into the caller's object, so the log comment can show
	 * it.
	 */
	public void addProductType(oldProductionProductType prodType) throws SQLException {	
		if (prodType == null) {
			log.warn("Cannot set null Product Type Entry");
			throw new SQLException("Cannot set null Product Type Entry");
		}
		
		ensureWriteConnection();

		// Insert product type to db
		PreparedStatement prepStmt = this.connection.prepareStatement("insert into producttype (name, primaryAddrStart, primaryAddrEnd, secAddrStart, secAddrEnd, params) values (?,?,?,?,?,?)");
		prepStmt.setQueryTimeout(30);
		
		prepStmt.setString(1, prodType.getName());
		prepStmt.setLong(2, prodType.getPrimaryAddrStartLong());
		prepStmt.setLong(3, prodType.getPrimaryAddrEndLong());
		prepStmt.setLong(4, prodType.getSecondaryAddrStartLong());
		prepStmt.setLong(5, prodType.getSecondaryAddrEndLong());
		
		if (prodType.getParams() != null) {
			prepStmt.setString(6, JSONValue.toJSONString(prodType.getParams()));
		} else {
			prepStmt.setString(6, "");
		}

		log.debug("Writing product type {}", prodType.getName());
		prepStmt.executeUpdate();
		prepStmt.close();
		
		// Get id of added product type
		Statement statement = this.connection.createStatement();
		ResultSet rs = statement.executeQuery("select max(id) as myId from producttype");
		if(rs.next()) {
			prodType.setId(rs.getInt("myId"));
		}
		statement.close();

		// Log addition of new product type
		writeLog("", oldLogType.ProductTypeAdd, prodType.getParams(), "Id: " + prodType.getId() + ", Name: " + prodType.getName());
	}
	
	
	/**
	 * Same as the three-argument version with no log comment.
	 */
	public void editProductType(int productTypeId, oldProductionProductType prodType) throws SQLException {	
		editProductType(productTypeId, prodType, null);
	}

	
	/**
	 * Requires an existing row with that id, and computes the diff before the update. The log
	 * params start with Id and Name, followed by the "-field"/"+field" pairs. Example: renaming
	 * "A" to "B" logs {Id=4, Name=B, -name=A, +name=B} when the name field is called "name".
	 */
	public void editProductType(int productTypeId, oldProductionProductType prodType, String comment) throws SQLException {	
		if (prodType == null) {
			log.warn("Cannot edit null Product Type Entry");
			throw new SQLException("Cannot edit null Product Type Entry");
		}
		
		
		oldProductionProductType dbEntry = getProductType(productTypeId);
		
		if (dbEntry == null) {
			log.warn("No product type in dB with id [" + productTypeId + "]");
			throw new SQLException("No product type in dB with id [" + productTypeId + "]");
		}
		
		Map<String, String> diff = getProductTypeDiff(getProductType(productTypeId), prodType);
		
		// Called after the reads, which may have left a read-only connection. In that case this
		// reconnects with a write lock or throws.
		ensureWriteConnection();
		
		// Update product type in db
		PreparedStatement prepStmt = this.connection.prepareStatement("update producttype set name=?, primaryAddrStart=?, primaryAddrEnd=?, secAddrStart=?, secAddrEnd=?, params=? where id =?");
		prepStmt.setQueryTimeout(30);
		
		prepStmt.setString(1, prodType.getName());
		prepStmt.setLong(2, prodType.getPrimaryAddrStartLong());
		prepStmt.setLong(3, prodType.getPrimaryAddrEndLong());
		prepStmt.setLong(4, prodType.getSecondaryAddrStartLong());
		prepStmt.setLong(5, prodType.getSecondaryAddrEndLong());
		
		if (prodType.getParams() != null) {
			prepStmt.setString(6, JSONValue.toJSONString(prodType.getParams()));
		} else {
			prepStmt.setString(6, "");
		}

		prepStmt.setInt(7, productTypeId);
		
		log.debug("Updating for product type {}", prodType.getName());
		prepStmt.executeUpdate();
		prepStmt.close();
		
		// Log update of product type
		Map<String, String> allRelevantParams = new LinkedHashMap<String, String>();
		allRelevantParams.put("Id", String.valueOf(productTypeId));
		allRelevantParams.put("Name", prodType.getName());
		allRelevantParams.putAll(diff);

		writeLog("", oldLogType.ProductTypeEdit, allRelevantParams, comment);
	}
	
	
	/**
	 * Returns null when no row has the id; with several rows it warns and returns the first.
	 */
	public oldProductionProductType getProductType(int productTypeId) throws SQLException {
		ensureReadConnection();
		
		log.trace("Reading product type for id {}", productTypeId);
		
		PreparedStatement prepStmt = this.connection.prepareStatement("select * from producttype where id=?");
		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.
		prepStmt.setInt(1, productTypeId);
		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionProductType> result = getProductTypes(rs);
		prepStmt.close();

		if (result.isEmpty()) {
			log.debug("No production data entry found exists for id [{}]", productTypeId);
			return null;
		}
		
		if (result.size() > 1) {
			log.warn("More than 1 product type entry exists for id [{}]", productTypeId);
		}
		
		return result.get(0);
	}
	

	/**
	 * Returns null for a null entry instead of throwing, so it can be used directly on the result
	 * of getProdData.
	 */
	public oldProductionProductType getProductType(oldProductionDataEntry prodEntry) throws SQLException {
		if (prodEntry == null)
			return null;
		
		return getProductType(prodEntry.getProductTypeId());
	}
	
	
	/**
	 * Reads every product type row, in the order the database returns them.
	 */
	public List<oldProductionProductType> getProductTypes() throws SQLException {
		ensureReadConnection();
		
		log.debug("Retrieving all product types");
		PreparedStatement prepStmt = this.connection.prepareStatement("select * from producttype");
		prepStmt.setQueryTimeout(30);
		ResultSet rs = prepStmt.executeQuery();
		List<oldProductionProductType> result = getProductTypes(rs);
		prepStmt.close();
		return result;
	}
	
	
	/**
	 * Maps rows to product types. Unparseable params are logged and left unset, and the type is
	 * still returned.
	 */
	private List<oldProductionProductType> getProductTypes(ResultSet rs) throws SQLException {
		List<oldProductionProductType> result = new ArrayList<oldProductionProductType>();
		while(rs.next()) {
			oldProductionProductType prodType = new oldProductionProductType();
			prodType.setId(rs.getInt("id"));
			prodType.setName(rs.getString("name"));
			prodType.setPrimaryAddrStart(rs.getLong("primaryAddrStart"));
			prodType.setPrimaryAddrEnd(rs.getLong("primaryAddrEnd"));
			prodType.setSecondaryAddrStart(rs.getLong("secAddrStart"));
			prodType.setSecondaryAddrEnd(rs.getLong("secAddrEnd"));
			
			try {
				String prodTypeParams = rs.getString("params");
				if (prodTypeParams != null && !prodTypeParams.isEmpty()) {
					prodType.setParams((JSONObject)jsonParser.parse(prodTypeParams));
				}
			}
			catch (ParseException e) {
				log.warn("Failed parsing params for DB product type with name [" + prodType.getName() + "]:", e);
			}
			
			result.add(prodType);
		}
		
		return result;
	}

	
	/**
	 * If the range start is free, it is the answer. Otherwise it picks the smallest used id in the
	 * range whose next id is free and adds 1, which fills the first gap. Example: range 100..199
	 * with 100,101,102,150 used gives min{102,150}+1 = 103.
	 */
	public String getNextUnusedDeviceId(int productTypeId) throws SQLException {	
		ensureReadConnection();
		
		long nextId = 0;
		
		oldProductionProductType prodType = getProductType(productTypeId);
		if (prodType == null) {
			log.warn("No product type exists for id {}. Cannot find next unused device id", productTypeId);
			return null;
		}
		
		log.trace("Searching for next unused device id for product type [{}]", prodType.getName());
		
		// If the first ID in the range is unused, it is the next ID
		if (!prodDataExists(prodType.getPrimaryAddrStart())) {
			log.debug("Using first id {} in range for product type [{}]", prodType.getPrimaryAddrStart(), prodType.getName());
			nextId = prodType.getPrimaryAddrStartLong();
		}
		else {
			
			PreparedStatement prepStmt = this.connection.prepareStatement("select min(deviceId) as largestDeviceId from proddata where deviceId >= ? and deviceId <= ? and (deviceId+1) not in (select deviceId from proddata)");
			prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.

			prepStmt.setLong(1, prodType.getPrimaryAddrStartLong());
			prepStmt.setLong(2, prodType.getPrimaryAddrEndLong());
			
			ResultSet rs = prepStmt.executeQuery();
			
			// min() over no rows gives SQL NULL, which getLong reads as 0. So 0, like -1, falls
			// back to the range start.
			if(rs.next() && rs.getLong("largestDeviceId") != -1 && rs.getLong("largestDeviceId") != 0) {
				nextId = rs.getLong("largestDeviceId") + 1;
			} else {
				log.debug("Using first id {} in range for product type [{}]", prodType.getPrimaryAddrStart(), prodType.getName());
				nextId = prodType.getPrimaryAddrStartLong();
			}
			
			// Check if ID is witin range
			if (nextId > prodType.getPrimaryAddrEndLong()) {
				log.warn("No device IDs left within range [{}-{}] for product type [" + prodType.getName() + "]", prodType.getPrimaryAddrStart(), prodType.getPrimaryAddrEnd());
				return null;
			}
			
			
			
		}

		return Tools.get64bitIdAsString(nextId);
	}
	
	
	/**
	 * Like getNextUnusedDeviceId, but there is no first test of the start address. With only 250
	 * used in 200..299 the result is 251. With nothing used in the range it is the start address.
	 */
	public String getNextUnusedSecondaryAddr(int productTypeId) throws SQLException {	
		ensureReadConnection();
		
		long nextId = 0;
		
		oldProductionProductType prodType = getProductType(productTypeId);
		if (prodType == null) {
			log.warn("No product type exists for id {}. Cannot find next unused secondary address", productTypeId);
			return null;
		}
		
		// A product type without a secondary range end cannot hand out secondary addresses, so
		// null is returned before any query.
		if (prodType.getSecondaryAddrEnd() == null) {
			log.warn("Product type {} has no range for secondary addresses.", prodType.getName());
			return null;
		}
		
		log.trace("Searching for next unused secondary address for product type [{}]", prodType.getName());
		
		PreparedStatement prepStmt = this.connection.prepareStatement("select min(secAddr) as largestSecAddr from proddata where secAddr >= ? and secAddr <= ? and (secAddr+1) not in (select secAddr from proddata)");
		prepStmt.setQueryTimeout(30);  // set timeout to 30 sec.

		prepStmt.setLong(1, prodType.getSecondaryAddrStartLong());
		prepStmt.setLong(2, prodType.getSecondaryAddrEndLong());
		
		ResultSet rs = prepStmt.executeQuery();
		
		if(rs.next() && rs.getLong("largestSecAddr") != -1 && rs.getLong("largestSecAddr") != 0) {
			nextId = rs.getLong("largestSecAddr") + 1;
		} else {
			log.debug("Using first secondary address {} in range for product type [{}]", prodType.getSecondaryAddrStart(), prodType.getName());
			nextId = prodType.getSecondaryAddrStartLong();
		}
		
		// Check if secondary address is witin range
		if (nextId > prodType.getSecondaryAddrEndLong()) {
			log.warn("No secondary addresses left within range [{}-{}] for product type [" + prodType.getName() + "]", prodType.getSecondaryAddrStart(), prodType.getSecondaryAddrEnd());
			return null;
		}

		return Tools.get64bitIdAsString(nextId);
	}
	
	
	/**
	 * The log type picks the counter column and the key column: the secondary label is keyed by
	 * secAddr, the other two by deviceId. It returns -1 when no row matches, and any other type
	 * throws.
	 */
	public int getLabelPrintCount(String id, oldLogType table) throws SQLException {	
		long deviceIdLong = convertIdToLong(id, false);
		ensureReadConnection();		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		ResultSet rs = null;
		switch (table){
		case LabelIdPrint:
			rs = statement.executeQuery("select labelIdCnt as cnt from proddata where deviceId=" + deviceIdLong);
			break;
		case LabelSecIdPrint:
			rs = statement.executeQuery("select labelSecIdCnt as cnt from proddata where secAddr=" + deviceIdLong);
			break;
		case LabelInfoPrint:
			rs = statement.executeQuery("select labelInfoCnt as cnt from proddata where deviceId=" + deviceIdLong);
			break;
		default:
			log.warn("Log type "  + " [" + table + "] not supported");
			throw new SQLException("Log type [" + table + "] not supported");
		}
		
		int cnt = -1;
		if(rs.next()) {
			cnt = rs.getInt("cnt");
		}
	
		statement.close();
		return cnt;
		
	}
	
	
	/**
	 * A log row is written only when the counter was actually incremented, under the same id. For
	 * secondary labels that id is a secondary address.
	 */
	public boolean logLabelPrint(String id, oldLogType table, String comment) throws SQLException {
		boolean couterIncremented = incrementLabelCounters(id, table);
		
		if (couterIncremented)
			writeLog(id, table, null, comment);
		
		return couterIncremented;
	}
	
	
	/**
	 * Checks that the row exists on the matching column before changing anything, and returns
	 * false if it does not. An unsupported log type throws before any update.
	 */
	protected boolean incrementLabelCounters(String id, oldLogType table) throws SQLException {	
		long deviceIdLong = convertIdToLong(id, false);
		ensureWriteConnection();
		
		// Prod data must exist 
		boolean prodDataExists = false;
		
		switch (table){
		case LabelIdPrint:
		case LabelInfoPrint:
			prodDataExists = prodDataExists(id);
			
			break;
		case LabelSecIdPrint:			
			prodDataExists = secondaryAddressExists(id);
		
			break;
		default:
			log.warn("Log type "  + " [" + table + "] not supported");
			throw new SQLException("Log type [" + table + "] not supported");
		}
						
		if (!prodDataExists) {
			log.debug("No production data exist for id {}. Label of type {} cannot be printed", id, table);
			return false;
		}
		
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		switch (table){
		case LabelIdPrint:
			statement.executeUpdate("update proddata set labelIdCnt = labelIdCnt +1 where deviceId=" + deviceIdLong);
			break;
		case LabelSecIdPrint:
			statement.executeUpdate("update proddata set labelSecIdCnt = labelSecIdCnt +1 where secAddr=" + deviceIdLong);
			break;
		case LabelInfoPrint:
			statement.executeUpdate("update proddata set labelInfoCnt = labelInfoCnt +1 where deviceId=" + deviceIdLong);
			break;
		default:
			break;
		}

		log.debug("Incrementing label counter of type {} for id {} ", table, id);
		statement.close();
		
		return true;
	}
	
	
	/**
	 * Asks for write access even though it only reads, so it fails while another user holds the
	 * lock, even with reads allowed. It returns null when no unprinted row exists, since min()
	 * then gives NULL, read as 0.
	 */
	public String getNextUnprintedDevice(int productTypeId) throws SQLException {
		ensureWriteConnection();
		
		log.trace("Searching for next unprinted entry for product type id [{}]", productTypeId);
		
		PreparedStatement prepStmt = this.connection.prepareStatement(
				"select min(deviceId) as deviceId from proddata where productTypeId=? and labelIdCnt=0 and labelSecIdCnt=0 and labelInfoCnt=0" );
		prepStmt.setQueryTimeout(30);
		prepStmt.setInt(1, productTypeId);
		String id = null;
		
		ResultSet rs = prepStmt.executeQuery();
	    
		
		if(rs.next() && rs.getLong("deviceId") != -1 && rs.getLong("deviceId") != 0) {
			id = Tools.get64bitIdAsString(rs.getLong("deviceId"));
		}
		prepStmt.close();
		
		return id;
	}

	
	/**
	 * Package content ids are upper-cased before lookup. A null list gives an empty result, and
	 * any id with no row makes the whole call throw.
	 */
	public List<oldProductionDataEntry> getPackageContent(oldProductionDataEntry packageProdData) throws SQLException {
		if (packageProdData == null)
			throw new SQLException("Package entry is null");
		
		List<String> content = packageProdData.getPackageContent();
		
		if (content == null)
			return new ArrayList<oldProductionDataEntry>();
		
		List<oldProductionDataEntry> result = new ArrayList<oldProductionDataEntry>(content.size());
		
		for (String element : content) {
			oldProductionDataEntry deviceEntry = getProdData(element.toUpperCase());
			if (deviceEntry == null)
				throw new SQLException("Invalid package content. " + element + " does not exist");
			result.add(deviceEntry);
		}

		return result;
	}
	
	
	/**
	 * Returns null when the entry is in no package, and throws when the referenced package row
	 * does not exist.
	 */
	public oldProductionDataEntry getPackage(oldProductionDataEntry deviceEntry) throws SQLException {
		if (deviceEntry == null)
			throw new SQLException("Device entry is null");
	
		String packageEntryId = deviceEntry.getInPackage();
		
		if (packageEntryId == null)
			return null;
		
		oldProductionDataEntry packageEntry = getProdData(packageEntryId.toUpperCase());
		if (packageEntry == null)
			throw new SQLException("Invalid package. " + packageEntryId + " does not exist");
		
		return packageEntry;
	}

	
	/**
	 * Same pattern as getPackageContent, applied to the child entry ids.
	 */
	public List<oldProductionDataEntry> getChildProdDataEntries(oldProductionDataEntry parentProdDataEntry) throws SQLException {
		if (parentProdDataEntry == null)
			throw new SQLException("Parent entry is null");
		
		List<String> childProdDataEntriesTxt = parentProdDataEntry.getChildProdDataEntriesTxt();
		
		if (childProdDataEntriesTxt == null)
			return new ArrayList<oldProductionDataEntry>();
		
		List<oldProductionDataEntry> result = new ArrayList<oldProductionDataEntry>(childProdDataEntriesTxt.size());
		
		for (String childEntryAddrTxt : childProdDataEntriesTxt) {
			oldProductionDataEntry childEntry = getProdData(childEntryAddrTxt.toUpperCase());
			
			if (childEntry == null)
				throw new SQLException("Invalid child entry. " + childEntryAddrTxt + " does not exist");
			
			result.add(childEntry);
		}

		return result;
	}
	
	
	/**
	 * Same pattern as getPackage, for the parent reference.
	 */
	public oldProductionDataEntry getParentProdDataEntry(oldProductionDataEntry childProdDataEntry) throws SQLException {
		if (childProdDataEntry == null)
			throw new SQLException("Child entry is null");
		
		String parentProdDataEntryTxt = childProdDataEntry.getParentProdDataEntryTxt();
		
		if (parentProdDataEntryTxt == null)
			return null;
		
		oldProductionDataEntry parentProdDataEntry = getProdData(parentProdDataEntryTxt.toUpperCase());
		
		if (parentProdDataEntry == null)
			throw new SQLException("Invalid parent. " + parentProdDataEntryTxt + " does not exist");
	
		return parentProdDataEntry;
	}

	
	/**
	 * Example: for a type with primary range 100..199, 120..130 passes and 90..130 fails. A -1
	 * bound on the type disables that side. The whole file is copied, the export is logged in the
	 * source after the copy, and the source is released. The copy then has its logs dropped, other
	 * ids removed and space reclaimed, and is marked readable but locked.
	 */
	public void exportReadOnlyProductionData(File targetFile, int productTypeId,  String startIdTxt, String endIdTxt) throws SQLException, IOException {
		
		long startIdLong = convertIdToLong(startIdTxt, false);
		long endIdLong = convertIdToLong(endIdTxt, false);
					
		// productTypeId -1 skips the product type range checks
		if(productTypeId != -1){
			oldProductionProductType productType = getProductType(productTypeId);
			if (productType == null)
				throw new SQLException("Failed to read out productType for id " + productTypeId);
			
			if (productType.getPrimaryAddrStartLong() != -1 && productType.getPrimaryAddrStartLong() > startIdLong 
					|| productType.getPrimaryAddrEndLong() != -1 && productType.getPrimaryAddrEndLong() < endIdLong) {
				throw new SQLException("Device ID range [" + startIdTxt + "-" 
						+ endIdTxt + "] is not within product type id [" 
						+ productType.getName() + "] range: [" + productType.getPrimaryAddrStart() 
						+ "-" + productType.getPrimaryAddrEnd() + "]");
			}
		}else{
			log.debug("Producttype is -1. All sanity checks are ignored");
			if(endIdLong < startIdLong) {
				throw new SQLException("Device range [" + startIdTxt + "-" + endIdTxt + "] is not a valid range");
			}
		}
		
		Tools.copyFile(new File(this.dbPath), targetFile);
		
		writeLog("", oldLogType.ProdDataExport, null, "Read only version of Prod DB with prod data [" + startIdTxt + "-" + endIdTxt + "] exported");
		
		release();
		
		// Open target db
		oldProductionDatabaseUtil newUtil = getNewInstance();
		newUtil.setDatabase(targetFile);
		// The same user is set before the copy is released. That way release's unlock step
		// recognises a lock row copied from the source under this user and clears it.
		newUtil.setUserAndHost(this.user);
		// Opened without locking: a copied row that is still locked would make lock() throw,
		// because lock() does not compare users.
		newUtil.ensureOpenConnection(false, false);
		
		// Remove logs and trim prod data 
		newUtil.removeLogs();
		newUtil.trimProdDataRange(productTypeId, startIdLong, endIdLong);
		newUtil.vacuum();
		
		// Unlocks any copied lock and closes the connection, so allowReadOnly below can take a
		// fresh write lock on the copy.
		newUtil.release();
		
		// Mark db in read only mode
		newUtil.allowReadOnly();
		
		log.debug("Read only version of Prod DB with prod data [" + startIdTxt + "-" + endIdTxt + "] has been copied to [{}]", targetFile.getPath());
	}
	
	
	/**
	 * Drops the whole log table; the exported copy has no log table afterwards. It needs an open
	 * connection.
	 */
	private void removeLogs() throws SQLException {

		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		statement.executeUpdate("drop table if exists log");
		
		log.debug("Deleted logs table setup");
		statement.close();
	}
	
	
	/**
	 * Keeps only rows with deviceId between the bounds, both included, and also removes other
	 * product types unless the type is -1. Example: bounds 120..130 with type 4 keep type-4 rows
	 * 120 through 130.
	 */
	private void trimProdDataRange(int productTypeId, long startIdLong, long endIdLong) throws SQLException {
		
		PreparedStatement statement = null;
		
		if (productTypeId == -1) {
			statement = this.connection.prepareStatement(
					"delete from proddata where deviceId > ? or deviceId < ?");
		} else {
			statement = this.connection.prepareStatement(
					"delete from proddata where deviceId > ? or deviceId < ? or productTypeId != ?");
			statement.setInt(3, productTypeId);
		}
			
		statement.setQueryTimeout(30);
		statement.setLong(1, endIdLong);
		statement.setLong(2, startIdLong);
		
		statement.execute();
		statement.close();
		
		log.debug("Deleted prod data not within range");
		statement.close();
	}
	
	
	/**
	 * VACUUM rebuilds the SQLite file, which reclaims the space freed by the dropped table and the
	 * deleted rows, so the export file is smaller.
	 */
	private void vacuum() throws SQLException {
		Statement statement = this.connection.createStatement();
		statement.setQueryTimeout(30);  // set timeout to 30 sec.
		
		statement.executeUpdate("vacuum");
		
		log.debug("Database vacuumed");
		statement.close();
	}
	
	
	/**
	 * Takes the write lock on this file first. It reads all rows and logs of the other file
	 * through a separate instance, which locks and then releases that file. Logs are appended
	 * (skipping product type additions when a type override is given). Each imported row replaces
	 * any local row with the same device id or secondary address.
	 */
	protected void importDatabase(File dbFile, oldProductionProductType overrideProdType) throws SQLException {
		ensureWriteConnection();
		
		oldProductionDatabaseUtil newUtil = getNewInstance();
		newUtil.setDatabase(dbFile);
		
		List<oldProductionDataEntry> prodData = newUtil.readAllProdData();
		List<oldProductionLogEntry> logData = newUtil.readAllLogs();
		
		newUtil.release();
		
		for (oldProductionLogEntry logEntry : logData) {
			// on product type overriding, we don't need the previous type add entries
			if (overrideProdType != null && logEntry.getLogType() == oldLogType.ProductTypeAdd)
				continue;
			
			writeLog(logEntry);
		}
		
		for (oldProductionDataEntry prodDataEntry : prodData) {
			if (overrideProdType != null) {
				prodDataEntry.setProductTypeNoCheck(overrideProdType);
			}
			deleteProdData(prodDataEntry);
			createProdDataNoCheck(prodDataEntry);
		}	
	}
	
	
	/**
	 * Chooses the match from the ids that are set: no secondary address means by device id, both
	 * set means either one matches, and only a secondary address means by secAddr. "==" is
	 * SQLite's alternative spelling of "=".
	 */
	private void deleteProdData(oldProductionDataEntry prodDataEntry) throws SQLException {
		PreparedStatement prepStmt = null;
		
		if (prodDataEntry.getSecAddress() == null) {
			prepStmt = this.connection.prepareStatement("delete from proddata where deviceId == ?");
			prepStmt.setLong(1, prodDataEntry.getDeviceIdLong());
			
		} else  if (prodDataEntry.getDeviceId() != null) {
			prepStmt = this.connection.prepareStatement("delete from proddata where deviceId == ? or secAddr == ?");
			prepStmt.setLong(1, prodDataEntry.getDeviceIdLong());
			prepStmt.setLong(2, prodDataEntry.getSecAddressLong());	
			
		} else {
			prepStmt = this.connection.prepareStatement("delete from proddata where secAddr == ?");
			prepStmt.setLong(1, prodDataEntry.getSecAddressLong());
		}
		
		prepStmt.setQueryTimeout(30);
		prepStmt.execute();
		prepStmt.close();
	}

	
	
	//----------//
	//  UTILS   //
	//----------//
	private long convertIdToLong(String id, boolean allowEmptyId) throws SQLException {
		// An empty or null id is turned into -1 only where the caller allows it. Otherwise a -1
		// from Tools.get64bitIdAsLong is treated as invalid and raised as a SQLException, so -1 is
		// never a usable real id.
		if ((id == null || id.isEmpty()) && allowEmptyId)
			return -1;
		
		long idLong = Tools.get64bitIdAsLong(id);
		if (idLong == -1) {
			log.warn("Invalid ID [{}]. ID is not an 64 bit id or cannot be converted to long for some other reason.", id);
			throw new SQLException("Invalid ID [" + id + "]");
		}
		
		return idLong;
	}
}
