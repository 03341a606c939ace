/*
 * Holds one production log entry: a device ID kept as a long with -1 meaning unset, a timestamp,
 * author details, a log type, a comment and a free-form string parameter map. Callers read fields
 * by name through getFieldValues, which tries the LogField enum first and then the parameter map,
 * so one request can mix fixed fields and parameter names. The author falls back to a user/tool
 * pair when none was set, and timestamps are rendered in UTC by one formatter shared by all
 * instances.
 */
package com.belrarix.amm.client.production.old;

import com.belrarix.amm.common.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * this class represents a single log entry for the production log
 */
public class oldProductionLogEntry
	{

private String user;
private String toolName;

/**
 * -1 marks no device ID; setDeviceId(String) reports failure when non-empty text converts to -1.
 */
private long deviceId = -1;
private Date timestamp;
private oldLogType logType;
private Map<String, String> params;
private String comment;
private String author;

/**
 * Created on the first timestamp formatting, then shared by every instance; fixed to UTC and an
 * English locale.
 */
private static SimpleDateFormat format = null;

protected void setUser(String user)
	{
	this.user = user;
	}

protected void setToolName(String toolName)
	{
	this.toolName = toolName;
	}

public String getDeviceId()
	{
	return Tools.get64bitIdAsString(deviceId);
	}

public long getDeviceIdLong()
	{
	return deviceId;
	}

public boolean setDeviceId(String deviceId)
	{
	this.deviceId = Tools.get64bitIdAsLong(deviceId);
	// Callers must pass non-null text, since isEmpty is called on it. Non-empty text that converts
	// to -1 returns false, though the -1 is still stored.
	return deviceId.isEmpty() || this.deviceId != -1; // an empty deviceId is accepted


	}

public void setDeviceId(long deviceId)
	{
	this.deviceId = deviceId;
	}

public Date getTimestamp()
	{
	return timestamp;
	}

public String getTimestampText()
	{

	if (timestamp == null)
		return "n/a";
	if (format == null)
		{
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS [z]", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	return format.format(timestamp);
	}

public void setTimestamp(Date timestamp)
	{
	this.timestamp = timestamp;
	}

public static String getAuthor(String user, String toolName)
	{
	if (toolName == null || toolName.isEmpty())
		return user;
	// Example: user "op" and tool "flasher" give "op/flasher"; a null or empty tool name gives
	// just the user.
	return user + "/" + toolName;
	}

// falls back to user/toolName when no author has been set
public String getAuthor()
	{
	if (author == null || author.isEmpty())
		return getAuthor(user, toolName);
	return author;
	}

public void setAuthor(String author)
	{
	this.author = author;
	}

public oldLogType getLogType()
	{
	return logType;
	}

public void setLogType(oldLogType logType)
	{
	this.logType = logType;
	}

public boolean setLogType(String logType)
	{
	try
		{
		this.setLogType(oldLogType.valueOf(logType));
		return true;
		}
	catch (IllegalArgumentException e)
		{
		return false;
		}
	}

public Map<String, String> getParams()
	{
	return params;
	}

public void setParams(Map<String, String> params)
	{
	this.params = params;
	}

/**
 * Matches parameter names against the requested keys case-insensitively, and maps each matching
 * parameter name to the key's own spelling, not to the parameter value. Example: params
 * {"Temp"="25"} and keys ["TEMP"] give {"Temp"="TEMP"}. Returns null when there are no params or
 * nothing matches; result order follows the params map.
 */
public Map<String, String> getMatchingParamKeys(Object[] keys)
	{
	if (this.params == null)
		return null;
	Map<String, String> paramsToUse = new LinkedHashMap<String, String>();
	for (String thisParam : this.params.keySet()) // for each param we have in this entry
			{
		String loweredParamName = thisParam.toLowerCase();
		for (Object thisKey : keys) // for each key we're looking for
				{
			if (loweredParamName.equals(thisKey.toString().toLowerCase()))
				{
				paramsToUse.put(thisParam, thisKey.toString());
				}
			}
		}
	if (paramsToUse.isEmpty())
		return null;
	return paramsToUse;
	}

public String getComment()
	{
	return comment;
	}

public void setComment(String comment)
	{
	this.comment = comment;
	}

/**
 * Returns the six non-alias fields in enum order, so DeviceId appears once even though IEEE and
 * EUI64 read the same value.
 */
public static LogField[] getAllLogFields()
	{
	List<LogField> tempList = new ArrayList<LogField>();
	for (LogField lf : LogField.values())
		{
		if (lf == LogField.IEEE || lf == LogField.EUI64)
			continue; // skip the aliases of DeviceId
		tempList.add(lf);
		}
	LogField[] result = tempList.toArray(new LogField[tempList.size()]);
	return result;
	}

/**
 * All-or-nothing unless forceDisplay: the first field without a value makes the whole result null,
 * while forceDisplay substitutes an empty string. Keys are the requested names as given, and an
 * empty array also gives null.
 */
public Map<String, String> getFieldValues(Object[] fieldNames, boolean forceDisplay)
	{
	if (fieldNames == null)
		return null;
	Map<String, String> result = new LinkedHashMap<String, String>();
	for (Object field : fieldNames)
		{
		String value = getValue(field.toString());
		if (value == null)
			{
			if (!forceDisplay)
				return null;
			value = "";
			}
		result.put(field.toString(), value);
		}
	if (result.isEmpty())
		return null;
	return result;
	}

private String getValue(String fieldName)
	{
	String value = null;
	try
		{
		// Enum lookup is case-sensitive, so "comment" is not the Comment field and is looked up
		// only as a param name.
		LogField field = LogField.valueOf(fieldName);
		value = getValue(field);
		}
	catch (IllegalArgumentException e)
		{
		// ignore, and try to fetch as param
		}

	// A known field whose value is null also falls through here, so a null comment is answered by
	// a param stored under "Comment".
	if (value == null)
		value = getParam(fieldName); // if not found as a field, then look for a param here:
	return value;
	}

private String getValue(LogField field)
	{
	String result = null;
	switch (field)
		{
		case Author:
			result = this.getAuthor();
			break;
		case Comment:
			result = this.getComment();
			break;
		case DeviceId:
		case IEEE:
		case EUI64: // aliases of DeviceId
			result = this.getDeviceId();
			break;
		case LogType:
			if (this.getLogType() != null)
				result = this.getLogType().toString();
			break;
		case Params:
			if (this.getParams() != null)
				result = this.getParams().toString();
			break;
		case Timestamp:
			result = this.getTimestampText();
			break;

		}
	return result;
	}

public static enum LogField
	{
	DeviceId,
	IEEE, // alias of DeviceId
	EUI64, // alias of DeviceId
	Timestamp,
	Author,
	LogType,
	Comment,
	Params
	}

private void ensureParamsMapExists()
	{
	if (this.params == null)
		this.params = new LinkedHashMap<String, String>();
	}

protected String getParam(String paramName)
	{
	if (this.params != null)
		return this.params.get(paramName);
	return null;
	}

protected boolean setParam(String name, String value)
	{
	if (value == null)
		return false;
	ensureParamsMapExists();
	this.params.put(name, value);
	return true;
	}

protected boolean removeParam(String name)
	{
	if (this.params != null)
		return this.params.remove(name) != null;
	return false;
	}

}
