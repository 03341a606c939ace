package com.belrarix.amm.client.production;

import com.belrarix.amm.common.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * One production log entry for a device. Each field can also be read by its LogField name, and any
 * other name is looked up in the params map.
 */
public class ProductionLogEntry {

	/**
	 * These names are the strings that getFieldValues accepts, matched case-sensitively. IEEE and
	 * EUI64 read the same value as id.
	 */
	public enum LogField {
		id,
		IEEE, //legacy
		EUI64, //legacy
		Timestamp,
		Author, //(user/tool)
		LogType, // = enum type name
		Comment,
		Params, //map; its value is null if params is null
		}

	// Private fields
	private long id = -1;
	private Date timestamp;
	private String author;
	private String user; //consider removing these 2
	private String toolName;
	private LogType logType;
	private Map<String, String> params;
	private String comment;

	protected void setUser(String u) {
		user = u;
	}
	protected void setToolName(String t) {
		toolName = t;
	}

	//id field
	//todo, consider if this field should be named with IEEE/EUI64 instead
	public String getid() {
		return Tools.get64bitIdAsString(this.id);
	}
	public long getidLong() {
		return this.id;
	}
	public boolean setid(String id) {
		this.id = Tools.get64bitIdAsLong(id);
		// True when the input is empty or parses to something other than -1, which is the "not
		// parsed" marker. The id is overwritten even when this returns false. A null id is not
		// accepted, since isEmpty() is called on it.
		return (id.isEmpty() || this.id != -1);
	}
	protected void setid(long id) {
		this.id = id;
	}

	public String getDeviceId() {
		return Tools.get64bitIdAsString(this.id);
	}
	public long getDeviceIdLong() {
		return this.id;
	}
	public boolean setDeviceId(String id) {
		this.id = Tools.get64bitIdAsLong(id);
		return (id.isEmpty() || this.id != -1);
	}
	protected void setDeviceId(long id) {
		this.id = id;
	}

	// Timestamp
	private static SimpleDateFormat format = null;
	public Date getTimestamp() {
		return this.timestamp;
	}
	public String getTimestampText() {
		if (timestamp == null) return "n/a";
		// Created on first use and shared by all entries. Output is always UTC with millisecond
		// precision and the zone name in brackets.
		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return format.format(timestamp);
	}
	public void setTimestamp(Date date) {
		this.timestamp = date;
	}

	//Author
	public static String getAuthor(String user, String toolName) {
		// Joins the two as "user/tool" only when a tool name is present. For example, user "op"
		// and tool "flash" give "op/flash", and with no tool just "op".
		return (toolName != null && !toolName.isEmpty()) ? (user + "/" + toolName) : user;
	}
	public String getAuthor() {
		// An explicitly set author takes precedence over the user/tool composition.
		if (author != null && !author.isEmpty()) {
			return author;
		}
		return getAuthor(user, toolName);
	}
	public void setAuthor(String author) {
		this.author = author;
	}

	//LogType
	public LogType getLogType() {
		return logType;
	}
	public void setLogType(LogType logType) {
		this.logType = logType;
	}
	/**
	 * An unknown name returns false and leaves logType unchanged. A null name throws
	 * NullPointerException from valueOf, which is not caught here.
	 */
	public boolean setLogType(String typeName) {
		try {
			setLogType(LogType.valueOf(typeName));
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	//Params (json data)
	public Map<String, String> getParams() {
		return params;
	}
	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	/**
	 * Iterates Params matching keys (as case-insensitive strings) against "matches" list
	 * (which is always case-insensitive).
	 * @param matches List of case-insensitive keys to look for.
	 * @return Linked hash maps of params that match the input. Will return null if Params is null or nothing matches.
	 */
	public Map<String, String> getMatchingParamKeys(Object[] matches) {
		if (params == null) return null;
		Map <String, String> result = new LinkedHashMap <String, String>(); //always case-sensitive
		Set<String> pKeys = params.keySet();
		for (String pKey : pKeys) {
			String pKeyLc = pKey.toLowerCase();
			for (Object match : matches) {
				if (pKeyLc.equals(match.toString().toLowerCase())) {
					result.put(pKey, match.toString());
				}
			}
		}
		if (result.isEmpty()) {
			result = null;
		}
		return result;
	}

	//Comment
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	//public utility functions
	//Returns all log fields except the legacy ones
	public static LogField[] getAllLogFields() {
		ArrayList<LogField> fields = new ArrayList<LogField>();
		for (LogField field : LogField.values()) {
			if (null != field) switch (field) {
				case IEEE:
				case EUI64: //dedicated enum values for these 2 exist for legacy reasons
					break;
				default:
					fields.add(field);
					break;
			}
		}
		return fields.toArray(new LogField[fields.size()]);
	}
	/**
	 * When nulls are not allowed, one unresolved field makes the whole result null. Otherwise
	 * unresolved fields map to "". An empty fields array also returns null.
	 */
	public Map<String, String> getFieldValues(Object[] fields, boolean returnAllValuesIncludingNulls) {
		if (fields == null) {
			return null;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Object field : fields) {
			String value = getValue(field.toString());
			if (value == null) {
				if (returnAllValuesIncludingNulls) {
					value = "";
				} else {
					return null;
				}
			}
			values.put(field.toString(), value);
		}
		//provide same return value ending as in "fields==null" case for consistency
		if (values.isEmpty()) {
			return null;
		}
		return values;
	}// getFieldValues
	// Private utility functions
	private String getValue(String fieldOrParamName) {
		String fieldValue = null;
		try {
			fieldValue = getValue(LogField.valueOf(fieldOrParamName));
		} catch (IllegalArgumentException e) {
			//just don't do anything - this is ok and only means we should not try to resolve it as a LogField
		}
		// fallback obviously for if it was not a field but is a param name
		if (fieldValue == null) { 
			fieldValue = getParam(fieldOrParamName);
		}
		return fieldValue;
	}// getValue
	private String getValue(LogField field) {
		String fieldValue = null;
		switch (field) {
			//todo: remove "ieee" and "eui64" - should only use 'id' as we don't support legacy here
			case id:
			case IEEE: // NOTE!! Should be same as DeviceId
			case EUI64: {
				fieldValue = getid();
				break;
			}
			case Timestamp: {
				fieldValue = getTimestampText();
				break;
			}
			case Author: {
				fieldValue = getAuthor();
				break;
			}
			case LogType: {
				// An unset logType gives null.
				fieldValue = (getLogType() != null) ? getLogType().toString() : null;
				break;
			}
			case Params: {
				// Rendered with Map.toString, for example "{a=1, b=2}", which is not JSON.
				fieldValue = ((getParams() != null) ? getParams().toString() : null);
				break;
			}
			case Comment: {
				fieldValue = getComment();
				break;
			}
			default: // Unmatched value (shouldn't get here)
				break;
		}//switch
		return fieldValue;
	}// getValue

	// JSon param getters and setters
	private void ensureParamsMapExists() {
	    if (params == null)
	        params = new LinkedHashMap<String, String>(); //using linked map to maintain key order is good for display purposes
	}
	protected String getParam(String paramName) {
		String paramValue = null;
		if (params != null) {
		    paramValue = params.get(paramName);
		}
		return paramValue;
	}
	protected boolean setParam(String paramName, String paramValue) {
		// Null values are refused, so a null from getParam always means "absent". Replacing an
		// existing key still returns true.
		if (paramValue == null) return false;
	    ensureParamsMapExists();
	    params.put(paramName, paramValue);
		return true;
	}
	protected boolean removeParam(String paramName) {
	    if (params != null) {
	        return (params.remove(paramName) != null);
	    }
	    return false;
	}

}
