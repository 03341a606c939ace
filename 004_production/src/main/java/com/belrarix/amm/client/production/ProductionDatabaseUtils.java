package com.belrarix.amm.client.production;

import com.belrarix.amm.client.production.ProductionDataEntry.ProductionDataField;
import com.belrarix.amm.client.production.ProductionProductType.ProductTypeField;
import com.belrarix.amm.client.production.ProductionProductType.ProductTypeIdentifier;
import com.belrarix.amm.common.Tools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a connection to a production database (MySQL or SQLite) and reads/writes production data, product types and logs
 *
 */
public class ProductionDatabaseUtils {

	private static Logger log = LoggerFactory.getLogger(ProductionDatabaseUtils.class);

	private static ProductionDatabaseUtils dbInstance;

	protected static JSONParser jsonParser = new JSONParser();

	public static final String defaultDbPath = "mysql://proddb.example/dpproductiondatabase";

	private Connection connection = null;
	private String dbPath;
	private String userAndHost;
	private String toolName; // Name of the tool creating this instance
	private String username;
	private String password;

	/**
	 * The shared instance is created lazily. If driver loading fails it stays null, and the next
	 * call tries again.
	 */
	public static ProductionDatabaseUtils getInstance() {

		if (dbInstance == null) {
			dbInstance = getNewInstance();
		}

		return dbInstance;
	}

	/**
	 * Each call builds a separate instance with its own connection. Both the MySQL and SQLite
	 * drivers are loaded, and null is returned if either is missing.
	 */
	public static ProductionDatabaseUtils getNewInstance() {
		ProductionDatabaseUtils ret = new ProductionDatabaseUtils();
		try {
			Class.forName("com.mysql.jdbc.Driver");
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			log.error("Could not load JBDC class: ", e);
			return null;
		}
		return ret;
	}

	/*
	 * Getters
	 */

	public boolean isMySQLDb() {
		// The database type is decided by the scheme prefix of dbPath, ignoring case.
		return dbPath != null && dbPath.toLowerCase().startsWith("mysql:");
	}

	public boolean isSQLiteDb() {
		return dbPath != null && dbPath.toLowerCase().startsWith("sqlite:");

	}

	/**
	 * dbPath must be set by setDatabase before this is called. Two fixed paths count as the
	 * default database.
	 */
	public boolean isDefaultDB() {
		switch (dbPath.toLowerCase()) {
		case defaultDbPath:
		case "mysql://10.0.0.17/dpproductiondatabase":
			return true;
		default:
			return false;
		}
	}

	/*
	 * DB handling
	 */

	public void setDatabase(String path, String username, String password) throws SQLException {
		// A null path selects defaultDbPath.
		if (path == null) {
			this.dbPath = defaultDbPath;
		} else {
			this.dbPath = path;
		}
		// Any path without a mysql: or sqlite: prefix is refused before the credentials are stored
		// or a connection is opened.
		if (!(isMySQLDb() || isSQLiteDb())) {
			throw new SQLException("Invalid server address. Server address should start with \"mysql://\" or \"sqlite://\"");
		}
		this.username = username;
		this.password = password;
		openConnection();
	}

	public void setDatabase(String username, String password) throws SQLException {
		setDatabase(null, username, password);
	}

	public void setDatabase(File file) throws SQLException {
		// SQLite files take no credentials. The absolute path keeps the URL independent of the
		// working directory.
		setDatabase("sqlite:" + file.getAbsolutePath(), null, null);
	}

	public void openConnection() throws SQLException {
		try {
			// dbPath already carries the scheme, so prefixing "jdbc:" yields the JDBC URL; for
			// example, "sqlite:/tmp/prod.db" becomes "jdbc:sqlite:/tmp/prod.db". The password goes
			// through mySQLCrypto.decrypt first. Its security and I/O exceptions are rethrown as
			// SQLException, so callers only deal with one exception type.
			connection = DriverManager.getConnection("jdbc:" + dbPath, username, mySQLCrypto.decrypt(password));
			// SERIALIZABLE is set on every new connection, before auto-commit is switched off.
			setTransactionIsolationLevel();
			// Auto-commit is off for every connection opened here. Inserts and updates made
			// through this instance stay pending until transactionCommit is called, and
			// transactionRollBack discards them.
			setTransactionAutoCommit(false);
			log.trace("Connection to DB [{}] opened, user: [{}]", dbPath, username);
		} catch (GeneralSecurityException | IOException e) {
			throw new SQLException("Something went wrong: " + e.getMessage());
		}

	}

	public boolean isConnected() throws SQLException {
		// This waits up to 15 seconds for the driver's validity check.
		return connection.isValid(15);
	}

	protected void setTransactionIsolationLevel() throws SQLException {
		connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
	}

	/**
	 * The constructor is protected so instances come from getInstance, getNewInstance or
	 * subclasses. The user defaults to the local account and host.
	 */
	protected ProductionDatabaseUtils() {
		setUserAndHost(null);
		toolName = null;
	}

	/**
	 * The host name falls back to "Unknown" when the local host cannot be resolved, and the result
	 * has the form "user@host".
	 */
	private String getDefaultUserAndHost() {
		String pcName = "Unknown";
		try {
			pcName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.warn("Failed to determine the pcName: ", e);
		}
		String username = System.getProperty("user.name");

		StringBuilder sb = new StringBuilder();
		sb.append(username);
		sb.append('@');
		sb.append(pcName);
		return sb.toString();
	}

	public String getUserAndHost() {
		if (isMySQLDb()) {
			// For MySQL the database user and path are appended, giving
			// "<userAndHost>/<username>@<dbPath>".
			return userAndHost + "/" + username + "@" + dbPath;
		} else {
			return userAndHost;
		}
	}

	private String getLogAuthor() {
		return ProductionLogEntry.getAuthor(userAndHost, toolName);
	}

	public void setUserAndHost(String userAndHost) {
		if (userAndHost == null) {
			this.userAndHost = getDefaultUserAndHost();
			log.debug("User set to default [{}]", this.userAndHost);
		} else {
			this.userAndHost = userAndHost;
			log.debug("User overwritten to [{}]", this.userAndHost);
		}

	}

	public void setToolName(String toolName) {
		this.toolName = toolName;
		log.debug("Tool name set to [{}]", toolName);
	}

	/*
	 * DB Handling
	 */

	private void ensureWriteConnection() throws SQLException {
		ensureOpenConnection(true);
	}

	private void ensureReadConnection() throws SQLException {
		ensureOpenConnection(false);
	}

	/**
	 * The connection is reopened when there is none or it was closed. A read-only connection is
	 * only logged when write access is asked for, and nothing else changes.
	 */
	private void ensureOpenConnection(boolean writeAccess) throws SQLException {
		if (connection == null || connection.isClosed()) {
			openConnection();
		}
		if (connection != null && writeAccess && connection.isReadOnly()) {
			log.debug("Current connection only has read access, but write access is required. Release connection and try again");
		}
	}

	protected void setTransactionAutoCommit(boolean state) throws SQLException {
		connection.setAutoCommit(state);
	}

	/**
	 * Commit failures are logged and not rethrown.
	 */
	public void transactionCommit() {
		if (connection == null) {
			return;
		}
		try {
			connection.commit();
		} catch (SQLException e) {
			log.debug("Was not able to commit changes " + e.getMessage());
		}
	}

	/**
	 * Rollback failures are logged and not rethrown.
	 */
	public void transactionRollBack() {
		if (connection == null) {
			return;
		}
		try {
			connection.rollback();
		} catch (SQLException e) {
			log.debug("Rollback failed: " + e.getMessage());
		}
	}

	/*
	 * Log entries
	 */

	/**
	 * Check if a log entry exists in database
	 * 
	 * @param entry
	 *            log entry
	 * @param isDeviceLog
	 *            is DeviceLog?
	 * @return true if entry exists, false otherwise
	 * @throws SQLException
	 */
	public boolean logExists(ProductionLogEntry entry, boolean isDeviceLog) throws SQLException {
		return logExists(entry.getid(), entry.getTimestamp(), entry.getLogType(), entry.getAuthor(), entry.getParams(), isDeviceLog);
	}

	/**
	 * Check if a log entry exists in database
	 * 
	 * @param id
	 *            device id or product type id
	 * @param timestamp
	 * @param type
	 * @param author
	 * @param params
	 * @param isDeviceLog
	 *            is DeviceLog?
	 * @return true if entry exists, false otherwise
	 * @throws SQLException
	 */
	public boolean logExists(String id, Date timestamp, LogType type, String author, Map<String, String> params, boolean isDeviceLog)
			throws SQLException {
		// Store Id as long
		long idLong;
		// With isRequired true, a null or empty id becomes -1 and matches no row.
		idLong = convertIdToLong(id, true);

		ensureReadConnection();
		PreparedStatement st;
		if (isDeviceLog) {
			st = connection
					.prepareStatement("select 1 from devicelog where deviceId=? and time=? and logType=? and author=? and params=?");
		} else {
			st = connection
					.prepareStatement("select 1 from prodtypelog where productTypeId=? and time=? and logType=? and author=? and params=?");

		}
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, idLong);
		st.setTimestamp(2, new Timestamp(timestamp.getTime()));
		st.setString(3, type.toString());
		st.setString(4, author);
		// Params must be encoded exactly as writeLog encodes them: as JSON text, or "" for null.
		// The match is a plain string equality on the params column.
		if (params != null) {
			st.setString(5, JSONValue.toJSONString(params));
		} else {
			st.setString(5, "");
		}
		// Any returned row counts as a match; the selected constant is never read.
		boolean logExists = st.executeQuery().next();
		log.trace("Log entry for device id [{}] {}", id, logExists ? "exists" : "does not exist");
		st.close();
		return logExists;
	}

	public void writeProdTypeLog(int productTypeId, LogType type, Map<String, String> params, String comment) throws SQLException {
		// New entries are stamped with the current time and this instance's author.
		writeLog((long) productTypeId, new Date(), type, getLogAuthor(), params, comment, false);
	}

	public void writeProdTypeLog(ProductionLogEntry entry) throws SQLException {
		writeLog(entry.getidLong(), entry.getTimestamp(), entry.getLogType(), entry.getAuthor(), entry.getParams(), entry.getComment(),
				false);
	}

	public void writeProdTypeLog(int productTypeId, Date timestamp, LogType type, String author, Map<String, String> params, String comment)
			throws SQLException {
		writeLog((long) productTypeId, timestamp, type, author, params, comment, false);
	}

	public void writeDeviceLog(String deviceId, LogType type, Map<String, String> params, String comment) throws SQLException {

		_writeDeviceLog(deviceId, new Date(), type, getLogAuthor(), params, comment, true);
	}

	public void writeDeviceLog(ProductionLogEntry entry) throws SQLException {
		_writeDeviceLog(entry.getid(), entry.getTimestamp(), entry.getLogType(), entry.getAuthor(), entry.getParams(), entry.getComment(),
				true);
	}

	public void writeDeviceLog(String deviceId, Date timestamp, LogType type, String author, Map<String, String> params, String comment)
			throws SQLException {
		_writeDeviceLog(deviceId, timestamp, type, author, params, comment, true);
	}

	private void _writeDeviceLog(String deviceId, Date timestamp, LogType type, String author, Map<String, String> params, String comment,
			boolean isDeviceLog) throws SQLException {
		long idLong;
		// Device ids are converted with isRequired true, so a null or empty id becomes -1 and
		// writeLog rejects it.
		idLong = convertIdToLong(deviceId, true);
		writeLog(idLong, timestamp, type, author, params, comment, true);
	}

	private void writeLog(Long id, Date timestamp, LogType type, String author, Map<String, String> params, String comment, boolean isDeviceLog)
			throws SQLException {

		// The write connection is opened before the argument checks, so it is opened even for
		// input that is then rejected.
		ensureWriteConnection();
		if (type == null) {
			throw new SQLException("Cannot write log for null log type");
		}
		// -1 is what convertIdToLong returns for an id it cannot convert, so an unparseable device
		// id is rejected here.
		if (id == null || id == -1) {
			throw new SQLException("Cannot write log for null or -1 id");
		}

		// Device logs accept any log type. Product type logs accept only ProductTypeAdd and
		// ProductTypeEdit, and any other type throws below.
		if (isDeviceLog || type.equals(LogType.ProductTypeAdd) || type.equals(LogType.ProductTypeEdit)) {
			PreparedStatement prepareStatement = null;
			if (!isDeviceLog) {
				prepareStatement = connection
						.prepareStatement("insert into prodtypelog (productTypeId,time,logType,author,params,comment) values (?,?,?,?,?,?);");
				// The prodtypelog table keys on an int product type id, so the long is narrowed.
				prepareStatement.setInt(1, id.intValue());
			} else {
				prepareStatement = connection
						.prepareStatement("insert into devicelog (deviceId,time,logType,author,params,comment) values (?,?,?,?,?,?);");
				prepareStatement.setLong(1, id);
			}
			prepareStatement.setQueryTimeout(30); // set timeout to 30 sec.
			prepareStatement.setTimestamp(2, new Timestamp(timestamp.getTime()));
			prepareStatement.setString(3, type.toString());
			prepareStatement.setString(4, author);
			// Null params are stored as an empty string, the same encoding logExists looks for. A
			// log written with null params is therefore found again by logExists with null params.
			if (params != null) {
				prepareStatement.setString(5, JSONValue.toJSONString(params));
			} else {
				prepareStatement.setString(5, "");
			}
			prepareStatement.setString(6, comment);

			log.debug("Writing log of type [{}] for device/product type [{}]", type, id.toString());
			prepareStatement.executeUpdate();
			prepareStatement.close();
		} else {
			throw new SQLException("Cannot write production type log with LogType = [" + type.toString() + "]");
		}

	}

	/*
	 * Production data
	 */

	public Map<ProductionProductType, Long> getNumDevicesInSecondaryRange(ProductionProductType... types) throws SQLException {
		Map<ProductionProductType, Long> ret = new HashMap<>();
		for (ProductionProductType type : types) {
			ret.put(type, getNumDevicesInRange(type.getSecondaryAddrStartLong(), type.getSecondaryAddrEndLong(), false));
		}
		return ret;

	}

	public Map<ProductionProductType, Long> getNumDevicesInPrimaryRange(ProductionProductType... types) throws SQLException {
		Map<ProductionProductType, Long> ret = new HashMap<>();
		for (ProductionProductType type : types) {
			ret.put(type, getNumDevicesInRange(type.getPrimaryAddrStartLong(), type.getPrimaryAddrEndLong(), true));
		}
		return ret;

	}

	public Long getNumDevicesInRange(Long start, Long end, boolean isPrimary) throws SQLException {
		Long ret = 0l;
		// Column name chosen from a fixed pair, so it is safe to put it into the query
		String addrType = isPrimary ? "deviceId" : "secAddr";

		// A negative start, or an end not above the start, gives 0 without running a query, so a
		// start equal to the end counts nothing. An unset type range that reads as -1 also ends
		// here.
		if (start < 0 || end <= start) {
			return ret;
		}
		// BETWEEN includes both ends of the range.
		PreparedStatement st = connection.prepareStatement("SELECT COUNT(*) FROM proddata WHERE " + addrType + " BETWEEN ? AND ?");
		log.debug("Retrieving amount of devices within the range " + Tools.get64bitIdAsString(start) + " - " + Tools.get64bitIdAsString(end));
		st.setLong(1, start);
		st.setLong(2, end);
		st.setQueryTimeout(30);
		ResultSet res = st.executeQuery();
		if (res.next()) {
			ret = res.getLong("COUNT(*)");
		}
		st.close();
		return ret;
	}

	public Map<Integer, Integer> getNumUnprintedLabels(ProductionProductType... types) throws SQLException {
		ensureReadConnection();
		Map<Integer, Integer> ret = new HashMap<>();
		PreparedStatement st = null;
		if (types == null || types.length == 0) {
			st = connection
					.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM proddata WHERE (labelIdCnt = 0) and (labelSecIdCnt = 0) and (labelInfoCnt = 0) GROUP by productTypeId");
			log.debug("Retrieving amount of unprinted labels of all product type(s)");
		} else {
			String ids = "";
			for (ProductionProductType type : types) {
				// initialize - no result from query if zero,
				ret.put(type.getId(), 0);
				if (ids.isEmpty()) {
					ids = Integer.toString(type.getId());
				} else {
					ids += "," + Integer.toString(type.getId());
				}
			}
			// ids holds only integers from getId, so the SQL text receives digits, commas and
			// signs only. Example: types 3 and 5 give "3,5". Unprinted means all three counters
			// are zero.
			st = connection.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM proddata WHERE (productTypeId in (" + ids
					+ ")) and ((labelIdCnt = 0) and (labelSecIdCnt = 0) and (labelInfoCnt = 0))" + " GROUP by productTypeId");
			log.debug("Retrieving amount of unprinted labels for the following production type(s): [" + ids + "]");
		}
		st.setQueryTimeout(30);
		ResultSet st_result = st.executeQuery();
		// putAll overwrites the pre-seeded zeros for types that returned rows.
		ret.putAll(getLableAmount(st_result));
		st.close();
		return ret;
	}

	/**
	 * Retrieve the label amounts stored in a ResultSet
	 * 
	 * @param results
	 *            result set containing the columns productTypeId and count(labelIdCnt)
	 * @return map (dictionary) which assign the amount of labels to each corresponding ProductTypeId
	 * @throws SQLException
	 */
	private Map<Integer, Integer> getLableAmount(ResultSet results) throws SQLException {
		Map<Integer, Integer> ret = new HashMap<>();
		while (results.next()) {
			// The column labels must match the select expression text "count(labelIdCnt)".
			ret.put(results.getInt("productTypeId"), results.getInt("count(labelIdCnt)"));
		}
		return ret;
	}

	public Map<Integer, Integer> getNumPrintedLabels(ProductionProductType... types) throws SQLException {
		ensureReadConnection();
		Map<Integer, Integer> ret = new HashMap<>();
		PreparedStatement st = null;
		if (types == null || types.length == 0) {
			st = connection
					.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM proddata WHERE (labelIdCnt > 0) or (labelSecIdCnt > 0) or (labelInfoCnt > 0) GROUP by productTypeId");
			log.debug("Amount of printed labels of all product types");
		} else {
			String ids = "";
			for (ProductionProductType type : types) {
				// initialize - no result from query if zero,
				ret.put(type.getId(), 0);
				if (ids.isEmpty()) {
					ids = Integer.toString(type.getId());
				} else {
					ids += "," + Integer.toString(type.getId());
				}
			}
			// Printed means any counter above zero, which is the exact complement of the unprinted
			// filter.
			st = connection
					.prepareStatement("SELECT productTypeId, count(labelIdCnt) FROM proddata WHERE (productTypeId in (" + ids
							+ ")) and ((labelIdCnt > 0) or (labelSecIdCnt > 0) or (labelInfoCnt > 0))" + " GROUP by productTypeId");
			log.debug("Amount of printed labels of type(ID): [" + ids + "]");
		}
		st.setQueryTimeout(30);
		ResultSet st_result = st.executeQuery();
		ret.putAll(getLableAmount(st_result));
		st.close();
		return ret;
	}

	public List<ProductionLogEntry> readProdTypeLog(LogType type, Date from, Date to) throws SQLException {
		return readLog(type, from, to, false);
	}

	public List<ProductionLogEntry> readDeviceLog(LogType type, Date from, Date to) throws SQLException {
		return readLog(type, from, to, true);
	}

	private List<ProductionLogEntry> readLog(LogType type, Date from, Date to, boolean isDeviceLog) throws SQLException {

		if (type == null && from == null && to == null) {
			log.warn("Cannot read logs with all null input args");
			return null;
		}

		PreparedStatement st = null;
		ensureReadConnection();
		log.debug("Reading logs of log type [" + type + "] from [{}] to [{}]", from, to);
		// There are three query shapes: type with both dates, both dates only, or type only. Dates
		// are used only as a pair.
		if (type != null && from != null && to != null) {
			if (isDeviceLog) {
				st = connection.prepareStatement("select * from devicelog where logType = ? and time >= ? and time <= ? order by time");
			} else {
				st = connection.prepareStatement("select * from prodtypelog where logType = ? and time >= ? and time <= ? order by time");
			}

		} else if (from != null && to != null) {
			if (isDeviceLog) {
				st = connection.prepareStatement("select * from devicelog where time >= ? and time <= ? order by time");
			} else {
				st = connection.prepareStatement("select * from prodtypelog where time >= ? and time <= ? order by time");
			}
		} else {
			if (isDeviceLog) {
				st = connection.prepareStatement("select * from devicelog where logType = ? order by time");
			} else {
				st = connection.prepareStatement("select * from prodtypelog where logType = ? order by time");
			}
		}

		st.setQueryTimeout(30); // set timeout to 30 sec.
		// The placeholder index follows the query order: logType first when given, then from and
		// to.
		int index = 1;
		if (type != null) {
			st.setString(index++, type.toString());
		}
		if (from != null && to != null) {
			st.setTimestamp(index++, new Timestamp(from.getTime()));
			st.setTimestamp(index++, new Timestamp(to.getTime()));
		}
		ResultSet results = st.executeQuery();
		List<ProductionLogEntry> logs = readLog(results, isDeviceLog);
		st.close();
		return logs;
	}

	public List<ProductionLogEntry> readDeviceLog(ProductionDataEntry dev, boolean complete) throws SQLException {

		return readLog(dev.getDeviceIdLong(), true, complete);
	}

	public List<ProductionLogEntry> readDeviceLog(String deviceId, boolean complete) throws SQLException {

		return readLog(convertIdToLong(deviceId, true), true, complete);
	}

	public List<ProductionLogEntry> readProdTypeLog(int productTypeId) throws SQLException {
		return readLog((long) productTypeId, false, false);
	}

	/**
	 * 
	 * @param id
	 *            device id or product type id
	 * @param isDeviceLog
	 * @param complete
	 *            also include the logs of the device's children
	 * @return read log
	 * @throws SQLException
	 */

	private List<ProductionLogEntry> readLog(Long id, boolean isDeviceLog, boolean complete) throws SQLException {

		ensureReadConnection();

		log.debug("Reading logs for device [{}]", id);
		PreparedStatement st = null;

		if (isDeviceLog) {
			if (complete) {
				// The join with proddata returns the logs of the device and of every device whose
				// parent it is, ordered by time.
				st = connection
						.prepareStatement("select log.* from devicelog log left join proddata pdata on (log.deviceId = pdata.deviceId) "
								+ "where (pdata.deviceId=?) or (pdata.parent=?) order by time");
				// The second placeholder is bound here because only the join query has it. The
				// first is bound below for all three queries.
				st.setLong(2, id);
			} else {
				st = connection.prepareStatement("select * from devicelog where deviceId=? order by time");
			}

		} else {
			st = connection.prepareStatement("select * from prodtypelog where productTypeId=? order by time");
		}
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, id);

		ResultSet results = st.executeQuery();
		List<ProductionLogEntry> logs = readLog(results, isDeviceLog);
		st.close();
		return logs;
	}

	public List<ProductionLogEntry> readDeviceLog(String start, String end) throws SQLException {

		return readLog(start, end, true);
	}

	public List<ProductionLogEntry> readProdTypeLog(String start, String end) throws SQLException {
		return readLog(start, end, false);
	}

	/**
	 * 
	 * @param start
	 *            device id (hex) or product type id (number) where the range starts
	 * @param end
	 *            device id (hex) or product type id (number) where the range ends
	 * @param isDeviceLog
	 * @return read log
	 * @throws SQLException
	 */
	private List<ProductionLogEntry> readLog(String start, String end, boolean isDeviceLog) throws SQLException {
		PreparedStatement st = null;
		long longStart, longEnd;
		// Device ids are 64 bit hex ids, product type ids plain numbers.
		longStart = isDeviceLog ? convertIdToLong(start, false) : Long.parseLong(start);
		longEnd = isDeviceLog ? convertIdToLong(end, false) : Long.parseLong(end);
		ensureReadConnection();

		log.debug("Reading logs for devices in range [{}:{}]", start, end);
		if (isDeviceLog) {
			st = connection.prepareStatement("select * from devicelog where deviceId  >= ? and deviceId  <= ? order by time");
		} else {
			st = connection.prepareStatement("select * from prodtypelog where productTypeId  >= ? and productTypeId  <= ? order by time");
		}
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, longStart);
		st.setLong(2, longEnd);

		ResultSet results = st.executeQuery();
		List<ProductionLogEntry> logs = readLog(results, isDeviceLog);
		st.close();
		return logs;
	}

	/**
	 * Retrieve the log data stored in a ResultSet
	 * 
	 * @param results
	 *            result set to retrieve the log data from, result of an SQL query containing the following columns: deviceId (or
	 *            productTypeId), time, logType, author, params, comment
	 * @param isDeviceLog
	 *            is log a DeviceLog or ProdTypeLog?
	 * @return read log
	 * @throws SQLException
	 */
	private List<ProductionLogEntry> readLog(ResultSet results, boolean isDeviceLog) throws SQLException {
		List<ProductionLogEntry> logs = new ArrayList<>();
		while (results.next()) {
			ProductionLogEntry entry = new ProductionLogEntry();
			if (isDeviceLog) {
				entry.setid(results.getLong("deviceId"));
			} else {
				entry.setid(results.getLong("productTypeId"));
			}
			entry.setTimestamp(new Date(results.getTimestamp("time").getTime()));
			entry.setAuthor(results.getString("author"));
			// valueOf throws IllegalArgumentException for a stored logType name not in the enum,
			// which aborts the whole read.
			entry.setLogType(LogType.valueOf(results.getString("logType")));
			entry.setComment(results.getString("comment"));
			try {
				String params = results.getString("params");
				// An empty string is how null params are stored, so it yields an entry without
				// params. A parse failure is logged, and the entry is kept without params.
				if (params != null && !params.isEmpty()) {
					entry.setParams((JSONObject) jsonParser.parse(params));
				}
			} catch (ParseException e) {
				log.warn("Failed parsing params for DB log:", e);
			}
			logs.add(entry);
		}
		return logs;
	}

	/**
	 * Get diff of params map before and after.
	 * 
	 * @param before
	 * @param after
	 * @return diff. Only changed params are included in diff. Removed parameters have a "-" in front of the corresponding parameter key,
	 *         and added parameters have a "+" in front of the corresponding parameter key. Changed parameters have a "+" in front of the
	 *         corresponding parameter key, and a "-" for the old value.
	 */
	private Map<String, String> getParameterDiff(Map<String, String> before, Map<String, String> after) {
		// LinkedHashMap keeps removed and old values ahead of added and new ones, in the key order
		// of before and then after. Example: before {a=1, b=2} and after {b=3, c=4} give {-a=1,
		// -b=2, +b=3, +c=4}. Unchanged keys are left out.
		Map<String, String> diff = new LinkedHashMap<>();
		for (String key : before.keySet()) {
			String beforeValue = before.get(key);
			String afterValue = after.get(key);
			// A key missing from after, or one whose value changed, is recorded with its old value
			// under "-key".
			if (afterValue == null || !beforeValue.equals(afterValue)) {
				diff.put("-" + key, beforeValue);
			}

		}
		for (String key : after.keySet()) {
			String beforeValue = before.get(key);
			String afterValue = after.get(key);
			// A key missing from before, or one whose value changed, is recorded with its new
			// value under "+key".
			if (beforeValue == null || !afterValue.equals(beforeValue)) {
				diff.put("+" + key, afterValue);
			}

		}
		return diff;

	}

	/**
	 * Get a dictionary mapping all params of productType
	 * 
	 * @param productType
	 * @return
	 */
	private Map<String, String> getProductTypeParameters(ProductionProductType productType) {
		// Free params go in first and fields are put afterwards, so a field overrides a param with
		// the same key.
		Map<String, String> params = new LinkedHashMap<>();
		if (productType.getParams() != null) {
			params.putAll(productType.getParams());
		}
		for (ProductTypeField field : ProductTypeField.values()) {
			String fieldValue = productType.getFieldValue(field.toString());
			// Null or empty field values are left out, so clearing a field shows up in a diff as a
			// removal.
			if (fieldValue != null && !fieldValue.isEmpty()) {
				params.put(field.toString(), fieldValue);
			}
		}
		return params;
	}

	/**
	 * Get diff of params map before and after.
	 * 
	 * @param before
	 * @param after
	 * @return diff. Only changed params are included in diff. Removed parameters have a "-" in front of the corresponding parameter key,
	 *         and added parameters have a "+" in front of the corresponding parameter key.
	 */
	private Map<String, String> getProductTypeDiff(ProductionProductType before, ProductionProductType after) {
		Map<String, String> beforeParams = getProductTypeParameters(before);
		Map<String, String> afterParams = getProductTypeParameters(after);
		return getParameterDiff(beforeParams, afterParams);
	}

	/**
	 * Get a dictionary mapping all params/fields of prodEntry
	 * 
	 * @param prodData
	 * @return
	 */
	private Map<String, String> getProdDataParameters(ProductionDataEntry prodData) {
		Map<String, String> params = new LinkedHashMap<>();
		if (prodData.getParams() != null) {
			params.putAll(prodData.getParams());
		}

		for (ProductionDataField field : ProductionDataField.values()) {
			// Synonym fields are skipped so the same value is not listed under two names.
			if (!field.isSynonym()) {
				// Retrieve value for all non-synonymous fields
				String fieldValue = prodData.getFieldValue(field.toString());
				if (fieldValue != null && !fieldValue.isEmpty()) {
					params.put(field.toString(), fieldValue);
				}
			}
		}
		return params;
	}

	/**
	 * Get diff of params map before and after.
	 * 
	 * @param before
	 * @param after
	 * @return diff. Only changed params are included in diff. Removed parameters have a "-" in front of the corresponding parameter key,
	 *         and added parameters have a "+" in front of the corresponding parameter key.
	 */
	private Map<String, String> getProdDataDiff(ProductionDataEntry before, ProductionDataEntry after) {
		Map<String, String> beforeParams = getProdDataParameters(before);
		Map<String, String> afterParams = getProdDataParameters(after);
		return getParameterDiff(beforeParams, afterParams);
	}

	public boolean prodDataExists(String deviceId) throws SQLException {
		long idLong = convertIdToLong(deviceId, false);
		ensureReadConnection();
		PreparedStatement st = connection.prepareStatement("select 1 from proddata where deviceId=?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, idLong);

		ResultSet results = st.executeQuery();
		boolean prodDataEntryExists = results.next();
		log.trace("Production data entry for device id [{}] {}", deviceId, prodDataEntryExists ? "exists" : "does not exist");
		st.close();
		return prodDataEntryExists;
	}

	public boolean secondaryAddressExists(String secondaryAddress) throws SQLException {
		long idLong = convertIdToLong(secondaryAddress, false);
		ensureReadConnection();
		PreparedStatement st = connection.prepareStatement("select 1 from proddata where secAddr=?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, idLong);

		ResultSet results = st.executeQuery();
		boolean prodDataEntryExists = results.next();
		log.trace("Production data entry for secondary address [{}] {}", secondaryAddress, prodDataEntryExists ? "exists" : "does not exist");
		st.close();
		return prodDataEntryExists;
	}

	public String getDeviceId(String secondaryAddress) throws SQLException {
		long idLong = convertIdToLong(secondaryAddress, false);
		ensureReadConnection();
		PreparedStatement st = connection.prepareStatement("select deviceId from proddata where secAddr=?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, idLong);

		ResultSet results = st.executeQuery();
		String deviceId = null;
		if (results.next()) {
			deviceId = Tools.get64bitIdAsString(results.getLong("deviceId"));
		}
		st.close();
		return deviceId;
	}

	/**
	 * Create a new Production Data Entry in DB. Throws SQLException if entry already exists.
	 * 
	 * @param entry
	 *            entry to create
	 * @throws SQLException
	 */
	public void createProdData(ProductionDataEntry entry) throws SQLException {
		if (entry == null) {
			log.warn("Cannot set null Production Data Entry");
			throw new SQLException("Cannot set null Production Data Entry");
		}
		// The default comment records the secondary address when one is set.
		String defaultComment = "";
		if (entry.getSecAddress() != null) {
			defaultComment = "Secondary Address: " + entry.getSecAddress();
		}
		createProdData(entry, defaultComment, new Date());
	}

	/**
	 * Create a new Production Data Entry in DB. Throws SQLException if entry already exists.
	 * 
	 * @param entry
	 *            entry to create
	 * @throws SQLException
	 */
	public void createProdData(ProductionDataEntry entry, String comment, Date timestamp) throws SQLException {
		if (entry == null) {
			log.warn("Cannot set null Production Data Entry");
			throw new SQLException("Cannot set null Production Data Entry");
		}
		ensureWriteConnection();
		// A product type id of -1 marks an entry without a product type.
		if (entry.getProductTypeId() == -1) {
			log.debug("-1 is not a valid product type");
			throw new SQLException("-1 is not a valid product type");
		}
		// Both existence checks run before the insert, so a duplicate device id or secondary
		// address throws and nothing is written.
		if (prodDataExists(entry.getDeviceId())) {
			log.debug("Production Data Entry with id [" + entry.getDeviceId() + "] already exists. Cannot create it again");
			throw new SQLException("Production Data Entry [" + entry.getDeviceId() + "] already exists");
		}
		if (entry.getSecAddressLong() != -1 && secondaryAddressExists(entry.getSecAddress())) {
			log.debug("Production Data Entry with secondary address [" + entry.getSecAddress() + "] already exists. Cannot create it again");
			throw new SQLException("Production Data Entry with secondary address [" + entry.getSecAddress() + "] already exists");
		}
		// After the insert, a ProdDataCreate entry goes to the device log under the device id, or
		// under the secondary address when the device id is null.
		createProdDataNoCheck(entry);

		// Log entry
		writeDeviceLog(entry.getDeviceId() != null ? entry.getDeviceId() : entry.getSecAddress(), timestamp, LogType.ProdDataCreate,
				getLogAuthor(), entry.getParams(), comment);

	}

	/**
	 * Create a new Production Data Entry in DB. NB! Does not check if entry exists in DB already
	 * 
	 * @param entry
	 *            entry to create
	 * @throws SQLException
	 */
	public void createProdDataNoCheck(ProductionDataEntry entry) throws SQLException {

		// This performs no existence check, no connection check and no logging. The caller must
		// have opened a write connection and ruled out duplicates. Null params are stored as an
		// empty string.
		PreparedStatement st = connection
				.prepareStatement("insert into proddata (deviceId, secAddr, productTypeId, params, labelIdCnt, labelSecIdCnt, labelInfoCnt) values (?,?,?,?,?,?,?)");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, entry.getDeviceIdLong());
		st.setLong(2, entry.getSecAddressLong());
		st.setInt(3, entry.getProductTypeId());
		if (entry.getParams() != null) {
			st.setString(4, JSONValue.toJSONString(entry.getParams()));
		} else {
			st.setString(4, "");
		}
		st.setInt(5, entry.getLabelIdCnt());
		st.setInt(6, entry.getLabelSecIdCnt());
		st.setInt(7, entry.getLabelInfoCnt());

		log.debug("Writing prod data for device {}", entry.getDeviceId());
		st.executeUpdate();
		st.close();

	}

	/**
	 * Edit existing Production Data Entry in DB. Throws SQLException if entry does not exist in DB
	 * 
	 * @param entry
	 *            entry to edit
	 * @param comment
	 *            edit comment
	 * @throws SQLException
	 */
	public void editProdData(ProductionDataEntry entry, String comment) throws SQLException {
		editProdData(entry, comment, false);
	}

	/**
	 * Edit existing Production Data Entry in DB. If parameter replaceDummy set to true, a dummy entry with provided secondary address is
	 * replaced/deleted.
	 * 
	 * Throws SQLException if entry does not exist in DB. If replaceDummy is false: Throws SQLException if device with provided secondary
	 * address already exists.
	 * 
	 * @param entry
	 *            entry to edit
	 * @param comment
	 *            edit comment
	 * @param replaceDummy
	 *            replace existing dummy entries with the same secondary address with provided entry
	 * @throws SQLException
	 */
	public void editProdData(ProductionDataEntry entry, String comment, boolean replaceDummy) throws SQLException {
		if (entry == null) {
			log.warn("Cannot edit null Production Data Entry");
			throw new SQLException("Cannot edit null Production Data Entry");
		}

		String deviceId = entry.getDeviceId();
		long deviceIdLong = convertIdToLong(deviceId, false);

		ensureWriteConnection();

		if (!prodDataExists(deviceId)) {
			log.debug("Production Data Entry with id [" + deviceId + "] does not exists. Cannot edit it");
			throw new SQLException("Production Data Entry [" + deviceId + "] does not exists. Cannot edit it");
		}
		// A secondary address of -1 means the entry has none, so no clash check is done.
		if ((entry.getSecAddressLong() != -1) && secondaryAddressExists(entry.getSecAddress())) {
			ProductionDataEntry prodData = getProdDataFromSecAddr(entry.getSecAddress());
			ProductionProductType productType = getProductType(prodData);
			// If the address belongs to this same device, it is the entry's own and is left alone.
			// If another device holds it, that device is deleted only when replaceDummy is set and
			// its product type is DummyEntry; otherwise the edit is refused.
			if (prodData.getDeviceIdLong() != entry.getDeviceIdLong()) {
				if (replaceDummy && (productType.getIdentifier() == ProductTypeIdentifier.DummyEntry)) {
					log.debug("Deleting existing empty Production Data Entry with secondary address [" + entry.getSecAddress() + "]");
					deleteProdData(prodData);
				} else {
					log.debug("Production Data Entry with secondary address [" + entry.getSecAddress() + "] already exists. Cannot create it again");
					throw new SQLException("Production Data Entry with secondary address [" + entry.getSecAddress() + "] already exists");
				}
			}
		}

		// The diff is taken against the stored row before the update, so the log entry records
		// what this edit changed.
		Map<String, String> diff = getProdDataDiff(getProdData(deviceId), entry);

		PreparedStatement st = connection
				.prepareStatement("update proddata set productTypeId=?, secAddr=?, params=?, labelIdCnt=?, labelSecIdCnt=?, labelInfoCnt=?  where deviceId =?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		int index = 1;
		st.setInt(index++, entry.getProductTypeId());
		st.setLong(index++, entry.getSecAddressLong());
		if (entry.getParams() != null) {
			st.setString(index++, JSONValue.toJSONString(entry.getParams()));
		} else {
			st.setString(index++, "");
		}
		st.setInt(index++, entry.getLabelIdCnt());
		st.setInt(index++, entry.getLabelSecIdCnt());
		st.setInt(index++, entry.getLabelInfoCnt());
		// deviceId is bound last because it fills the placeholder in the where clause.
		st.setLong(index++, deviceIdLong);

		log.debug("Updating prod data for device {}", deviceId);
		st.executeUpdate();
		st.close();

		writeDeviceLog(deviceId, LogType.ProdDataEdit, diff, comment);

	}

	public void setSecondaryAddress(String deviceId, String secondaryAddress) throws SQLException {
		long deviceIdLong = convertIdToLong(deviceId, false);
		long secondaryAddressLong = convertIdToLong(secondaryAddress, false);
		ensureWriteConnection();

		if (!prodDataExists(deviceId)) {
			log.debug("Production Data Entry with id [" + deviceId + "] does not exists. Cannot edit it");
			throw new SQLException("Production Data Entry [" + deviceId + "] does not exists. Cannot edit it");
		}
		// Any existing holder of the address is refused, including this device itself.
		if (secondaryAddressExists(secondaryAddress)) {
			log.debug("Production Data Entry with secondary address [" + secondaryAddress + "] already exists. Cannot set it again");
			throw new SQLException("Production Data Entry with secondary address [" + secondaryAddress + "] already exists");
		}

		PreparedStatement st = connection.prepareStatement("update proddata set secAddr=? where deviceId =?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, secondaryAddressLong);
		st.setLong(2, deviceIdLong);

		log.debug("Setting secAddr to {} for device {}", secondaryAddress, deviceId);
		st.executeUpdate();
		st.close();
		writeDeviceLog(deviceId, LogType.ProdDataEdit, null, "New secondary address: " + secondaryAddress);
	}

	public void setDeviceId(String oldDeviceId, String newDeviceId) throws SQLException {
		long oldDeviceIdLong = convertIdToLong(oldDeviceId, false);
		long newDeviceIdLong = convertIdToLong(newDeviceId, false);
		ensureWriteConnection();

		if (!prodDataExists(oldDeviceId)) {
			log.debug("Production Data Entry [" + oldDeviceId + "] does not exists. Cannot edit it");
			throw new SQLException("Production Data Entry with ID [" + oldDeviceId + "] does not exists. Cannot edit it");
		}
		if (prodDataExists(newDeviceId)) {
			log.debug("Production Data Entry with id [" + newDeviceId + "] already exists. Cannot set it again");
			throw new SQLException("Production Data Entry [" + newDeviceId + "] already exists");
		}

		// disable foreign key checks while the id is changed in both tables (prod data + device log)
		PreparedStatement st;
		if (isMySQLDb()) {
			st = connection.prepareStatement("SET foreign_key_checks = 0;");
			st.executeUpdate();
			st.close();
		}

		st = connection.prepareStatement("update proddata set deviceId=? where deviceId =?;");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, newDeviceIdLong);
		st.setLong(2, oldDeviceIdLong);
		st.executeUpdate();
		st.close();
		st = connection.prepareStatement("update devicelog set deviceId=? where deviceId =?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, newDeviceIdLong);
		st.setLong(2, oldDeviceIdLong);
		st.executeUpdate();
		st.close();

		// Set foreign_key_check = 1 again
		if (isMySQLDb()) {
			PreparedStatement st2 = connection.prepareStatement("SET foreign_key_checks = 1;");
			st2.executeUpdate();
			st2.close();
		}

		log.debug("Changing deviceId from {} to {}", oldDeviceId, newDeviceId);
		// The change is logged under the new id, since no proddata row holds the old one any more.
		writeDeviceLog(newDeviceId, LogType.ProdDataEdit, null, "Device ID changed from [" + oldDeviceId + "] to [" + newDeviceId + "]");
	}

	public ProductionDataEntry getProdData(String deviceId) throws SQLException {
		return getProdData(deviceId, "deviceId");
	}

	public ProductionDataEntry getProdDataFromSecAddr(String secondaryAddress) throws SQLException {
		return getProdData(secondaryAddress, "secAddr");
	}

	private ProductionDataEntry getProdData(String deviceId, String addrType) throws SQLException {
		long idLong = convertIdToLong(deviceId, false);
		ensureReadConnection();
		log.debug("Reading prod data for id {}", deviceId);
		// addrType is always one of the two column names passed by getProdData and
		// getProdDataFromSecAddr.
		PreparedStatement st = connection.prepareStatement("select * from proddata where " + addrType + "=?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, idLong);

		ResultSet results = st.executeQuery();
		List<ProductionDataEntry> entries = readProdData(results);
		st.close();
		if (entries.isEmpty()) {
			log.debug("No production data entry found exists for id [{}]", deviceId);
			return null;
		} else if (entries.size() > 1) {
			log.warn("More than 1 production data entry exists for id [{}]", deviceId);
		}

		return entries.get(0);
	}

	public List<ProductionDataEntry> getProdData(int productTypeId, String start, String end) throws SQLException {
		return getProdData(productTypeId, start, end, "deviceId");
	}

	public List<ProductionDataEntry> getProdDataFromSecAddr(int productTypeId, String start, String end) throws SQLException {
		return getProdData(productTypeId, start, end, "secAddr");
	}

	/**
	 * All combinations of supplied input arguments is allowed, except for when productTypeId is -1 and start and end are null, in which
	 * case null is returned.
	 * 
	 * @param productTypeId
	 * @param start
	 * @param end
	 * @param addrType
	 * @return
	 * @throws SQLException
	 */
	private List<ProductionDataEntry> getProdData(int productTypeId, String start, String end, String addrType) throws SQLException {

		// A productTypeId of -1 means any type. With no range either, nothing narrows the query,
		// so null is returned.
		if (productTypeId == -1 && start == null && end == null) {
			log.warn("Cannot read logs with all null input args");
			return null;
		}
		// A null bound becomes -1 without conversion, and the bounds are only bound when both are
		// set.
		long startLong = convertIdToLong(start, true);
		long endLong = convertIdToLong(end, true);
		PreparedStatement st = null;

		ensureReadConnection();
		log.debug("Reading prod data of type id [" + productTypeId + "] from id [{}] to [{}]", start, end);

		// There are three query shapes: type plus range, range only, and type only. A range needs
		// both ends.
		if (productTypeId != -1 && start != null && end != null) {
			st = connection.prepareStatement("select * from proddata where productTypeId = ? and " + addrType + " >= ? and " + addrType
					+ "  <= ? ");
		} else if (start != null && end != null) {
			st = connection.prepareStatement("select * from proddata where " + addrType + "  >= ? and " + addrType + "  <= ?");
		} else {
			st = connection.prepareStatement("select * from proddata where productTypeId = ?");
		}

		st.setQueryTimeout(30); // set timeout to 30 sec.
		// Parameters are bound in the same order as the placeholders: the type first when set,
		// then start and end.
		int index = 1;
		if (productTypeId != -1) {
			st.setInt(index++, productTypeId);
		}
		if (start != null && end != null) {
			st.setLong(index++, startLong);
			st.setLong(index++, endLong);
		}

		ResultSet results = st.executeQuery();
		List<ProductionDataEntry> entries = readProdData(results);
		st.close();

		return entries;
	}

	/**
	 * @param results
	 *            result set to retrieve the prod data from, result of an SQL query containing the following columns: deviceId, secAddr,
	 *            productTypeId, labelIdCnt, labelSecIdCnt, labelInfoCnt, params
	 * @return read prod Data entries
	 * @throws SQLException
	 */
	private List<ProductionDataEntry> readProdData(ResultSet results) throws SQLException {
		List<ProductionDataEntry> entries = new ArrayList<>();

		while (results.next()) {
			ProductionDataEntry entry = new ProductionDataEntry();
			entry.setDeviceId(results.getLong("deviceId"));
			entry.setSecAddress(results.getLong("secAddr"));
			entry.setProductTypeId(results.getInt("productTypeId"));
			entry.setLabelIdCnt(results.getInt("labelIdCnt"));
			entry.setLabelSecIdCnt(results.getInt("labelSecIdCnt"));
			entry.setLabelInfoCnt(results.getInt("labelInfoCnt"));
			try {
				String params = results.getString("params");

				// Empty params mean none were stored. A parse failure is logged, and the entry is
				// still returned.
				if (params != null && !params.isEmpty()) {
					entry.setParams((JSONObject) jsonParser.parse(params));
				}
			} catch (ParseException e) {
				log.warn("Failed parsing params for DB prod data:", e);
			}
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Retrieved the parent of child, based on the link between the entries set by the setParentRelation function
	 * 
	 * @param child
	 * @return Parent of child or null if the child is not linked together with a parent
	 * @throws SQLException
	 */
	public ProductionDataEntry getParent(ProductionDataEntry child) throws SQLException {
		if (child == null) {
			throw new SQLException("Invalid child (= null)");
		}
		return getParent(child.getDeviceId());
	}

	/**
	 * 
	 * @param childId
	 *            ID of the child entry which parent to return
	 * @return parent of the child or null if no references are set to this child
	 * @throws SQLException
	 */
	public ProductionDataEntry getParent(String childId) throws SQLException {
		if (childId == null) {
			throw new SQLException("Cannot get parent data when child Id = null or -1");
		}

		PreparedStatement st;
		ensureReadConnection();
		// The self join returns the row whose deviceId equals the child's parent. No row comes
		// back when the child has no parent or does not exist.
		st = connection
				.prepareStatement("select parent.* from proddata parent left outer join proddata child on parent.deviceId = child.parent where child.deviceId=? ");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, convertIdToLong(childId, false));
		ResultSet results = st.executeQuery();
		List<ProductionDataEntry> logs = readProdData(results);
		st.close();
		if (logs == null || logs.isEmpty()) {
			return null;
		} else {
			return logs.get(0);
		}
	}

	/**
	 * Get the entries whose parent is the given entry
	 * 
	 * @param parent
	 *            parent entry
	 * @return Children of parent (empty if there are none)
	 * @throws SQLException
	 *             When parent is null
	 */
	public List<ProductionDataEntry> getChildren(ProductionDataEntry parent) throws SQLException {
		if (parent == null) {
			throw new SQLException("Invalid parent (= null)");
		}
		return getChildren(parent.getDeviceId());
	}

	/**
	 * @param parentId
	 *            ID of the entry which is aimed to return the children
	 * @return Children of the parent (empty if there are none)
	 * @throws SQLException
	 *             When parentId is null or "-1"
	 */
	public List<ProductionDataEntry> getChildren(String parentId) throws SQLException {
		// The string "-1" is refused as well as null.
		if (parentId == null || "-1".equals(parentId)) {
			throw new SQLException("Cannot get child data when parent Id = null or -1");
		}
		ensureReadConnection();
		log.debug("Reading all child devices for device[" + parentId + "]");
		PreparedStatement st = connection.prepareStatement("SELECT *\tFROM proddata where parent=?");

		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, convertIdToLong(parentId, false));
		List<ProductionDataEntry> entries = readProdData(st.executeQuery());
		st.close();
		return entries;
	}

	/**
	 * It defines a relation between a set of Entries when they belong to the same family. They belong to the same family when two entries
	 * are related on the same group of devices or created based on another relationship, for instance a packing. One entry can be child of
	 * another one when both of them belong to the same entry and there is no other entity in between.
	 * 
	 * @param parent
	 *            Set of Entries related to this parent entry
	 * @param child
	 *            Entry that is intended to be related to the parent Entry
	 * @return true if the relation was created (or it was created previously)
	 * @throws SQLException
	 *             - When child or parent is null, or the relation cannot be created
	 */
	public boolean setParentRelation(ProductionDataEntry parent, ProductionDataEntry child) throws SQLException {
		if ((child == null) || (parent == null)) {
			throw new SQLException("Invalid child or parent (= null)");
		}
		return setParentRelation(parent.getDeviceId(), child.getDeviceId());
	}

	/**
	 * @param parentId
	 *            ID of the parent entry
	 * @param childId
	 *            Id of the entry that is intended to be related to the parent
	 * @return true if the relation was created (or it was created previously)
	 * @throws SQLException
	 *             when the child does not exist in the database or the reference cannot be set
	 */
	public boolean setParentRelation(String parentId, String childId) throws SQLException {
		// Check if there was already a reference between that two entries

		ProductionDataEntry tmpEntry = getParent(childId);
		// Only parentId is upper-cased, so the comparison matches when getDeviceId yields upper
		// case. A match means the link already exists and nothing is written.
		if (tmpEntry != null && tmpEntry.getDeviceId().equals(parentId.toUpperCase())) {
			log.debug("A reference between [] and [] already existed", parentId, childId);
			return true;
		}
		// If not, check if exists those entries

		if (getProdData(childId) == null) {
			log.debug("There is no device with the ID: [] in the database", childId);
			throw new SQLException("There is no device with the ID: [" + childId + "] in the database");
		}

		// Update reference
		PreparedStatement st;
		// If the child is already in our database, update the data regarding the parent
		st = connection.prepareStatement("update proddata set parent=? where deviceId=? and (parent is null)");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, convertIdToLong(parentId, false));
		st.setLong(2, convertIdToLong(childId, false));
		if (st.executeUpdate() > 0) {
			log.debug("A reference was added from the child:[{}] to the parent: {[]}", childId, parentId);
			st.close();
			return true;
		}
		st.close();
		log.debug("It was not possible to create a reference from the child:[{}] to the parent: {[]}", childId, parentId);
		throw new SQLException("It was not possible to create a reference from the child:[" + childId + "] to the parent: {" + parentId + "}");
	}

	/**
	 * Delete parent link of child Entry.
	 * 
	 * @param child
	 * @return true if a reference was removed
	 * @throws SQLException
	 */
	public boolean removeParentReference(ProductionDataEntry child) throws SQLException {
		if (child == null) {
			throw new SQLException("Invalid child (= null)");
		}
		return removeParentReference(child.getDeviceId());
	}

	public boolean removeParentReference(String childId) throws SQLException {
		// Keep a trace of the reference in historical_references_table before it is removed
		PreparedStatement tmpSt = connection
				.prepareStatement("INSERT INTO historical_references_table SELECT parent, deviceId FROM proddata WHERE (proddata.deviceId=?) and (parent is not null);");
		tmpSt.setQueryTimeout(30); // set timeout to 30 sec.
		tmpSt.setLong(1, convertIdToLong(childId, false));
		// deviceId is the primary key, so at most one row is copied, and the link is cleared only
		// when exactly one was.
		if (tmpSt.executeUpdate() == 1) {
			// If there were really a reference, Erase it
			tmpSt.close();
			tmpSt = connection.prepareStatement("update proddata set parent=NULL where deviceId=?");
			log.debug("Removed parent reference from device: [" + childId + "] devices");
			tmpSt.setLong(1, convertIdToLong(childId, false));
			tmpSt.executeUpdate();
			tmpSt.close();
			return true;
		} else {
			log.debug("There was no reference for the device: [" + childId + "] to remove");
			tmpSt.close();
		}
		return false;
	}

	/**
	 * Deletes the link/relation from the children of parent Entry.
	 * 
	 * @param parent
	 * @return true if any child references were removed
	 * @throws SQLException
	 */
	public boolean removeChildReferences(ProductionDataEntry parent) throws SQLException {
		if (parent == null) {
			throw new SQLException("Invalid parent (= null)");
		}
		return removeChildReferences(parent.getDeviceId());
	}

	public boolean removeChildReferences(String parentId) throws SQLException {
		// Keep a trace of the references in historical_references_table before they are removed
		PreparedStatement tmpSt = connection
				.prepareStatement("INSERT INTO historical_references_table SELECT parent, deviceId FROM proddata WHERE proddata.parent=?;");
		tmpSt.setQueryTimeout(30); // set timeout to 30 sec.
		tmpSt.setLong(1, convertIdToLong(parentId, false));
		int childes = tmpSt.executeUpdate();
		log.debug(String.valueOf(childes) + " devices was copied from proddata to historical_references_table");
		if (childes > 0) {
			// If there were really a reference, Erase it
			tmpSt = connection.prepareStatement("update proddata set parent=null where parent=?");
			tmpSt.setQueryTimeout(30); // set timeout to 30 sec.
			tmpSt.setLong(1, convertIdToLong(parentId, false));
			// The count of cleared links is only logged; the return value is based on the copy
			// count above.
			int childrenRemoved = tmpSt.executeUpdate();
			log.debug("Removed parent reference from [" + String.valueOf(childrenRemoved) + "] devices");
			tmpSt.close();
			return true;
		} else {
			tmpSt.close();
		}
		return false;
	}

	/**
	 * Returns true if the given dataEntry is a package
	 * 
	 * @param dataEntry
	 *            Data entry to check
	 * @return true if the dataEntry is a package, false otherwise (also when dataEntry is null)
	 * @throws SQLException
	 */
	public boolean isPackage(ProductionDataEntry dataEntry) throws SQLException {
		// A null entry counts as not a package.
		if (dataEntry == null) {
			return false;
		}
		ProductionProductType prodType = getProductType(dataEntry.getProductTypeId());
		if (prodType.getIdentifier() != ProductTypeIdentifier.Package) {
			return false;
		}
		return true;
	}

	/**
	 * Get package content
	 * 
	 * @param packageEntry
	 *            Only entries of Type Package are valid. It returns the children of a produtcData entry that represent a package
	 * @return List of children of package
	 * @throws SQLException
	 *             If either packageEntry is not a Package or if packageEntry is not defined
	 */
	public List<ProductionDataEntry> getPackageContent(ProductionDataEntry packageEntry) throws SQLException {
		if (!isPackage(packageEntry)) {
			throw new SQLException((packageEntry == null ? "null" : packageEntry.getDeviceId()) + " is not a valid package");
		}
		return getChildren(packageEntry.getDeviceId());
	}

	/**
	 * Get package content
	 * 
	 * @param packageId
	 *            Id of the package
	 * @return List of children of package
	 * @throws SQLException
	 *             When either packageEntry is not a Package or if packageEntry is not defined
	 */
	public List<ProductionDataEntry> getPackageContent(String packageId) throws SQLException {
		return getPackageContent(getProdData(packageId));
	}

	public ProductionDataEntry getInPackage(ProductionDataEntry deviceData) throws SQLException {
		return getInPackage(deviceData.getDeviceId());
	}

	public ProductionDataEntry getInPackage(String deviceId) throws SQLException {
		ProductionDataEntry packageEntry = getParent(deviceId);
		// A device without a parent, or whose parent is not a package, yields null.
		if (!isPackage(packageEntry)) {
			return null;
		}
		return packageEntry;
	}

	/**
	 * Add devices to package.
	 * 
	 * @param packageId
	 *            Package Id of the package to fill
	 * @param devices
	 *            Array with all devices to add to package
	 * @return true if it succeed, an exception is raised when something went wrong.
	 * @throws SQLException
	 */
	public boolean addToPackage(String packageId, String... devices) throws SQLException {
		// Devices are linked one at a time. An exception stops the loop and leaves the earlier
		// links in place, uncommitted until transactionCommit.
		for (String device : devices) {
			if (!setParentRelation(packageId, device)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Remove an specific device from package
	 * 
	 * @param device
	 *            Devices to remove from package
	 * @return true if a reference was removed
	 * @throws SQLException
	 *             When the device is not packed in a package
	 */
	public boolean removeFromPackage(String device) throws SQLException {
		// The device must currently sit in a package; otherwise nothing is removed.
		if (!isPackage(getParent(device))) {
			throw new SQLException("[" + device + "] is not packed in a package");
		}
		return removeParentReference(device);
	}

	/**
	 * Remove a package from packed entry
	 * 
	 * @param packageId
	 *            Child of packageId are detached of package
	 * @return true if any child was detached
	 * @throws SQLException
	 *             When the given Entry is not a Package or it is an undefined Entity
	 */
	public boolean unpackPackage(String packageId) throws SQLException {
		// Only a package entry may be unpacked, and all its children are detached at once.
		if (!isPackage(getProdData(packageId))) {
			throw new SQLException(packageId + " is not a package");
		}
		return removeChildReferences(packageId);
	}

	/**
	 * Create a new ProductionProductType in DB. Throws SQLException if product type already exists in DB
	 * 
	 * @param type
	 *            ProductionProductType to create
	 * @param useExistingId
	 *            use the id of input param Type as the productTypeId in DB, set to false to imply use of next available productTypeId
	 * @throws SQLException
	 */
	protected void addProductTypeNoLog(ProductionProductType type, boolean useExistingId) throws SQLException {
		// This runs the same insert as addProductType but writes no product type log entry.
		if (type == null) {
			log.warn("Cannot set null Product Type Entry");
			throw new SQLException("Cannot set null Product Type Entry");
		}
		int productTypeId = -1;
		PreparedStatement st = null;
		ensureWriteConnection();

		// An id of -1 or 0 counts as unset, so the next free id is used even when useExistingId is
		// true.
		if (useExistingId && (type.getId() == -1 || type.getId() == 0)) {
			useExistingId = false;
		}

		ResultSet results = null;
		if (!useExistingId) {
			// Get next available productTypeId
			st = connection.prepareStatement("select max(productTypeId) as largestProdId from producttype;");
			results = st.executeQuery();
			// MAX over an empty table is NULL and reads as 0, so the first product type gets id 1.
			// Otherwise the new id is one above the largest; for example, a largest id of 7 gives
			// 8.
			if (results.next() && (results.getLong("largestProdId") != -1) && (results.getLong("largestProdId") != 0)) {
				productTypeId = results.getInt("largestProdId") + 1;
			} else {
				productTypeId = 1;
			}
			st.close();
		} else {
			productTypeId = type.getId();
		}

		// The chosen id is written back into the caller's object, so type.getId() holds the stored
		// id after this call.
		type.setId(productTypeId);
		st = connection
				.prepareStatement("insert into producttype (productTypeId, name, primaryAddrStart, primaryAddrEnd, secAddrStart, secAddrEnd, params, identifier) values (?,?,?,?,?,?,?,?);");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setInt(1, type.getId());
		st.setString(2, type.getName());
		st.setLong(3, type.getPrimaryAddrStartLong());
		st.setLong(4, type.getPrimaryAddrEndLong());
		st.setLong(5, type.getSecondaryAddrStartLong());
		st.setLong(6, type.getSecondaryAddrEndLong());

		if (type.getParams() != null) {
			st.setString(7, JSONValue.toJSONString(type.getParams()));
		} else {
			st.setString(7, "");
		}
		st.setString(8, type.getIdentifierAsString());

		log.debug("Writing product type {}", type.getName());
		st.execute();
		st.close();

	}

	/**
	 * Create a new ProductionProductType in DB. Throws SQLException if product type already exists in DB
	 * 
	 * @param type
	 *            ProductionProductType to create
	 * @param useExistingId
	 *            use the id of input param Type as the productTypeId in DB, set to false to imply use of next available productTypeId
	 * @throws SQLException
	 */
	public void addProductType(ProductionProductType type, boolean useExistingId) throws SQLException {
		if (type == null) {
			log.warn("Cannot set null Product Type Entry");
			throw new SQLException("Cannot set null Product Type Entry");
		}

		int productTypeId = -1;
		PreparedStatement st = null;
		ensureWriteConnection();

		// As in addProductTypeNoLog, an id of -1 or 0 means unset and falls back to the next free
		// id.
		if (useExistingId && (type.getId() == -1 || type.getId() == 0)) {
			useExistingId = false;
		}

		ResultSet results = null;
		if (!useExistingId) {
			// Get next available productTypeId
			st = connection.prepareStatement("select max(productTypeId) as largestProdId from producttype;");
			results = st.executeQuery();
			// An empty table reads as 0 and gives id 1; otherwise the new id is the largest plus
			// one.
			if (results.next() && (results.getLong("largestProdId") != -1) && (results.getLong("largestProdId") != 0)) {
				productTypeId = results.getInt("largestProdId") + 1;
			} else {
				productTypeId = 1;
			}
			st.close();
		} else {
			productTypeId = type.getId();
		}

		// The assigned id is written back into the caller's object before the insert.
		type.setId(productTypeId);
		st = connection
				.prepareStatement("insert into producttype (productTypeId, name, primaryAddrStart, primaryAddrEnd, secAddrStart, secAddrEnd, params, identifier) values (?,?,?,?,?,?,?,?);");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setInt(1, type.getId());
		st.setString(2, type.getName());
		st.setLong(3, type.getPrimaryAddrStartLong());
		st.setLong(4, type.getPrimaryAddrEndLong());
		st.setLong(5, type.getSecondaryAddrStartLong());
		st.setLong(6, type.getSecondaryAddrEndLong());

		if (type.getParams() != null) {
			st.setString(7, JSONValue.toJSONString(type.getParams()));
		} else {
			st.setString(7, "");
		}
		st.setString(8, type.getIdentifierAsString());

		log.debug("Writing product type {}", type.getName());
		st.execute();
		st.close();

		// The log params are the type's own params, and the comment carries the assigned id and
		// the name.
		writeProdTypeLog(type.getId(), LogType.ProductTypeAdd, type.getParams(), "Id: " + type.getId() + ", Name: " + type.getName());
	}

	/**
	 * Update an existing ProductionProductType entry in DB.
	 * 
	 * @param productTypeId
	 *            Id of prod type to edit
	 * @param type
	 *            The new productionProductType data that replaces old data
	 * @throws SQLException
	 */
	public void editProductType(int productTypeId, ProductionProductType type) throws SQLException {
		editProductType(productTypeId, type, null);
	}

	/**
	 * Update an existing ProductionProductType entry in DB. If an invalid set of parameters are specified, a SQLException is thrown and no
	 * edits to EXISTING parameters are made
	 * 
	 * @param productTypeId
	 *            Id of prod type to edit
	 * @param type
	 *            The new productionProductType data that replaces old data
	 * @param comment
	 * @throws SQLException
	 */
	public void editProductType(int productTypeId, ProductionProductType type, String comment) throws SQLException {
		if (type == null) {
			log.warn("Cannot edit null Product Type Entry");
			throw new SQLException("Cannot edit null Product Type Entry");
		}
		if (type.getIdentifier() == null) {
			throw new SQLException("Identifier cannot be null");
		}
		// Existence is checked before any write, so a missing id changes nothing.
		if (getProductType(productTypeId) == null) {
			log.warn("No product type in dB with id [" + productTypeId + "]");
			throw new SQLException("No product type in dB with id [" + productTypeId + "]");
		}
		// Get all the params that change with this edit
		Map<String, String> diff = getProductTypeDiff(this.getProductType(productTypeId), type);

		// The diff was taken from the stored type before the update, so the log records what
		// changed.
		ensureWriteConnection();

		PreparedStatement st = connection
				.prepareStatement("update producttype set name=?, primaryAddrStart=?, primaryAddrEnd=?, secAddrStart=?, secAddrEnd=?, params=?, identifier=? where productTypeId =?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setString(1, type.getName());
		st.setLong(2, type.getPrimaryAddrStartLong());
		st.setLong(3, type.getPrimaryAddrEndLong());
		st.setLong(4, type.getSecondaryAddrStartLong());
		st.setLong(5, type.getSecondaryAddrEndLong());

		if (type.getParams() != null) {
			st.setString(6, JSONValue.toJSONString(type.getParams()));
		} else {
			st.setString(6, "");
		}
		st.setString(7, type.getIdentifierAsString());
		st.setInt(8, productTypeId);

		log.debug("Updating for product type {}", type.getName());
		st.executeUpdate();
		st.close();
		// The log params start with Id and Name, followed by the diff entries in their order.
		Map<String, String> logParams = new LinkedHashMap<>();
		logParams.put("Id", String.valueOf(productTypeId));
		logParams.put("Name", type.getName());
		logParams.putAll(diff);
		writeProdTypeLog(productTypeId, LogType.ProductTypeEdit, logParams, comment);

	}

	/**
	 * Retrieve the product type of productTypeId
	 * 
	 * @param productTypeId
	 * @return ProductionProductType of productTypeId, or null if it cannot find it
	 */
	public ProductionProductType getProductType(int productTypeId) throws SQLException {
		PreparedStatement st;
		ensureReadConnection();
		log.trace("Reading product type for id {}", productTypeId);
		st = connection.prepareStatement("select * from producttype where productTypeId=?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setInt(1, productTypeId);
		ResultSet results = st.executeQuery();
		List<ProductionProductType> productTypes = getProductTypes(results);
		st.close();
		if (productTypes.isEmpty()) {
			log.debug("No production data entry found exists for productTypeId [{}]", productTypeId);
			return null;
		} else if (productTypes.size() > 1) {
			log.warn("More than 1 product type entry exists for productTypeId [{}]", productTypeId);
		}

		return productTypes.get(0);
	}

	/**
	 * Retrieve the product type of a production data entry
	 * 
	 * @param prodData
	 *            Production data to get product type of
	 * @return ProductionProductType of productTypeId, or null if it cannot find it or prodData is null
	 */
	public ProductionProductType getProductType(ProductionDataEntry prodData) throws SQLException {
		if (prodData == null) {
			return null;
		}
		return getProductType(prodData.getProductTypeId());
	}

	/**
	 * Retrieve every ProductionProductType in DB of specified ProductTypeIdentifier
	 * 
	 * @return list of ProductionProductType objects
	 */
	public List<ProductionProductType> getProductTypes(ProductTypeIdentifier identifierType) throws SQLException {
		PreparedStatement st = null;
		ensureReadConnection();
		log.debug("Retrieving all product types");
		st = connection.prepareStatement("select * from producttype where identifier=?");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setString(1, identifierType.toString());
		ResultSet results = st.executeQuery();
		List<ProductionProductType> productTypes = getProductTypes(results);
		st.close();
		return productTypes;
	}

	/**
	 * Retrieve every ProductionProductType in DB
	 * 
	 * @return list of ProductionProductType objects
	 */
	public List<ProductionProductType> getProductTypes() throws SQLException {
		PreparedStatement st = null;
		ensureReadConnection();
		log.debug("Retrieving all product types");
		st = connection.prepareStatement("select * from producttype");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		ResultSet results = st.executeQuery();
		List<ProductionProductType> productTypes = getProductTypes(results);
		st.close();
		return productTypes;
	}

	/**
	 * Retrieve the product types stored in a ResultSet
	 * 
	 * @param results
	 *            result set to retrieve the product types from, result of an SQL query containing the following columns: productTypeId,
	 *            name, primaryAddrStart, primaryAddrEnd, secAddrStart, secAddrEnd, identifier, params
	 * @return list of ProductionProductType objects
	 * @throws SQLException
	 */
	private List<ProductionProductType> getProductTypes(ResultSet results) throws SQLException {
		List<ProductionProductType> productTypes = new ArrayList<>();
		while (results.next()) {
			ProductionProductType productType = new ProductionProductType();
			productType.setId(results.getInt("productTypeId"));
			productType.setName(results.getString("name"));
			productType.setPrimaryAddrStart(results.getLong("primaryAddrStart"));
			productType.setPrimaryAddrEnd(results.getLong("primaryAddrEnd"));
			productType.setSecondaryAddrStart(results.getLong("secAddrStart"));
			productType.setSecondaryAddrEnd(results.getLong("secAddrEnd"));
			productType.setIdentifier(results.getString("identifier"));
			String params = results.getString("params");
			try {
				log.debug("Params: " + params);
				// Empty params mean none were stored. A parse failure keeps the type without
				// params.
				if (params != null && !params.isEmpty()) {
					productType.setParams((JSONObject) jsonParser.parse(params));
				}
			} catch (ParseException e) {
				log.warn("Failed parsing params for DB product type with name [" + productType.getName() + "]:", e);
			}

			productTypes.add(productType);
		}
		return productTypes;
	}

	/**
	 * Returns the next unused device id in the specified productType range
	 * 
	 * @param productTypeId
	 * @return the minimum devideId in the product type range that is available to be assigned to new device, or null if there is none
	 * @throws SQLException
	 */
	public String getNextUnusedDeviceId(int productTypeId) throws SQLException {
		ensureReadConnection();
		ProductionProductType productType = null;
		long nextDeviceID = 0;

		// Find prodType, get range low/high, test
		productType = getProductType(productTypeId);
		if (productType == null) {
			log.warn("No product type exists for id {}. Cannot find next unused device id", productTypeId);
			return null;
		}

		log.trace("Searching for next unused device id for product type [{}]", productType.getName());
		// The range start is checked on its own because the gap query below only finds ids that
		// follow a used one. A free start id would never be reported by it.
		if (!prodDataExists(productType.getPrimaryAddrStart())) {
			log.debug("Using first id {} in range for product type [{}]", productType.getPrimaryAddrStart(), productType.getName());
			nextDeviceID = productType.getPrimaryAddrStartLong();
		} else {
			// The query returns the lowest used id in the range whose successor is not used, which
			// is the last id before the first gap. Adding one gives the first free id. Example: in
			// a range of 100 to 200 with 100, 101, 102 and 105 used, the ids without a used
			// successor are 102 and 105. The minimum is 102, so the next id is 103.
			PreparedStatement st = connection
					.prepareStatement("select min(deviceId) as largestDeviceId from proddata where deviceId >= ? and deviceId <= ? and (deviceId+1) not in (select deviceId from proddata)");
			st.setQueryTimeout(30); // set timeout to 30 sec.
			st.setLong(1, productType.getPrimaryAddrStartLong());
			st.setLong(2, productType.getPrimaryAddrEndLong());

			ResultSet results = st.executeQuery();
			// MIN over no rows yields SQL NULL, which getLong reads as 0. Both 0 and -1 count as
			// no result, and the range start is used instead.
			if (results.next() && (results.getLong("largestDeviceId") != -1) && (results.getLong("largestDeviceId") != 0)) {
				nextDeviceID = results.getLong("largestDeviceId") + 1;
			} else {
				log.debug("Using first id {} in range for product type [{}]", productType.getPrimaryAddrStart(), productType.getName());
				nextDeviceID = productType.getPrimaryAddrStartLong();
			}
			st.close();
			// When every id up to the end is used, the minimum lands on the end id and the result
			// is one past it. Example: a range of 100 to 102 that is fully used gives 103, which
			// is above 102, so null is returned.
			if (nextDeviceID > productType.getPrimaryAddrEndLong()) {
				log.warn("No device IDs left within range [{}-{}] for product type [" + productType.getName() + "]",
						productType.getPrimaryAddrStart(), productType.getPrimaryAddrEnd());
				return null;
			}
		}
		return Tools.get64bitIdAsString(nextDeviceID);
	}

	/**
	 * Returns the next unused secondary address in the specified productType range
	 * 
	 * @param productTypeId
	 * @return the minimum secondary address in the product type range that is available to be assigned to new device, or null if there is
	 *         none
	 * @throws SQLException
	 */
	public String getNextUnusedSecondaryAddr(int productTypeId) throws SQLException {
		ensureReadConnection();
		ProductionProductType productType = null;
		long nextID = 0;

		// Find prodType, get range low/high, test
		productType = getProductType(productTypeId);
		if (productType == null) {
			log.warn("No product type exists for id {}. Cannot find next unused secondary address", productTypeId);
			return null;
		}
		// An unset end (null) marks a product type with no secondary address range, and null is
		// returned before any query runs.
		if (productType.getSecondaryAddrEnd() == null) {
			log.warn("Product type {} has no range for secondary addresses.", productType.getName());
			return null;
		}

		log.trace("Searching for next unused secondary address for product type [{}]", productType.getName());
		if (!secondaryAddressExists(productType.getSecondaryAddrStart())) {
			log.debug("Using first secondary address {} in range for product type [{}]", productType.getSecondaryAddrStart(),
					productType.getName());
			return Tools.get64bitIdAsString(productType.getSecondaryAddrStartLong());
		}
		// This is the same gap search as for device ids: the lowest used address whose successor
		// is unused, plus one. As in the device id search, a free range start is taken first, and
		// the range start is also taken when this query finds nothing.
		PreparedStatement st = connection
				.prepareStatement("select min(secAddr) as largestSecAddr from proddata where secAddr >= ? and secAddr <= ? and (secAddr+1) not in (select secAddr from proddata)");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setLong(1, productType.getSecondaryAddrStartLong());
		st.setLong(2, productType.getSecondaryAddrEndLong());

		ResultSet results = st.executeQuery();
		// A NULL minimum reads as 0 and, like -1, makes the range start the answer.
		if (results.next() && (results.getLong("largestSecAddr") != -1) && (results.getLong("largestSecAddr") != 0)) {
			nextID = results.getLong("largestSecAddr") + 1;
		} else {
			log.debug("Using first secondary address {} in range for product type [{}]", productType.getSecondaryAddrStart(),
					productType.getName());
			nextID = productType.getSecondaryAddrStartLong();
		}
		st.close();
		// A result past the range end means every address is taken, and null tells the caller none
		// is left.
		if (nextID > productType.getSecondaryAddrEndLong()) {
			log.warn("No secondary addresses left within range [{}-{}] for product type [" + productType.getName() + "]",
					productType.getSecondaryAddrStart(), productType.getSecondaryAddrEnd());
			return null;
		}
		return Tools.get64bitIdAsString(nextID);
	}

	/**
	 * Returns amount of labels that have been printed with labelType for specified deviceId
	 * 
	 * @param deviceId
	 * @param labelType
	 * @return amount of labels printed for deviceId, -1 if deviceId does not exist
	 * @throws SQLException
	 */
	public int getLabelPrintCount(String deviceId, LogType labelType) throws SQLException {
		long idLong = convertIdToLong(deviceId, false);
		ensureReadConnection();
		Statement st = connection.createStatement();
		st.setQueryTimeout(30);
		ResultSet rs = null;

		// For LabelSecIdPrint the argument is matched against secAddr, so callers pass a secondary
		// address for that type.
		switch (labelType) {
		case LabelIdPrint:
			rs = st.executeQuery("select labelIdCnt as cnt from proddata where deviceId=" + idLong);
			break;
		case LabelSecIdPrint:
			rs = st.executeQuery("select labelSecIdCnt as cnt from proddata where secAddr=" + idLong);
			break;
		case LabelInfoPrint:
			rs = st.executeQuery("select labelInfoCnt as cnt from proddata where deviceId=" + idLong);
			break;
		default:
			log.warn("Log type  [" + labelType + "] not supported");
			throw new SQLException("Log type [" + labelType + "] not supported");
		}
		// A count of -1 means no row matched.
		int cnt = -1;
		if (rs.next()) {
			cnt = rs.getInt("cnt");
		}
		st.close();
		return cnt;
	}

	/**
	 * Records in the database for the specified deviceId a label has been printed (increments the relevant label count field) and writes
	 * the corresponding log entry to the device log. Optionally a comment is appended to the corresponding log entry. If labelType =
	 * LabelInfoPrint, the counter of every child of the entry is increased by one as well, even if the counter of the entry itself could
	 * not be increased
	 * 
	 * @param deviceId
	 * @param labelType
	 *            available label types: LabelIdPrint, LabelSecIdPrint, LabelInfoPrint
	 * @param comment
	 *            set comment to null if no comment is required
	 * @return true if the label counter of deviceId was increased
	 * @throws SQLException
	 */
	public boolean logLabelPrint(String deviceId, LogType labelType, String comment) throws SQLException {
		boolean didIncrement;
		didIncrement = incrementLabelCounters(deviceId, labelType);
		// The log entry is written only after the counter was raised, so an unknown id leaves no
		// log.
		if (didIncrement) {
			writeDeviceLog(deviceId, labelType, null, comment);
		}
		// If an info label is printed, the info label counters of all children are incremented as well
		if (labelType == LogType.LabelInfoPrint) {
			List<ProductionDataEntry> children = getChildren(deviceId);
			for (ProductionDataEntry child : children) {
				if (this.incrementLabelCounters(child.getDeviceId(), labelType)) {
					writeDeviceLog(child.getDeviceId(), labelType, null, "Label print as child. " + comment);
				}
			}
		}
		return didIncrement;
	}

	/**
	 * Increments the relevant label count field
	 * 
	 * @param identifier
	 *            device id or secondary address
	 * @param labelType
	 *            available label types: LabelIdPrint, LabelSecIdPrint, LabelInfoPrint
	 * @return false if the id value does not exist, otherwise true
	 * @throws SQLException
	 *             if labelType is not supported
	 */
	protected boolean incrementLabelCounters(String identifier, LogType labelType) throws SQLException {
		long idLong = convertIdToLong(identifier, false);
		ensureWriteConnection();
		boolean idExists = false;

		// The existence check follows the label type. LabelSecIdPrint treats identifier as a
		// secondary address, and the other two types treat it as a device id.
		switch (labelType) {
		case LabelIdPrint:
		case LabelInfoPrint:
			idExists = prodDataExists(identifier);
			break;
		case LabelSecIdPrint:
			idExists = secondaryAddressExists(identifier);
			break;
		default:
			log.warn("Log type  [" + labelType + "] not supported");
			throw new SQLException("Log type [" + labelType + "] not supported");
		}
		if (!idExists) {
			log.debug("No production data exist for id {}. Label of type {} cannot be printed", identifier, labelType);
			return false;
		}
		Statement st = null;
		st = connection.createStatement();
		st.setQueryTimeout(30);

		// idLong is a long, so only digits and a sign go into the SQL text. The default branch is
		// never reached because the first switch already threw for any other type.
		switch (labelType) {
		case LabelIdPrint:
			st.executeUpdate("update proddata set labelIdCnt = labelIdCnt +1 where deviceId=" + idLong);
			break;
		case LabelSecIdPrint:
			st.executeUpdate("update proddata set labelSecIdCnt = labelSecIdCnt +1 where secAddr=" + idLong);
			break;
		case LabelInfoPrint:
			st.executeUpdate("update proddata set labelInfoCnt = labelInfoCnt +1 where deviceId=" + idLong);
			break;
		default:
		}

		log.debug("Incrementing label counter of type {} for id {} ", labelType, identifier);
		st.close();
		return true;
	}

	/**
	 * Returns the next device in the master list whose label has not been logged - query by product code
	 * 
	 * @param productTypeId
	 * @return device id, or null if there is none
	 * @throws SQLException
	 */
	public String getNextUnprintedDevice(int productTypeId) throws SQLException {
		ensureWriteConnection();

		log.trace("Searching for next unprinted entry for product type id [{}]", productTypeId);
		// Unprinted means all three label counters are zero, and the lowest such device id is
		// returned.
		PreparedStatement st = connection
				.prepareStatement("select min(deviceId) as deviceId from proddata where productTypeId=? and labelIdCnt=0 and labelSecIdCnt=0 and labelInfoCnt=0");
		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.setInt(1, productTypeId);
		ResultSet results = st.executeQuery();
		String deviceId = null;
		// MIN over no rows is NULL and reads as 0, so 0 or -1 means there is no unprinted device.
		if (results.next() && (results.getLong("deviceId") != -1) && (results.getLong("deviceId") != 0)) {
			deviceId = Tools.get64bitIdAsString(results.getLong("deviceId"));
		}
		st.close();
		return deviceId;
	}

	/**
	 * Deletes ProductionDataEntry from data base by deviceId and/or secondary address. Used for replacing dummy entries
	 * 
	 * @param prodData
	 * @throws SQLException
	 */
	private void deleteProdData(ProductionDataEntry prodData) throws SQLException {
		PreparedStatement st = null;
		// Which rows are deleted depends on what the entry carries: device id only, both (where
		// either match deletes a row), or secondary address only.
		if (prodData.getSecAddress() == null) {
			st = connection.prepareStatement("delete from proddata where deviceId = ?");
			st.setLong(1, prodData.getDeviceIdLong());
		} else {
			if (prodData.getDeviceId() != null) {
				st = connection.prepareStatement("delete from proddata where deviceId = ? or secAddr = ?");

				st.setLong(1, prodData.getDeviceIdLong());
				st.setLong(2, prodData.getSecAddressLong());
			} else {
				st = connection.prepareStatement("delete from proddata where secAddr = ?");

				st.setLong(1, prodData.getSecAddressLong());
			}
		}

		st.setQueryTimeout(30); // set timeout to 30 sec.
		st.execute();
		st.close();
	}

	/**
	 * Export production data and product types to a SQLite database. Export data for productTypeId which device range is within
	 * [startDevID, endDevID].
	 * 
	 * @param toFile
	 *            File where the production database will be written
	 * @param productTypeId
	 *            Export production data for productTypeId. Set to -1 to include all product types.
	 * @param startDevId
	 *            First device ID of interest.
	 * @param endDevID
	 *            Last device ID of interest.
	 * @throws SQLException
	 * @throws IOException
	 */
	public void exportSQLiteProductionDB(File toFile, int productTypeId, String startDevId, String endDevID) throws SQLException,
			IOException {
		exportSQLiteProductionDB(toFile.getAbsolutePath(), productTypeId, startDevId, endDevID);

	}

	/**
	 * Export production data and product types to a SQLite database. Export data for productTypeId which device range is within
	 * [startDevID, endDevID].
	 * 
	 * @param toFile
	 *            File name of the file where the production database will be written
	 * @param productTypeId
	 *            Export production data for productTypeId. Set to -1 to include all product types.
	 * @param startDevId
	 *            First device ID of interest.
	 * @param endDevID
	 *            Last device ID of interest.
	 * @throws SQLException
	 * @throws IOException
	 */
	public void exportSQLiteProductionDB(String toFile, int productTypeId, String startDevId, String endDevID) throws SQLException,
			IOException {

		// The copy goes through a separate instance, so this instance's connection stays on the
		// source database.
		ProductionDatabaseUtils dpDemoUtils = ProductionDatabaseUtils.getNewInstance();

		// Add extension
		if (!toFile.endsWith(".db")) {
			toFile = toFile + ".db";
		}
		File toFileDB = new File(toFile);
		if (toFileDB.exists()) {
			log.error("It's not allowed to overwrite other files");
			throw new SQLException("It's not allowed to overwrite other files while exporting a database");
		} else {
			// The empty file is created before the SQLite connection is opened on it.
			toFileDB.createNewFile();
		}

		dpDemoUtils.setDatabase(toFileDB);

		/*
		 * Export and write db
		 */
		try {
			exportDatabaseProductionData(dpDemoUtils, productTypeId, startDevId, endDevID);
		} finally {
			dpDemoUtils.connection.close();
		}

	}

	/**
	 * Copy the production data from this database for the specified production Type which address range is within the provided range
	 * [startDevId,endDevId] onto another Production database
	 * 
	 * @param toFile
	 *            - Destination of the production data
	 * @param productTypeId
	 *            - ID of the production data type which data we want to copy
	 * @param startDevId
	 *            - first device id of the range
	 * @param endDevId
	 *            - last device id of the range
	 * @throws SQLException
	 * @throws IOException
	 */
	public void exportDatabaseProductionData(ProductionDatabaseUtils toFile, int productTypeId, String startDevId, String endDevId)
			throws SQLException, IOException {
		// convert to dev id to long
		long startIntDevId = convertIdToLong(startDevId, false);
		long endIntDevId = convertIdToLong(endDevId, false);

		if (productTypeId != -1) {
			// The device range has to be within the range of the product type
			ProductionProductType prodType = getProductType(productTypeId);
			if (prodType == null) {
				throw new SQLException("Failed to read out productType for id " + productTypeId);
			}
			// A -1 bound on the product type leaves that side of the range open. Example: with a
			// type range of 1000 to 1999, a request for 1500 to 2500 is rejected because 2500 is
			// above 1999.
			if (((prodType.getPrimaryAddrStartLong() != -1) && (prodType.getPrimaryAddrStartLong() > startIntDevId))
					|| ((prodType.getPrimaryAddrEndLong() != -1) && (prodType.getPrimaryAddrEndLong() < endIntDevId))) {
				throw new SQLException("Device ID range [" + startDevId + "-" + endDevId + "] is not within product type id ["
						+ prodType.getName() + "] range: [" + prodType.getPrimaryAddrStart() + "-" + prodType.getPrimaryAddrEnd() + "]");
			}
		} else // Will allow incoherent Ids only when productTypeId = -1 => Copy content of all product types
		{
			log.debug("Producttype is -1. All sanity checks are ignored");
			// At least Dev ID are properly assigned, and must make sense
			if (endIntDevId < startIntDevId) {
				throw new SQLException("Device range [" + startDevId + "-" + endDevId + "] is not a valid range");
			}
		}

		/* Set up tables */
		toFile.setupTables();
		ensureOpenConnection(true);

		// List with ProductTypes
		List<ProductionProductType> productTypes = new LinkedList<>();
		if (productTypeId == -1) {
			productTypes = getProductTypes();
		} else {
			productTypes.add(getProductType(productTypeId));
		}

		/*
		 * Store product types in db file
		 */
		for (ProductionProductType prodType : productTypes) {
			if (prodType != null) {
				/*
				 * Add product type to toFile
				 */

				toFile.addProductType(prodType, true);
			}
		}

		/*
		 * Store prod data in db file
		 */
		List<ProductionDataEntry> prodData = getProdData(productTypeId, startDevId, endDevId);
		for (ProductionDataEntry prodDataEntrie : prodData) {
			/*
			 * Add prod data entry to toFile
			 */
			toFile.createProdData(prodDataEntrie);
		}
		// The target runs with auto-commit off after setupTables, so this single commit makes all
		// copied rows visible. A failure before this point leaves them uncommitted.
		toFile.transactionCommit();
		log.debug("Prod DB with prod data [" + startDevId + "-" + endDevId + "] has been copied from [{}] to [{}]", this.dbPath,
				toFile.dbPath);
	}

	/**
	 * 
	 * @param id
	 *            id to convert
	 * @param isRequired
	 *            if true, a null or empty id gives -1 without conversion; if false, the id is always converted
	 * @return id as long, -1 if it cannot be converted
	 * @throws SQLException
	 */
	protected long convertIdToLong(String id, boolean isRequired) throws SQLException {
		// With isRequired true, a null or empty id gives -1 directly. With isRequired false, the
		// id is always handed to Tools.get64bitIdAsLong, and a -1 from it is logged and returned
		// as is.
		if ((id != null && !id.isEmpty()) || !isRequired) {
			long idLong = Tools.get64bitIdAsLong(id);
			if (idLong == -1) {
				log.warn("Invalid ID [{}]. ID is not an 64 bit id or cannot be converted to long for some other reason.", id);
			}
			return idLong;
		}
		return -1;
	}

	/**
	 * Setup production data base by dropping and creating all tables (MySQL or SQLite) and generate all relations between them.
	 * 
	 * Note! Setting up tables on the default database is not allowed and throws an SQLException
	 */
	public void setupTables() throws SQLException {
		// The check uses isDefaultDB, which lowercases and also accepts a second path.
		if (dbPath != null && isDefaultDB()) {
			throw new SQLException("It is not allowed to Setup Tables on defaultDb [" + dbPath + "]");
		}
		ensureOpenConnection(true);
		// DDL runs with auto-commit on. Auto-commit is switched off again afterwards, restoring
		// the state that openConnection sets.
		setTransactionAutoCommit(true);
		Statement stat = connection.createStatement();
		stat.setQueryTimeout(30); // set timeout to 30 sec.

		if (isMySQLDb()) {
			setupMySQLTables(stat);
		} else if (isSQLiteDb()) {
			setupSQLiteTables(stat);

		} else {
			throw new SQLException("Unable to setup tables for unknown database type");
		}
		log.info("Tables setup");
		stat.close();
		setTransactionAutoCommit(false);
	}

	private void setupMySQLTables(Statement stat) throws SQLException {
		// Tables are dropped children first. historical_references_table and both log tables
		// reference proddata, and proddata references producttype. The create order below is the
		// reverse.
		stat.executeUpdate("drop table if exists historical_references_table");
		stat.executeUpdate("drop table if exists prodtypelog");
		stat.executeUpdate("drop table if exists devicelog");
		stat.executeUpdate("drop table if exists proddata");
		stat.executeUpdate("drop table if exists producttype");

		stat.executeUpdate("create table producttype (  productTypeId int NOT NULL AUTO_INCREMENT, "
				+ "name varchar(80),primaryAddrStart bigint, primaryAddrEnd bigint, secAddrStart bigint, secAddrEnd bigint, "
				+ "params longtext,identifier varchar(20) NOT NULL,parent int, PRIMARY KEY(productTypeId), FOREIGN KEY (parent) REFERENCES producttype(productTypeId));");
		stat.executeUpdate("create table proddata ( deviceId bigint NOT NULL, secAddr bigint,"
				+ "productTypeId int,params longtext,labelIdCnt integer,labelSecIdCnt integer,"
				+ "labelInfoCnt integer,parent bigint,"
				+ "PRIMARY KEY(deviceId),FOREIGN KEY (parent) REFERENCES proddata(deviceId), FOREIGN KEY (productTypeId) REFERENCES producttype(productTypeId));");
		stat.executeUpdate("create table devicelog (deviceId bigint,time timestamp(3),logType varchar(25),author varchar(260),"
				+ "params longtext,comment longtext,FOREIGN KEY (deviceId) REFERENCES proddata(deviceId));");
		// The primary key allows one entry per product type, time and log type. Time is stored
		// with millisecond precision, so two entries of the same log type for one product type
		// within the same millisecond collide.
		stat.executeUpdate("create table prodtypelog (  productTypeId int,time timestamp(3),logType varchar(25),author varchar(260),"
				+ "params longtext,comment longtext,PRIMARY KEY(productTypeId, time, logType),FOREIGN KEY (productTypeId) REFERENCES producttype(productTypeId));");
		stat.executeUpdate(" create table historical_references_table (  parentDeviceId bigint NOT NULL,childDeviceId bigint NOT NULL,"
				+ "FOREIGN KEY (parentDeviceId) REFERENCES proddata(deviceId),FOREIGN KEY (childDeviceId) REFERENCES proddata(deviceId));");
		stat.executeUpdate("create index devicelog_time_index on devicelog(time asc)");
		stat.executeUpdate("create index devicelog_deviceId_index on devicelog(deviceId asc)");
		stat.executeUpdate("create index prodtypelog_time_index on prodtypelog(time asc)");
		stat.executeUpdate("create index prodtypelog_productTypeId_index on prodtypelog(productTypeId asc)");
		stat.executeUpdate("create index proddata_secAddr_index on proddata(secAddr asc)");
		stat.executeUpdate("create index proddata_parent_index on proddata(parent asc)");
		stat.executeUpdate("create index proddata_unprinted_index on proddata(deviceId, productTypeId, labelIdCnt, labelSecIdCnt, labelInfoCnt)");
		stat.executeUpdate("create index historical_device_reference_parent_index on historical_references_table(parentDeviceId asc);");
		stat.executeUpdate("create index historical_device_reference_child_index on historical_references_table(childDeviceId asc);");

	}

	private void setupSQLiteTables(Statement stat) throws SQLException {
		stat.executeUpdate("drop table if exists historical_references_table");
		stat.executeUpdate("drop table if exists prodtypelog");
		stat.executeUpdate("drop table if exists devicelog");
		stat.executeUpdate("drop table if exists proddata");
		stat.executeUpdate("drop table if exists producttype");

		// This is the same layout as the MySQL tables, using SQLite type names.
		stat.executeUpdate("create table producttype (productTypeId integer NOT NULL,"
				+ "name string,primaryAddrStart long,primaryAddrEnd long,secAddrStart long,"
				+ "secAddrEnd long,params string,identifier string NOT NULL, parent integer, PRIMARY KEY(productTypeId), FOREIGN KEY (parent) REFERENCES producttype(productTypeId));");
		stat.executeUpdate("create table proddata ( deviceId long NOT NULL,secAddr long "
				+ ",productTypeId integer,params string,labelIdCnt integer,labelSecIdCnt integer,"
				+ "labelInfoCnt integer,parent long,"
				+ "PRIMARY KEY(deviceId),FOREIGN KEY (productTypeId) REFERENCES producttype(productTypeId));");
		stat.executeUpdate("create table devicelog (deviceId long,time date,logType string,author string,"
				+ "params longtext,comment longtext,FOREIGN KEY (deviceId) REFERENCES proddata(deviceId));");
		stat.executeUpdate("create table prodtypelog (productTypeId integer,time date,logType string,author string,"
				+ "params string,comment string,PRIMARY KEY(productTypeId, time, logType),FOREIGN KEY (productTypeId) REFERENCES producttype(productTypeId));");
		stat.executeUpdate(" create table historical_references_table (  parentDeviceId long NOT NULL,childDeviceId long NOT NULL,"
				+ "PRIMARY KEY(parentDeviceId, childDeviceId),FOREIGN KEY (parentDeviceId) REFERENCES proddata(deviceId),FOREIGN KEY (childDeviceId) REFERENCES proddata(deviceId));");
		stat.executeUpdate("create index devicelog_time_index on devicelog(time asc)");
		stat.executeUpdate("create index prodtypelog_deviceId_index on devicelog(deviceId asc)");
		stat.executeUpdate("create index prodtypelog_time_index on prodtypelog(time asc)");
		stat.executeUpdate("create index prodtypelog_id_index on prodtypelog(productTypeId asc)");
		stat.executeUpdate("create index proddata_secAddr_index on proddata(secAddr asc)");
		stat.executeUpdate("create index proddata_unprinted_index on proddata(deviceId, productTypeId, labelIdCnt, labelSecIdCnt, labelInfoCnt)");
		stat.executeUpdate("create index proddata_parent_index on proddata(parent asc)");
		stat.executeUpdate("create index historical_device_reference_parent_index on historical_references_table(parentDeviceId asc);");
		stat.executeUpdate("create index historical_device_reference_child_index on historical_references_table(childDeviceId asc);");
	}
}
