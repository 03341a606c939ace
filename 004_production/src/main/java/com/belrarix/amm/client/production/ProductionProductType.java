/*
 * Holds one product type: a name, primary and secondary address ranges kept as longs with -1
 * meaning "not set", an identifier enum and a string-to-string params map. The typed accessors for
 * voltage, limits, label descriptions, components and requirements convert values to and from
 * text, and each of them reads or writes through getParam/setParam. Every param value therefore
 * lives as a string in the one params map, which is created on the first write.
 * getFieldValue/setFieldValue take a name as a string: a ProductTypeField constant name goes to
 * the matching field, and any other name goes to the params map. Display and ordering use only the
 * name.
 */
package com.belrarix.amm.client.production;

import com.belrarix.amm.common.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductionProductType implements Comparable<ProductionProductType> {
	//logging
	private static Logger log = LoggerFactory.getLogger(com.belrarix.amm.client.production.ProductionProductType.class);
	
	//variables (initialize all long fields with "not set"/deselect number "-1")
	private int id;
	private String name;
	/**
	 * Each bound is a raw 64-bit value; -1 stands for "unset", and the isWithin*Range checks treat
	 * it as "no range".
	 */
	private long primaryAddrStart = -1;
	private long primaryAddrEnd = -1;
	private long secondaryAddrStart = -1;
	private long secondaryAddrEnd = -1;
	private ProductTypeIdentifier identifier; //null by default
	/**
	 * Stays null until setParam first stores a value, so every param read has to cope with a
	 * missing map.
	 */
	private Map<String,String> params = null;
	
	//enums used internally for both storage and selecting (use exact names as enum keys)
	public enum ProductTypeField {
		Name,
		PrimaryAddressStart,
		PrimaryAddressEnd,
		SecondaryAddressStart,
		SecondaryAddressEnd,
		ProductTypeIdentifier
	}
	
	//For more type safe management of the Type field
	public enum ProductTypeIdentifier {
		Hardware,
		Package,
		DummyEntry,
		Unknown
	}
	//for setting productTypeIdentifier from a string (unknown names become Unknown)
	public boolean setIdentifier(String id) {
		// A null name is rejected and leaves the current identifier unchanged. An unrecognised
		// name is still accepted: it is stored as Unknown, logged, and the method returns true.
		if (id == null) {
			return false;
		}
		try {
			identifier = ProductTypeIdentifier.valueOf(id);
		} catch (IllegalArgumentException e) {
			identifier = ProductTypeIdentifier.Unknown;
			log.error("Unknown enum: [{}]", id);
		}
		return true;
	}
	/**
	 * Accepts null, which clears the identifier; getIdentifierAsString then returns null.
	 */
	public boolean setIdentifier(ProductTypeIdentifier id) {
		identifier = id;
		return true;
	}
	public String getIdentifierAsString() {
		return (identifier == null) ? null : identifier.toString();
	}
	public ProductTypeIdentifier getIdentifier() {
		return identifier;
	}
	
	//basic fields
	public int getId() {
		return id;
	}
	protected void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	//address fields
	public String getPrimaryAddrStart() {
		return Tools.get64bitIdAsString(primaryAddrStart);
	}
	public long getPrimaryAddrStartLong() {
		return primaryAddrStart;
	}
	public boolean setPrimaryAddrStart(String ieee) {
		this.primaryAddrStart = Tools.get64bitIdAsLong(ieee);
		// Reports success for null or empty input whatever value the helper stored. It reports
		// failure only when non-empty text yields -1. For example, "" gives true, and unparseable
		// text that comes back as -1 gives false.
		return (ieee == null || ieee.isEmpty() || this.primaryAddrStart != -1);
	}
	protected void setPrimaryAddrStart(long ieee) {
		this.primaryAddrStart = ieee;
	}
	public String getPrimaryAddrEnd() {
		return Tools.get64bitIdAsString(primaryAddrEnd);
	}
	public long getPrimaryAddrEndLong() {
		return primaryAddrEnd;
	}
	public boolean setPrimaryAddrEnd(String ieee) {
		this.primaryAddrEnd = Tools.get64bitIdAsLong(ieee);
		return (ieee == null || ieee.isEmpty() || this.primaryAddrEnd != -1);
	}
	protected void setPrimaryAddrEnd(long ieee) {
		this.primaryAddrEnd = ieee;
	}

	//products using this setting requires secondary address(es)
	public boolean requiresSecondaryAddress() {
		// Looks only at the secondary start, so a type with a start but no end still counts as
		// requiring a secondary address.
		return (getSecondaryAddrStartLong() != -1);	
	}

	public String getSecondaryAddrStart() {
		return Tools.get64bitIdAsString(secondaryAddrStart);
	}
	public long getSecondaryAddrStartLong() {
		return secondaryAddrStart;
	}
	public boolean setSecondaryAddrStart(String ieee) {
		this.secondaryAddrStart = Tools.get64bitIdAsLong(ieee);
		return (ieee == null || ieee.isEmpty() || this.secondaryAddrStart != -1);
	}
	protected void setSecondaryAddrStart(long ieee) {
		this.secondaryAddrStart = ieee;
	}
	public String getSecondaryAddrEnd() {
		return Tools.get64bitIdAsString(secondaryAddrEnd);
	}
	public long getSecondaryAddrEndLong() {
		return secondaryAddrEnd;
	}
	public boolean setSecondaryAddrEnd(String ieee) {
		this.secondaryAddrEnd = Tools.get64bitIdAsLong(ieee);
		return (ieee == null || ieee.isEmpty() || this.secondaryAddrEnd != -1);
	}
	protected void setSecondaryAddrEnd(long ieee) {
		this.secondaryAddrEnd = ieee;
	}
	
	//(json) params
	public Map<String,String> getParams() {
		return this.params;
	}
	public void setParams(Map<String,String> params) {
		this.params = params;
	}
	
	//Param getter-setter (field names in the form of the enumeration strings)
	//NOTE: this just checks which fields it is, and if not it will try param)
	public String getFieldValue(String field) {
		String value = null;
		try {
			// A field whose getter returns null falls back to a param with the same key. For
			// example, with no name set, "Name" returns whatever params holds under "Name".
			value = getValue(ProductTypeField.valueOf(field));
		} catch (IllegalArgumentException e) {
			//no action, just can't be resolved as productTypeField (and this is ok)
		}
		if (value == null) {
			value = getParam(field);
		}
		return value;
	}
	public boolean setFieldValue(String field, String value) {
		boolean result = false;
		ProductTypeField castField = null;
		try {
			// castField stays null only when valueOf throws, so a known field whose setter returns
			// false does not fall back to params.
			castField = ProductTypeField.valueOf(field);
			result = setValue(castField, value);
		} catch (IllegalArgumentException e) {
			//no action, just can't be resolved as productTypeField (and this is ok)
		}
		if (castField == null) {
			// Any name that is not a ProductTypeField constant becomes a raw param key, and the
			// method reports true without checking setParam's result.
			setParam(field, value);
			result = true;
		}
		return result;
	}
	
	//shadow (regular) getFieldValue/getValue
	private String getValue(ProductTypeField field) {
		String value = null;
		switch (field) {
			//regular fields (not params)
			case Name: {
				value = getName();
				break;
			}
			case PrimaryAddressStart: {
				value = getPrimaryAddrStart();
				break;
			}
			case PrimaryAddressEnd: {
				value = getPrimaryAddrEnd();
				break;
			}
			case SecondaryAddressStart: {
				value = getSecondaryAddrStart();
				break;
			}
			case SecondaryAddressEnd: {
				value = getSecondaryAddrEnd();
				break;
			}
			case ProductTypeIdentifier: {
				value = getIdentifierAsString();
				break;
			}
			default: // Unmatched value (shouldn't get here)
				break;
		}// switch
		return value;
	}//getValue
	//shadow (regular) setFieldValue/setValue
	private boolean setValue(ProductTypeField field, String value) {
		// Starts true because setName reports no status; the address and identifier cases replace
		// it with their setter's result.
		boolean result = true;
		switch (field) {
			//regular fields (not params)
			case Name: {
				setName(value);
				break;
			}
			case PrimaryAddressStart: {
				result = setPrimaryAddrStart(value);
				break;
			}
			case PrimaryAddressEnd: {
				result = setPrimaryAddrEnd(value);
				break;
			}
			case SecondaryAddressStart: {
				result = setSecondaryAddrStart(value);
				break;
			}
			case SecondaryAddressEnd: {
				result = setSecondaryAddrEnd(value);
				break;
			}
			case ProductTypeIdentifier: {
				result = setIdentifier(value);
				break;
			}
			default: // Unmatched value (shouldn't get here)
				result = false;
				break;
		}// switch
		return result;
	}//setValue
	
	//param enum
	public enum ParamType {
		//text params
		labelDescriptions, //json array
		idRangeOwner,
		modelNo,
		shortName,
		longName,

		//dev test params
		productionComponents, //comma separated list
		defaultMaxIdleCurrentConsumption,
		defaultMinIdleCurrentConsumption,
		defaultProductionDelay,
		voltage, //string
		ambientTemp, //string
		currentSpecLimit, //string
		currentSafetyLimit, //string
		
		TypeRequirements,
		EAN,	
	}//ParamType enum

	//param functions
	//text param functions
	public String getVoltage() {
		// Each typed param accessor stores under the ParamType constant's name, so these keys must
		// stay in step with any stored data.
		return getParamAsString(ParamType.voltage);
	}
	public boolean setVoltage(String voltage) {
		return setParamAsString(ParamType.voltage, voltage);
	}
	public String getAmbientTemp() {
		return getParamAsString(ParamType.ambientTemp);
	}
	public boolean setAmbientTemp(String ambientTemp) {
		return setParamAsString(ParamType.ambientTemp, ambientTemp);
	}
	public String getCurrentSpecLimit() {
		return getParamAsString(ParamType.currentSpecLimit);
	}
	public boolean setCurrentSpecLimit(String currentSpecLimit) {
		return setParamAsString(ParamType.currentSpecLimit, currentSpecLimit);
	}
	public int getCurrentSpecLimitInt() {
		return getParamAsInt(ParamType.currentSpecLimit);
	}
	public boolean setCurrentSpecLimit(int currentSpecLimit) {
		return setParamAsInt(ParamType.currentSpecLimit, currentSpecLimit);
	}
	public byte[] getCurrentSpecLimitBytes() {
		int unsignedByte = getCurrentSpecLimitInt();
		// A missing param reads as -1 from getParamAsInt and gives null here, so a stored value of
		// -1 cannot be told apart from a missing one.
		if (unsignedByte == -1) {return null;} //todo: think about if precision tracking is ok
		return Tools.intToBytes(unsignedByte, 1, true);
	}
	public String getCurrentSafetyLimit() {
		return getParamAsString(ParamType.currentSafetyLimit);
	}
	public boolean setCurrentSafetyLimit(String currentSafetyLimit) {
		return setParamAsString(ParamType.currentSafetyLimit, currentSafetyLimit);
	}
	public int getCurrentSafetyLimitInt() {
		return getParamAsInt(ParamType.currentSafetyLimit);
	}
	public boolean setCurrentSafetyLimit(int currentSafetyLimit) {
		return setParamAsInt(ParamType.currentSafetyLimit, currentSafetyLimit);
	}
	public byte[] getCurrentSafetyLimitBytes() {
		int unsignedByte = getCurrentSafetyLimitInt();
		if (unsignedByte == -1) {return null;} //todo: think about if precision tracking is ok
		return Tools.intToBytes(unsignedByte, 1, true);
	}
	public String getEAN() {
		return getParamAsString(ParamType.EAN);
	}
	public boolean setEAN(String ean) {
		return setParamAsString(ParamType.EAN, ean);
	}
	public String getLongName() {
		return getParamAsString(ParamType.longName);
	}
	public boolean setLongName(String longName) {
		return setParamAsString(ParamType.longName, longName);
	}

	//idRangeOwner
	public IdRangeOwner getIdRangeOwner() {
		// A stored name that matches no IdRangeOwner constant gives null, the same result as a
		// missing param.
		String idRangeStr = getParamAsString(ParamType.idRangeOwner);
		if (idRangeStr == null) return null;
		IdRangeOwner idr;
		try {
			idr = IdRangeOwner.valueOf(idRangeStr);
		} catch (IllegalArgumentException e) {
			idr = null;
		}
		return idr;
	}
	public boolean setIdRangeOwner(IdRangeOwner idr) {
		if (idr == null) return false;
		return setParamAsString(ParamType.idRangeOwner, idr.toString());
	}

	public String getModelNo() {
		return getParamAsString(ParamType.modelNo);
	}
	public boolean setModelNo(String modelNo) {
		return setParamAsString(ParamType.modelNo, modelNo);
	}
	public String getShortName() {
		return getParamAsString(ParamType.shortName);
	}
	public boolean setShortName(String shortName) {
		return setParamAsString(ParamType.shortName, shortName);
	}

	public List<LabelDescription> getLabelDescriptions() {
		String jSonData = getParamAsString(ParamType.labelDescriptions);
		if (jSonData == null) return null;
		JSONParser parser = new JSONParser();
		JSONArray array = null;
		try {
			//stored as a json array: [{...},{...}]
			array = (JSONArray) parser.parse(jSonData);
		} catch (ParseException e) {
			log.warn("Failed parsing labelDescriptions for DB prod data:", e);
		}
		if (array == null) return null;
		List<LabelDescription> labelDescriptions = new ArrayList<LabelDescription>();
		Iterator<?> it = array.iterator();
		while (it.hasNext()) {
			LabelDescription labelDescription = new LabelDescription();
			// Each element is cast straight to JSONObject. Keys that are absent or null leave that
			// LabelDescription property at its default.
			JSONObject nextObject = (JSONObject)it.next();
			String tag = LabelDescription.LabelTypeInfo.name.toString();
			if (nextObject.containsKey(tag)) {
				Object val = nextObject.get(tag);
				if (val != null) {
					labelDescription.setName(val.toString());
				}
			}
			tag = LabelDescription.LabelTypeInfo.bitmapName.toString();
			if (nextObject.containsKey(tag)) {
				Object val = nextObject.get(tag);
				if (val != null) {
					labelDescription.setBitmapName(val.toString());
				}
			}
			tag = LabelDescription.LabelTypeInfo.templateName.toString();
			if (nextObject.containsKey(tag)) {
				Object val = nextObject.get(tag);
				if (val != null) {
					labelDescription.setTemplateName(val.toString());
				}
			}
			labelDescriptions.add(labelDescription);
		}
		return labelDescriptions;
	}
	public boolean setLabelDescriptions(List<LabelDescription> labelDescriptions) {
		if (labelDescriptions == null) return false;
		// The array text is assembled by hand from each object's JSON form, so an empty list is
		// stored as "[]" and not skipped.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (LabelDescription labelDescription : labelDescriptions) {
			JSONObject nextObject = new JSONObject();
			// A null property is written as a JSON null; getLabelDescriptions skips null values on
			// the way back, so the round trip leaves that property unset.
			nextObject.put(LabelDescription.LabelTypeInfo.name.toString(),labelDescription.getName());
			nextObject.put(LabelDescription.LabelTypeInfo.bitmapName.toString(),labelDescription.getBitmapName());
			nextObject.put(LabelDescription.LabelTypeInfo.templateName.toString(),labelDescription.getTemplateName());
			sb.append(nextObject.toString()).append(",");
		}
		if (!labelDescriptions.isEmpty()) {
			sb.deleteCharAt(sb.length()-1); //remove trailing comma
		}
		sb.append("]");
		
		return setParamAsString(ParamType.labelDescriptions, sb.toString());
	}

	public List<ProductionComponent> getProductionComponents() {
		// Stored lists end with a comma, for example "Delay,CC253x,". String.split drops trailing
		// empty strings, so this gives two tokens.
		String[] strings = getParamAsCsvList(ParamType.productionComponents); //split 
		if (strings == null) return null;
		List<ProductionComponent> pComponents = new ArrayList<ProductionComponent>(strings.length);
		for (String str : strings) {
			ProductionComponent pComp;
			try {
				// A single token that matches no constant makes the whole result null, not a
				// shortened list.
				pComp = ProductionComponent.valueOf(str);
				if (pComp != null) {
					pComponents.add(pComp);
				} else return null;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return pComponents;
	}
	public boolean setProductionComponents(List<ProductionComponent> components) {
		if (components == null) return false;
		// An empty list is stored as an empty string, which getParamAsCsvList turns back into
		// null, not an empty list.
		return setParamAsCsvList(ParamType.productionComponents, components.toArray());
	}

	public double getDefaultMaxIdleConsumption() {
		// Returns -1.0 when the param is missing; stored text that is not a number makes
		// Double.parseDouble throw NumberFormatException to the caller.
		return getParamAsDouble(ParamType.defaultMaxIdleCurrentConsumption);
	}
	public boolean setDefaultMaxIdleConsumption(double defaultMaxIdleCurrentConsumption) {
		return setParamAsDouble(ParamType.defaultMaxIdleCurrentConsumption, defaultMaxIdleCurrentConsumption);
	}
	public double getDefaultMinIdleConsumption() {
		return getParamAsDouble(ParamType.defaultMinIdleCurrentConsumption);
	}
	public boolean setDefaultMinIdleConsumption(double defaultMinIdleCurrentConsumption) {
		return setParamAsDouble(ParamType.defaultMinIdleCurrentConsumption, defaultMinIdleCurrentConsumption);
	}
	public int getDefaultProductionDelay() {
		return getParamAsInt(ParamType.defaultProductionDelay);
	}
	public boolean setDefaultProductionDelay(int defaultProductionDelay) {
		return setParamAsInt(ParamType.defaultProductionDelay, defaultProductionDelay);
	}
	
	/**
	 * Decoded like getProductionComponents, but each token must name a
	 * ProductionDataEntry.ParamType constant; any other token gives null for the whole list.
	 */
	public List<ProductionDataEntry.ParamType> getTypeRequirements() {
		String[] strings = getParamAsCsvList(ParamType.TypeRequirements); //split
		if (strings == null) return null;
		List<ProductionDataEntry.ParamType> pType = new ArrayList<ProductionDataEntry.ParamType>(strings.length);
		for (String str : strings) {
			ProductionDataEntry.ParamType pParam;
			try {
				pParam = ProductionDataEntry.ParamType.valueOf(str);
				if (pParam != null) {
					pType.add(pParam);
				} else return null;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return pType;
	}
	public boolean setTypeRequirements(List<ProductionDataEntry.ParamType> components) {
		if (components == null) return false;
		return setParamAsCsvList(ParamType.TypeRequirements, components.toArray());
	}

	// JSon param getters and setters. Keep as PRIVATE here. User of package references
	// param keys (and retrieve these) via the public functions
	private void ensureParamsMapExists() {
		if (params == null) {
			params = new LinkedHashMap<String,String>(); //using linked map to maintain key order is good for display purposes
		}
	}
	private int getParamAsInt(ParamType type) {
		String strValue = getParamAsString(type);
		if (strValue != null) {
			// Text that is not an integer makes Integer.parseInt throw NumberFormatException,
			// which is not caught here.
			return Integer.parseInt(strValue);
		}
		// -1 marks a missing param; callers such as getCurrentSpecLimitBytes test for it.
		return -1;
	}
	private boolean setParamAsInt(ParamType type, int value) {
		return setParamAsString(type, Integer.toString(value));
	}
	private double getParamAsDouble(ParamType type) {
		String strValue = getParamAsString(type);
		if (strValue != null) {
			return Double.parseDouble(strValue);
		}
		return -1d;
	}
	private boolean setParamAsDouble(ParamType type, double value) {
		return setParamAsString(type, Double.toString(value));
	}
	private String getParamAsString(ParamType type) {
		return getParam(type.toString());
	}
	private boolean setParamAsString(ParamType type, String value) {
		return setParam(type.toString(), value);
	}
	private String[] getParamAsCsvList(ParamType type) {
		String strValue = getParamAsString(type);
		// An empty stored string counts as no list, so clearing a list by storing "" reads back as
		// null.
		if (strValue == null || strValue.isEmpty()) return null;
		String[] strings = strValue.split(","); //split
		if (strings == null || strings.length == 0) return null;
		return strings;
	}
	private boolean setParamAsCsvList(ParamType type, Object[] values) {
		if (values == null) return false;
		StringBuilder sb = new StringBuilder();
		// Each element is appended by its toString with a comma after it, so the text always ends
		// with a comma. For example, [Delay, CC253x] becomes "Delay,CC253x,". A null element would
		// be written as the text "null".
		for (Object o : values) {
			sb.append(o);
			sb.append(',');
		}
		return setParamAsString(type, sb.toString());
	}
	
	// (shadow) string getters and setters maintained as PROTECTED because private json data
	// should only be accessed via functions in this class
	protected String getParam(String paramName) {
		String paramValue = null;
		if (params != null) {
			paramValue = params.get(paramName);
		}
		return paramValue;
	}
	protected boolean setParam(String paramName, String paramValue) {
		// A null value is refused and the map is not created; the typed setters pass this false
		// back to their callers.
		if (paramValue == null) return false;
		ensureParamsMapExists();
		// Returns true once the value is stored, whether or not a value was there before.
		params.put(paramName, paramValue);
		return true;
	}
	protected boolean removeParam(String paramName) {
		if (params != null) {
			// Returns true only if the key was present with a non-null value; a missing map or key
			// gives false.
			return (params.remove(paramName) != null);
		}
		return false;
	}

	//Evaluates if this is a package
	public boolean isPackage() {
		// False when the identifier is null or any constant other than Package.
		if (identifier == ProductTypeIdentifier.Package) return true;
		return false;
	}
	//evaluates if numerically within primary range (ex "reserved address" check)
	public boolean isWithinRange(long parsedAddr) {
		// An unset address or an unset bound counts as inside the range, so a type with no range
		// accepts every address.
		if (parsedAddr == -1 || primaryAddrStart == -1 || primaryAddrEnd == -1) {
			return true; //no valid decimal address (or range) set
		} else {
			// Both bounds are inclusive. With start 100 and end 200, 200 passes and 201 fails. The
			// comparison is signed, so a 64-bit value with its top bit set compares below every
			// non-negative bound.
			return (parsedAddr >= primaryAddrStart && parsedAddr <= primaryAddrEnd);
		}
	}
	//evaluates if numerically within second address range (ex "reserved address" check)
	public boolean isWithinSecondaryRange(long parsedAddr) {
		// Follows the same rules as isWithinRange but uses the secondary bounds. Because
		// requiresSecondaryAddress checks only the start, a type can require a secondary address
		// while this check still passes every address.
		if (parsedAddr == -1 || secondaryAddrStart == -1 || secondaryAddrEnd == -1) {
			return true; //no valid decimal address (or range) set
		} else {
			return (parsedAddr >= secondaryAddrStart && parsedAddr <= secondaryAddrEnd);
		}
	}
	
	//"toString override" used for productType name display
	public String toString() {
		// Returns the name as is, so an unnamed type displays as null and not as the default
		// object text.
		return this.getName();
	}
	//comparable interface
	@Override
	public int compareTo(ProductionProductType arg0) {
		//equal name returns "0"
		if (arg0 == null) {
			// A null argument sorts after this object. A null name sorts after any non-null name,
			// and two null names compare equal. For example, sorting "B", null and "A" gives "A",
			// "B", then the unnamed type.
			return -1;
		} else if (arg0.getName() == null) {
			return (this.getName() == null) ? 0 : -1;
		} else if (this.getName() == null) {
			return 1;
		} else {
			// Uses String.compareTo, so names are ordered by case-sensitive character code ("Z"
			// comes before "a").
			return this.getName().compareTo(arg0.getName());
		}
	}

	//support enums
	//idRangeOwner enum
	public enum IdRangeOwner {
		/**
		 * getIdRangeOwner looks constants up by their exact name, so renaming one makes params
		 * stored under the old name read as null.
		 */
		DPEndProductTest,
		BelrarixSamples,
		ElTester1,
		ElTester2,
		Deprecated,
		Reserved,
		Other,
		}

	public enum ProductionComponent {
		/**
		 * Stored lists refer to these constants by exact name; renaming or removing one makes
		 * getProductionComponents return null for any list that contains it.
		 */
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
		DevCom08_Bootloader,
		}
	
}
