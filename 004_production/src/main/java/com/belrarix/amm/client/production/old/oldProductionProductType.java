/*
 * Holds one product type: an ID, a name, a primary and a secondary 64-bit address range, and a
 * string parameter map. Range bounds are longs with -1 meaning unset, set from text through Tools
 * and checked by isWithinRange and isWithinSecondaryRange, which pass any value when a bound is
 * unset. Other attributes live in the parameter map under ParamType names, encoded as text: plain
 * strings, ints and doubles with -1 for absent, comma-separated enum lists, and a JSON array of
 * label descriptions. getFieldValue and setFieldValue address fixed fields by ProductTypeField
 * name and fall back to the map for other names.
 */
package com.belrarix.amm.client.production.old;

import com.belrarix.amm.common.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class represents the data-holder for a single product type
 */
public class oldProductionProductType implements Comparable<oldProductionProductType>
	{
	/**
	 * Used only to report a labelDescriptions value that fails to parse as JSON.
	 */
	private static Logger log = LoggerFactory.getLogger(oldProductionProductType.class);

	private int id;
	private String name;
	/**
	 * Each range bound is -1 until set; the range checks treat -1 as no limit.
	 */
	private long primaryAddrStart = -1;
	private long primaryAddrEnd = -1;
	private long secondaryAddrStart = -1;
	private long secondaryAddrEnd = -1;
	/**
	 * Stays null until the first setParam with a non-null value, so every reader checks for a
	 * missing map.
	 */
	private Map<String, String> params = null;

	public int getId()
		{
		return id;
		}

	// not for public use:
	protected void setId(int id)
		{
		this.id = id;
		}

	public String getName()
		{
		return name;
		}

	public void setName(String name)
		{
		this.name = name;
		}

	public String getPrimaryAddrStart()
		{
		return Tools.get64bitIdAsString(primaryAddrStart);
		}

	public long getPrimaryAddrStartLong()
		{
		return primaryAddrStart;
		}

	public boolean setPrimaryAddrStart(String primaryAddrStart)
		{
		this.primaryAddrStart = Tools.get64bitIdAsLong(primaryAddrStart);
		// Null or empty text counts as success whatever the conversion stores; other text fails
		// only when it converts to -1, which is still stored. The other three string bound setters
		// follow the same rule.
		return primaryAddrStart == null || primaryAddrStart.isEmpty() || this.primaryAddrStart != -1;
		}

	// not for public use:
	protected void setPrimaryAddrStart(long primaryAddrStart)
		{
		this.primaryAddrStart = primaryAddrStart;
		}

	public String getPrimaryAddrEnd()
		{
		return Tools.get64bitIdAsString(primaryAddrEnd);
		}

	public long getPrimaryAddrEndLong()
		{
		return primaryAddrEnd;
		}

	public boolean setPrimaryAddrEnd(String primaryAddrEnd)
		{
		this.primaryAddrEnd = Tools.get64bitIdAsLong(primaryAddrEnd);
		return primaryAddrEnd == null || primaryAddrEnd.isEmpty() || this.primaryAddrEnd != -1;
		}

	// not for public use:
	protected void setPrimaryAddrEnd(long primaryAddrEnd)
		{
		this.primaryAddrEnd = primaryAddrEnd;
		}


	public boolean requiresSecondaryAddress()
		{
		// Only the start bound decides this; the end bound is not consulted.
		return this.getSecondaryAddrStartLong() != -1;
		}

	public String getSecondaryAddrStart()
		{
		return Tools.get64bitIdAsString(secondaryAddrStart);
		}

	public long getSecondaryAddrStartLong()
		{
		return secondaryAddrStart;
		}

	public boolean setSecondaryAddrStart(String secondaryAddrStart)
		{
		this.secondaryAddrStart = Tools.get64bitIdAsLong(secondaryAddrStart);
		return secondaryAddrStart == null || secondaryAddrStart.isEmpty() || this.secondaryAddrStart != -1;
		}

	// not for public use:
	protected void setSecondaryAddrStart(long secondaryAddrStart)
		{
		this.secondaryAddrStart = secondaryAddrStart;
		}

	public String getSecondaryAddrEnd()
		{
		return Tools.get64bitIdAsString(secondaryAddrEnd);
		}

	public long getSecondaryAddrEndLong()
		{
		return secondaryAddrEnd;
		}

	public boolean setSecondaryAddrEnd(String secondaryAddrEnd)
		{
		this.secondaryAddrEnd = Tools.get64bitIdAsLong(secondaryAddrEnd);
		return secondaryAddrEnd == null || secondaryAddrEnd.isEmpty() || this.secondaryAddrEnd != -1;
		}

	// not for public use:
	protected void setSecondaryAddrEnd(long secondaryAddrEnd)
		{
		this.secondaryAddrEnd = secondaryAddrEnd;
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
	 * Example: "PrimaryAddressStart" reads that bound as text, while "EAN", not a ProductTypeField
	 * name, is read from the parameter map under the same key getEAN uses. A fixed field returning
	 * null also falls through to a param of that name.
	 */
	public String getFieldValue(String fieldName)
		{
		String value = null;
		try
			{
			ProductTypeField field = ProductTypeField.valueOf(fieldName);
			value = getValue(field);
			}
		catch (IllegalArgumentException e)
			{
			// ignore, and try to fetch as param
			}

		if (value == null)
			value = getParam(fieldName); // if not found as a field, then look for a param here:
		return value;
		}

	/**
	 * Names matching a ProductTypeField go to the typed setter and return its result, with no
	 * fallback to the params even when that setter fails. Any other name is stored as a param and
	 * reports true regardless of what setParam returns.
	 */
	public boolean setFieldValue(String fieldName, String value)
		{
		ProductTypeField field = null;
		boolean status = false;
		try
			{
			field = ProductTypeField.valueOf(fieldName);
			status = setValue(field, value);
			}
		catch (IllegalArgumentException e)
			{
			// ignore, and store as param
			}

		if (field == null)
			{
			setParam(fieldName, value); // if not a known field, then store it as a param:
			status = true;
			}
		return status;
		}

	private String getValue(ProductTypeField field)
		{
		String result = null;
		switch (field)
			{
			case Name:
				result = this.getName();
				break;
			case PrimaryAddressStart:
				result = this.getPrimaryAddrStart();
				break;
			case PrimaryAddressEnd:
				result = this.getPrimaryAddrEnd();
				break;
			case SecondaryAddressStart:
				result = this.getSecondaryAddrStart();
				break;
			case SecondaryAddressEnd:
				result = this.getSecondaryAddrEnd();
				break;
			}
		return result;
		}

	/**
	 * The default branch reports false for any ProductTypeField constant added without a case
	 * here.
	 */
	private boolean setValue(ProductTypeField field, String value)
		{
		boolean result = true;

		switch (field)
			{
			case Name:
				this.setName(value);
				break;
			case PrimaryAddressStart:
				result = this.setPrimaryAddrStart(value);
				break;
			case PrimaryAddressEnd:
				result = this.setPrimaryAddrEnd(value);
				break;
			case SecondaryAddressStart:
				result = this.setSecondaryAddrStart(value);
				break;
			case SecondaryAddressEnd:
				result = this.setSecondaryAddrEnd(value);
				break;
			default:
				result = false;
				break;
			}
		return result;
		}

	/**
	 * The constant names are the field names accepted by getFieldValue and setFieldValue, so
	 * renaming one changes what callers must pass.
	 */
	public static enum ProductTypeField
		{
		Name, PrimaryAddressStart, PrimaryAddressEnd, SecondaryAddressStart, SecondaryAddressEnd
		}


	public String getVoltage()
		{
		return getParamAsString(ParamType.voltage);
		}

	public boolean setVoltage(String voltage)
		{
		return setParamAsString(ParamType.voltage, voltage);
		}

	public String getAmbientTemp()
		{
		return getParamAsString(ParamType.ambientTemp);
		}

	public boolean setAmbientTemp(String ambientTemp)
		{
		return setParamAsString(ParamType.ambientTemp, ambientTemp);
		}

	public String getCurrentSpecLimit()
		{
		return getParamAsString(ParamType.currentSpecLimit);
		}

	public boolean setCurrentSpecLimit(String mA)
		{
		return setParamAsString(ParamType.currentSpecLimit, mA);
		}

	/**
	 * Returns -1 when absent; stored text that is not an integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getCurrentSpecLimitInt()
		{
		return getParamAsInt(ParamType.currentSpecLimit);
		}

	public boolean setCurrentSpecLimit(int mA)
		{
		return setParamAsInt(ParamType.currentSpecLimit, mA);
		}

	// the current spec limit as a single byte, or null if not set
	public byte[] getCurrentSpecLimitBytes()
		{
		// A stored -1 cannot be told apart from an absent value and also yields null; otherwise
		// Tools.intToBytes is asked for a one-byte array.
		int value = getCurrentSpecLimitInt();
		if (value == -1)
			return null;
		byte[] bytes = Tools.intToBytes(value, 1, true);
		return bytes;
		}

	public String getCurrentSafetyLimit()
		{
		return getParamAsString(ParamType.currentSafetyLimit);
		}

	public boolean setCurrentSafetyLimit(String mA)
		{
		return this.setParamAsString(ParamType.currentSafetyLimit, mA);
		}

	public int getCurrentSafetyLimitInt()
		{
		return getParamAsInt(ParamType.currentSafetyLimit);
		}

	public boolean setCurrentSafetyLimit(int mA)
		{
		return this.setParamAsInt(ParamType.currentSafetyLimit, mA);
		}

	// the current safety limit as a single byte, or null if not set
	public byte[] getCurrentSafetyLimitBytes()
		{
		int value = getCurrentSafetyLimitInt();
		if (value == -1)
			return null;
		byte[] bytes = Tools.intToBytes(value, 1, true);
		return bytes;
		}

	public String getEAN()
		{
		return getParamAsString(ParamType.EAN);
		}

	public boolean setEAN(String ean)
		{
		return setParamAsString(ParamType.EAN, ean);
		}

	public String getLongName()
		{
		return getParamAsString(ParamType.longName);
		}

	public boolean setLongName(String longName)
		{
		return setParamAsString(ParamType.longName, longName);
		}

	public IdRangeOwner getIdRangeOwner()
		{
		// Text that is not an exact IdRangeOwner name reads as null rather than throwing.
		String valueStr = getParamAsString(ParamType.idRangeOwner);
		if (valueStr == null)
			return null;
		try
			{
			return IdRangeOwner.valueOf(valueStr);
			}
		catch (IllegalArgumentException e)
			{
			return null;
			}
		}

	public boolean setIdRangeOwner(IdRangeOwner idRangeOwner)
		{
		if (idRangeOwner == null)
			return false;
		return setParamAsString(ParamType.idRangeOwner, idRangeOwner.toString());
		}

	/**
	 * Stored by constant name, so renaming a constant makes previously stored values read back as
	 * null.
	 */
	public static enum IdRangeOwner
		{
		DPEndProductTest,
		BelrarixSamples,
		ElTester1,
		ElTester2,
		Deprecated,
		Reserved,
		Other
		}

	public String getModelNo()
		{
		return getParamAsString(ParamType.modelNo);
		}

	public boolean setModelNo(String modelNo)
		{
		return setParamAsString(ParamType.modelNo, modelNo);
		}

	public String getShortName()
		{
		return getParamAsString(ParamType.shortName);
		}

	public boolean setShortName(String shortName)
		{
		return setParamAsString(ParamType.shortName, shortName);
		}

	/**
	 * Parses the stored JSON array into label descriptions in array order. A parse failure is
	 * logged and yields null; each element is cast to JSONObject, and a key that is missing or
	 * null leaves that property of the description unset.
	 */
	public List<oldLabelDescription> getLabelDescriptions()
		{
		String value = getParamAsString(ParamType.labelDescriptions);
		if (value == null)
			return null;
		JSONParser parser = new JSONParser();
		JSONArray descriptionsArray = null;
		try
			{
			descriptionsArray = (JSONArray) parser.parse(value);
			}
		catch (ParseException e)
			{
			log.warn("Failed parsing labelDescriptions for DB prod data:", e);
			}
		if (descriptionsArray == null)
			return null;
		List<oldLabelDescription> result = new ArrayList<oldLabelDescription>();
		for (Object descrObj : descriptionsArray)
			{
			oldLabelDescription l = new oldLabelDescription();
			JSONObject descrJsonObj = (JSONObject) descrObj;
			// name:
			String keyStr = oldLabelDescription.LabelTypeInfo.name.toString();
			if (descrJsonObj.containsKey(keyStr))
				{
				Object nameObj = descrJsonObj.get(keyStr);
				if (nameObj != null)
					l.setName(nameObj.toString());
				}
			// bitmapName
			keyStr = oldLabelDescription.LabelTypeInfo.bitmapName.toString();
			if (descrJsonObj.containsKey(keyStr))
				{
				Object bitmapNameObj = descrJsonObj.get(keyStr);
				if (bitmapNameObj != null)
					l.setBitmapName(bitmapNameObj.toString());
				}
			// templateName
			keyStr = oldLabelDescription.LabelTypeInfo.templateName.toString();
			if (descrJsonObj.containsKey(keyStr))
				{
				Object templateNameObj = descrJsonObj.get(keyStr);
				if (templateNameObj != null)
					l.setTemplateName(templateNameObj.toString());
				}
			result.add(l);
			}
		return result;
		}

	public boolean setLabelDescriptions(List<oldLabelDescription> labelDescriptions)
		{
		if (labelDescriptions == null)
			return false;
		// Example: two labels give "[{...},{...}]" and an empty list gives "[]", both readable by
		// getLabelDescriptions.
		StringBuilder valueBuilder = new StringBuilder();
		valueBuilder.append("["); // start of JSON array
		// one JSON object to literal, delimited by comma, except final item which has no comma:
		for (oldLabelDescription label : labelDescriptions)
			{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(oldLabelDescription.LabelTypeInfo.name.toString(), label.getName());
			jsonObj.put(oldLabelDescription.LabelTypeInfo.bitmapName.toString(), label.getBitmapName());
			jsonObj.put(oldLabelDescription.LabelTypeInfo.templateName.toString(), label.getTemplateName());
			valueBuilder.append(jsonObj.toString());
			valueBuilder.append(",");
			}
		// delete the trailing comma:
		if (!labelDescriptions.isEmpty())
			valueBuilder.deleteCharAt(valueBuilder.length() - 1);
		valueBuilder.append("]");
		return setParamAsString(ParamType.labelDescriptions, valueBuilder.toString());
		}

	/**
	 * All-or-nothing: any token that is not an exact ProductionComponent name, including one with
	 * surrounding spaces, makes the whole result null. Example: stored "Delay,CC253x," gives
	 * [Delay, CC253x].
	 */
	public List<ProductionComponent> getProductionComponents()
		{
		String[] parts = getParamAsCsvList(ParamType.productionComponents);
		if (parts == null)
			return null;
		List<ProductionComponent> resultList = new ArrayList<ProductionComponent>(parts.length);
		for (String thisPart : parts)
			{
			ProductionComponent component = null;
			try
				{
				component = ProductionComponent.valueOf(thisPart);
				if (component == null)
					return null; // something is wrong with the list, so return null
				resultList.add(component);
				}
			catch (IllegalArgumentException e)
				{
				return null; // something is wrong with the list, so return null
				}
			}
		return resultList;
		}

	public boolean setProductionComponents(List<ProductionComponent> components)
		{
		if (components == null)
			return false;
		return setParamAsCsvList(ParamType.productionComponents, components.toArray());
		}

	/**
	 * Returns -1 when absent; values are stored through Double.toString, so 12.5 is kept as
	 * "12.5".
	 */
	public double getDefaultMaxIdleConsumption()
		{
		return getParamAsDouble(ParamType.defaultMaxIdleCurrentConsumption);
		}

	public boolean setDefaultMaxIdleConsumption(double maxIdleConsumptionMuA)
		{
		return setParamAsDouble(ParamType.defaultMaxIdleCurrentConsumption, maxIdleConsumptionMuA);
		}

	public double getDefaultMinIdleConsumption()
		{
		return getParamAsDouble(ParamType.defaultMinIdleCurrentConsumption);
		}

	public boolean setDefaultMinIdleConsumption(double minIdleConsumptionMuA)
		{
		return setParamAsDouble(ParamType.defaultMinIdleCurrentConsumption, minIdleConsumptionMuA);
		}

	public int getDefaultProductionDelay()
		{
		return getParamAsInt(ParamType.defaultProductionDelay);
		}

	public boolean setDefaultProductionDelay(int delayMs)
		{
		return setParamAsInt(ParamType.defaultProductionDelay, delayMs);
		}

	/**
	 * Parsed like getProductionComponents, but each token must name a constant of
	 * oldProductionDataEntry.ParamType; one bad token makes the result null.
	 */
	public List<oldProductionDataEntry.ParamType> getTypeRequirements()
		{
		String[] parts = getParamAsCsvList(ParamType.TypeRequirements);
		if (parts == null)
			return null;
		List<oldProductionDataEntry.ParamType> resultList = new ArrayList<oldProductionDataEntry.ParamType>(parts.length);
		for (String thisPart : parts)
			{
			oldProductionDataEntry.ParamType paramType = null;
			try
				{
				paramType = oldProductionDataEntry.ParamType.valueOf(thisPart);
				if (paramType == null)
					return null; // something is wrong with the list, so return null
				resultList.add(paramType);
				}
			catch (IllegalArgumentException e)
				{
				return null; // something is wrong with the list, so return null
				}
			}
		return resultList;
		}

	public boolean setTypeRequirements(List<oldProductionDataEntry.ParamType> params)
		{
		if (params == null)
			return false;
		return setParamAsCsvList(ParamType.TypeRequirements, params.toArray());
		}

	private void ensureParamsMapExists()
		{
		if (this.params == null)
			this.params = new LinkedHashMap<String, String>();
		}


	/**
	 * Shared -1 sentinel for absent ints, so a stored -1 cannot be told apart from no value.
	 */
	private int getParamAsInt(ParamType paramType)
		{
		String value = getParamAsString(paramType);
		if (value != null)
			return Integer.parseInt(value);
		return -1;
		}


	private boolean setParamAsInt(ParamType paramType, int value)
		{
		return setParamAsString(paramType, Integer.toString(value));
		}

	private double getParamAsDouble(ParamType paramType)
		{
		String value = getParamAsString(paramType);
		if (value != null)
			return Double.parseDouble(value);
		return -1;
		}

	private boolean setParamAsDouble(ParamType paramType, double value)
		{
		return setParamAsString(paramType, Double.toString(value));
		}


	private String getParamAsString(ParamType paramType)
		{
		return getParam(paramType.toString());
		}

	private boolean setParamAsString(ParamType paramType, String value)
		{
		return setParam(paramType.toString(), value);
		}

	/*
	 * use this method for getting param value that is a list of items in a comma-separated row
	 */
	private String[] getParamAsCsvList(ParamType paramType)
		{
		// String.split drops trailing empty strings, so the trailing comma written by
		// setParamAsCsvList disappears: "A,B," gives ["A","B"]. An empty list is stored as "" and
		// a lone "," splits to zero parts; both read back as null.
		String value = getParamAsString(paramType);
		if (value == null || value.isEmpty())
			return null;
		String[] parts = value.split(",");
		if (parts == null || parts.length == 0)
			return null;
		return parts;
		}

	private boolean setParamAsCsvList(ParamType paramType, Object[] list)
		{
		if (list == null)
			return false;
		// Each element is appended by its toString, which for enums is the constant name, followed
		// by a comma even after the last one: [Delay, CC253x] becomes "Delay,CC253x,".
		StringBuilder valueBuilder = new StringBuilder();
		for (Object thisPart : list)
			{
			valueBuilder.append(thisPart);
			valueBuilder.append(',');
			}
		return setParamAsString(paramType, valueBuilder.toString());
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
		String oldValue = this.params.put(name, value);
		return oldValue != null; // true only if an existing value was replaced
		}

	protected boolean removeParam(String name)
		{
		if (this.params != null)
			return this.params.remove(name) != null;
		return false;
		}

	/**
	 * Constant names are the param map keys, so renaming a constant hides values stored under the
	 * old name.
	 */
	public static enum ParamType
		{
		labelDescriptions, // value is a JSON array string; see LabelTypeInfo for the keys of each item. Use getLabelDescriptions() to read it
		idRangeOwner, // value should be one of IdRangeOwner enums
		modelNo,
		shortName,
		longName,
		productionComponents, // value is comma-separated list of ProductionComponent enums
		defaultMaxIdleCurrentConsumption,
		defaultMinIdleCurrentConsumption,
		defaultProductionDelay,
		voltage,
		ambientTemp,
		currentSpecLimit,
		currentSafetyLimit,
		TypeRequirements, // value is comma-separated list of oldProductionDataEntry.ParamType enums
		EAN
		}

	public boolean isWithinRange(long value)
		{
		// Bounds are inclusive: with start 100 and end 200, both 100 and 200 pass and 250 fails;
		// any check passes when the value or either bound is -1.
		if (value == -1 || primaryAddrStart == -1 || primaryAddrEnd == -1)
			return true;
		return value >= primaryAddrStart && value <= primaryAddrEnd;
		}

	public boolean isWithinSecondaryRange(long value)
		{
		// Same rule as the primary range, applied to the secondary bounds.
		if (value == -1 || secondaryAddrStart == -1 || secondaryAddrEnd == -1)
			return true;
		return value >= secondaryAddrStart && value <= secondaryAddrEnd;
		}

	@Override
	public String toString()
		{
		// Returns null when no name is set.
		return this.getName();
		}

	/**
	 * Orders by name. A null other, or an unnamed other when this one is named, sorts after this one.
	 */
	@Override
	public int compareTo(oldProductionProductType o)
		{
		if (o == null)
			return -1;
		if (this.getName() == null)
			return o.getName() == null ? 0 : 1;
		if (o.getName() == null)
			return -1;
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		return this.getName().compareTo(o.getName());
		}

	/**
	 * Stored in the productionComponents param by constant name; renaming a constant makes older
	 * stored lists read back as null.
	 */
	public static enum ProductionComponent
		{
		IdleCurrentConsumption,
		Delay,
		HCS08_SingleMCU,
		HCS08_SingleMCU_NotProtected,
		HCS08_Modem,
		HCS08_Aux,
		HCS08_Aux_NotProtected,
		Coldfire_Aux,
		CC253x,
		MSP430_CoMcu,
		DevCom06,
		DevCom08_CombinedCode,
		DevCom08_App,
		DevCom08_Bootloader
		}
	}
