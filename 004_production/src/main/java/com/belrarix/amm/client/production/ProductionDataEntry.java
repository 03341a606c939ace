/*
 * Holds one device's production record: a 64-bit device id, a secondary address, a product type id
 * and three label counters as typed fields, plus a string map of named parameters. In that map,
 * byte values are kept as hex text, and numbers and booleans as their text form. Typed accessors
 * reach the map through ParamType names, so each key is the constant's name. setFieldValue and
 * getFieldValue give string access by field name, and getFieldValue falls back to the map for
 * names that are not ProductionDataField constants. The map is created on the first successful
 * set.
 */
package com.belrarix.amm.client.production;

import com.belrarix.amm.client.production.CertificateECMQV163.CertificateType;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductionDataEntry {
	//
	//		Constants
	//
	private static final int VersionLength = 3;
	
	//
	//		Enums
	//
	public enum ProductionDataField {
		/**
		 * A constant built with another one records it as its synonym, but the switches in
		 * setFieldValue and getValue list synonyms themselves and do not call getSynonym;
		 * EthernetMAC and EUI48 point to SecondaryAddress yet are read and written in a
		 * 12-character form.
		 */
		DeviceId,
		IEEE(DeviceId),			// synonyms
		EUI64(DeviceId),		// synonyms
		PrimaryAddress(DeviceId), // synonyms
		SecondaryAddress,
		SecAddr(SecondaryAddress),	// synonyms
		EthernetMAC(SecondaryAddress),	// synonyms
		EUI48(SecondaryAddress),		// synonyms
		ProductTypeId,
		LabelIdCnt,
		LabelSecIdCnt,
		LabelInfoCnt,	
		;
	    private ProductionDataField synonym = null;
	    ProductionDataField() { }
	    ProductionDataField(ProductionDataField synonym) {
	    	this.synonym = synonym;
	    }
	    public ProductionDataField getSynonym() {
	    	return synonym;
	    }
	    public boolean isSynonym() {
	    	return synonym != null;
	    }
	};

	/**
	 * Each constant's name is the key its value is stored under in the params map.
	 */
	public static enum ParamType {
		installationCode,
		flashKey64bit,
		flashKey128bit,
		randomSeed128bit,
		customPsk,
		customPskVersion,
		certificateECMQV163,
		certificateECMQV163CertAuthPubKey,
		hwVersion,
		subTitle,
		idLabelText,
		srvAddrName,
		srvAddrPort,
		gsmIMEI,
		extSwVersion,
		activationCode,
		modelCode,
		modelVariant,
		packageUnpacked,
		tag,
		;
	};

	//
	//		Member variables
	//
	private long deviceId = -1;
	/**
	 * Both ids use -1 for unset, and setProductType range-checks these raw values.
	 */
	private long secAddress = -1;
	// used internally to render either humanly readable text (versionText etc) ro machine readable (hex bytes) to this class. 
	private Map<String,String> params = null;

	/**
	 * -1 means no product type; setProductTypeNoCheck(null) sets it back.
	 */
	private int productTypeId = -1;
	private int labelIdCnt;
	private int labelSecIdCnt;
	private int labelInfoCnt;

	
	//		
	//		Getters / Setters
	//
	public String getDeviceId() {
		return Tools.get64bitIdAsString(deviceId);
	}
	public long getDeviceIdLong() {
		return deviceId;
	}
	/**
	 * Reports false only when non-empty text converts to -1; null or empty input is reported as
	 * success whatever the conversion gives.
	 */
	public boolean setDeviceId(String deviceId) {
		this.deviceId = Tools.get64bitIdAsLong(deviceId);
		return deviceId == null || deviceId.isEmpty() || this.deviceId != -1;	}
	protected void setDeviceId( long id ) {
		deviceId = id;
	}

	public String getSecAddress() {
		return Tools.get64bitIdAsString(secAddress);
	}
	public long getSecAddressLong() {
		return secAddress;
	}
	/**
	 * Gives a MAC only when characters 6 to 9 read FFFE in any letter case, e.g. 001122FFFE334455
	 * becomes 001122334455; on shorter text regionMatches is false and null is returned.
	 */
	public String getSecAddressEUI48() {
		String sec = getSecAddress();
		if ( sec != null && sec.regionMatches(true, 6, "FFFE", 0, 4)) {
			return sec.substring(0, 6) + sec.substring(10);
		} else {
			return null;
		}
	}
	public boolean setSecAddress(String sa) {
		secAddress = Tools.get64bitIdAsLong(sa);
		return sa == null || sa.isEmpty() || this.secAddress != -1;	}
	protected void setSecAddress( long sa ) {
		secAddress = sa;
	}

	/**
	 * Returns the map itself, so caller changes alter this entry; it is null until a parameter is
	 * set or a map is supplied.
	 */
	public Map<String,String> getParams() {
		return params;
	}
	public void setParams(Map<String,String> params) {
		this.params = params;
	}

	public int getProductTypeId() {
		return productTypeId;
	}
	protected void setProductTypeId(int productTypeId) {
		this.productTypeId = productTypeId;
	}

	public boolean setProductType(ProductionProductType prodType) {
		return setProductType(prodType, true);
	}

	/**
	 * A null type skips the range check and clears the id, and with verifyNumberRanges false any
	 * type is accepted; set both ids first, since the check reads them.
	 */
	public boolean setProductType(ProductionProductType prodType, boolean verifyNumberRanges) {
		// verify in range
		if ( prodType != null && verifyNumberRanges && 
				( !prodType.isWithinRange(deviceId) || !prodType.isWithinSecondaryRange(secAddress) ) ){
			return false;
		}
		return setProductTypeNoCheck(prodType);
	}
	protected boolean setProductTypeNoCheck(ProductionProductType prodType) {
		if ( prodType == null ) {
			setProductTypeId(-1);
		} else {
			setProductTypeId(prodType.getId());
		}
		return true;
	}

	public int getLabelIdCnt() {
		return labelIdCnt;
	}
	public void setLabelIdCnt(int cnt) {
		labelIdCnt = cnt;
	}
	public int getLabelSecIdCnt() {
		return labelSecIdCnt;
	}
	public void setLabelSecIdCnt(int cnt) {
		labelSecIdCnt = cnt;
	}
	public int getLabelInfoCnt() {
		return labelInfoCnt;
	}
	public void setLabelInfoCnt(int cnt) {
		labelInfoCnt = cnt;
	}

	/**
	 * Number fields throw NumberFormatException on non-numeric text. The result tells only whether
	 * the field was handled, not whether an id setter accepted the value.
	 */
	public boolean setFieldValue(ProductionDataField field, String value) {
		switch (field) {
			case DeviceId:
			case IEEE:
			case EUI64:
			case PrimaryAddress:
				setDeviceId(value);
				break;
			case SecondaryAddress:
			case SecAddr:
				setSecAddress(value);
				break;
			// A 48-bit MAC (12 hex digits) is stored with FFFE inserted at characters 6 to 9, so
			// reading EUI48 back gives the MAC again.
			case EthernetMAC:
			case EUI48:
				setSecAddress(value != null && value.length() == 12 ? value.substring(0, 6) + "FFFE" + value.substring(6) : value);
				break;
			case ProductTypeId:
				setProductTypeId(Integer.parseInt(value));
				break;
			case LabelIdCnt:
				setLabelIdCnt(Integer.parseInt(value));
				break;
			case LabelSecIdCnt:
				setLabelSecIdCnt(Integer.parseInt(value));
				break;
			case LabelInfoCnt:
				setLabelInfoCnt(Integer.parseInt(value));
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Returns null if a field value can not be found in the data entry itself, unless addNotFound is set,
	 * in which case an empty string is used for that field.
	 */
	public Map<String,String> getFieldValues( Object[] fields, boolean addNotFound ) {
		return getFieldValues(fields, addNotFound, null);
	}

	/**
	 * if productType is null, fields not found in data entry will not be looked up in a prod type - also prod type Id will not be checked.
	 * Returns null if a field value can be found neither in the data entry nor in the product type, unless addNotFound is set,
	 * in which case an empty string is used for that field.
	 */
	public Map<String,String> getFieldValues( Object[] fields, boolean addNotFound, ProductionProductType productType ) {
		if ( fields == null ) {
			return null;
		}
		// A product type whose id differs from this entry's gives null before any lookup.
		if ( productType != null && productType.getId() != getProductTypeId() ) {
			return null;
		}
		// Example: fields {DeviceId, hwVersion} with no hwVersion parameter and no product type
		// gives null, or with addNotFound gives {DeviceId=<id text>, hwVersion=""}; keys follow
		// input order.
		Map<String,String> values = new LinkedHashMap<String,String>();
		for ( Object field : fields ) {
			String value = getFieldValue( field.toString() );
			// if not found look in prod type
			if ( value == null && productType != null ) {
				value = productType.getFieldValue( field.toString() );
			}
			if ( value == null ) {
				if ( addNotFound ) {
					value = "";
				}
				else {
					return null;
				}
			}
			values.put(field.toString(), value);
		}
		// Only reachable when fields is empty.
		if ( values.isEmpty() ) return null;
		return values;
	}

	public String getFieldValue(String field) {
		String value = null;
		// Names that are not ProductionDataField constants make valueOf throw
		// IllegalArgumentException and go straight to the map; a typed field whose getter gives
		// null also falls back to a parameter of the same name.
		try { value = getValue(ProductionDataField.valueOf(field)); } catch (IllegalArgumentException iae) { }
		if ( value == null ) {
			value = getParam(field);
		}
		return value;
	}

	private String getValue(ProductionDataField field) {
		String value = null;
		switch (field) {
			case DeviceId:
			case IEEE:
			case EUI64:
			case PrimaryAddress:
				value = getDeviceId();
				break;
			case SecondaryAddress:
			case SecAddr:
				value = getSecAddress();
				break;
			case EthernetMAC:
			case EUI48:
				value = getSecAddressEUI48();
				break;
			case ProductTypeId:
				// The int fields are always formatted, so these never return null; an unset type
				// id reads as "-1".
				value = Integer.toString(getProductTypeId());
				break;
			case LabelIdCnt:
				value = Integer.toString(getLabelIdCnt());
				break;
			case LabelSecIdCnt:
				value = Integer.toString(getLabelSecIdCnt());
				break;
			case LabelInfoCnt:
				value = Integer.toString(getLabelInfoCnt());
				break;
			default:
				break;
		}
		return value;
	}

	// installation code
	public byte[] getInstallationCode() {
		return getParamAsBytes(ParamType.installationCode);
	}
	public boolean setInstallationCode(byte[] installationCode) {
		return setParamAsBytes(ParamType.installationCode, installationCode);
	}

	// flash keys
	public byte[] getFlashKey64bit() {
		return getParamAsBytes(ParamType.flashKey64bit);
	}
	public boolean setFlashKey64bit(byte[] flashKey) {
		// Only 8-byte keys or null get through; a wrong length returns false without touching the
		// map.
		if ( flashKey != null && flashKey.length != 8 ) return false;
		return setParamAsBytes(ParamType.flashKey64bit, flashKey);
	}

	public byte[] getFlashKey128bit() {
		return getParamAsBytes(ParamType.flashKey128bit);
	}
	public boolean setFlashKey128bit(byte[] flashKey) {
		if ( flashKey != null && flashKey.length != 16 ) return false;
		return setParamAsBytes(ParamType.flashKey128bit, flashKey);
	}

	// custom PSK
	public byte[] getCustomPsk() {
		return getParamAsBytes(ParamType.customPsk);
	}
	public boolean setCustomPsk(byte[] customPsk) {
		if ( customPsk != null && customPsk.length != 16 ) { return false; }
		return setParamAsBytes(ParamType.customPsk, customPsk);	
	}
	public int getCustomPskVersion() {
		// Returns -1 when no version is stored.
		return getParamAsInt(ParamType.customPskVersion);
	}
	public boolean setCustomPskVersion(int customPskVersion) {
		return setParamAsInt(ParamType.customPskVersion, customPskVersion);
	}

	// certificates
	public byte[] getCertificateECMQV163() {
		return getParamAsBytes(ParamType.certificateECMQV163);	
	}
	public boolean setCertificateECMQV163(byte[] certificateECMQV163) {
		return setParamAsBytes(ParamType.certificateECMQV163, certificateECMQV163);	
	}
	public byte[] getCertificateECMQV163CertAuthPubKey() {
		return getParamAsBytes(ParamType.certificateECMQV163CertAuthPubKey);	
	}
	public boolean setCertificateECMQV163CertAuthPubKey(byte[] certificateECMQV163) {
		return setParamAsBytes(ParamType.certificateECMQV163CertAuthPubKey, certificateECMQV163);	
	}
	
	
	public CertificateECMQV163 getCertificateECMQV163Data() {
		return CertificateECMQV163.getFromProdDataEntry(this);
	}
	// returns the type of the stored certificate, or CertificateType.None if there is no valid cert data
	public CertificateType getCertificateType() {
		CertificateECMQV163 certData = getCertificateECMQV163Data();

		if ( certData != null ) {
			return certData.getCertificateType();
		}
		return CertificateType.None;
	}
	
	// random seed
	public byte[] getRandomSeed128bit() {
		return getParamAsBytes(ParamType.randomSeed128bit);
	}
	public boolean setRandomSeed128bit(byte[] randomSeed128bit) {
		if ( randomSeed128bit != null && randomSeed128bit.length != 16 ) { return false; }
		return setParamAsBytes(ParamType.randomSeed128bit, randomSeed128bit);	
	}
	

	// Versioninfo
	public String getHwVersionText() {
		return getParamAsString(ParamType.hwVersion);
	}
	public boolean setHwVersion(String hwVersionText) {
		return setParamAsString(ParamType.hwVersion, hwVersionText);
	}
	/**
	 * returns null if no HW version text exists or it does not consist of three dot separated parts
	 */
	public byte[] getHwVersionHex() {
		String versionText = getHwVersionText();
		if ( versionText == null ) {
			return null;
		}
		byte[] ret = new byte[VersionLength];
		boolean success = false;
		String[] hwSplit = versionText.split("\\.");
		if ( hwSplit.length == VersionLength ) {
			success = true;
			for ( int j=0; j<VersionLength; j++) {
				ret[j] = (byte) Integer.parseInt(hwSplit[j] );
			}
		}
		return success ? ret : null;
	}
	/**
	 * Bytes are signed, so 0xFF is written as -1; reading it back casts -1 to 0xFF again.
	 */
	public boolean setHwVersion(byte[] hwVersionHex) {
		boolean success = false;
		if ( hwVersionHex != null && hwVersionHex.length == VersionLength ) {
			success = setHwVersion(hwVersionHex[0] + "." + hwVersionHex[1] + "." + hwVersionHex[2]);	
		}
		return success;
	}
	
	// HW subtitle
	public String getSubTitle() {
		return getParamAsString(ParamType.subTitle);
	}
	public boolean setSubTitle(String subTitle) {
		return setParamAsString(ParamType.subTitle, subTitle);
	}

	// The text that will appaer on the unique  ID-label
	public String getIdLabelText() {
		return getParamAsString(ParamType.idLabelText);
	}
	public boolean setIdLabelText(String idLabelText) {
		return setParamAsString(ParamType.idLabelText, idLabelText);
	}

	// Server address name
	public String getServerAddressName() {
		return getParamAsString(ParamType.srvAddrName);
	}
	public byte[] getServerAddressNameBytes() {
		String srvName = getServerAddressName();
		// Passes 56 as the length argument to Tools.stringToBytes.
		return ( srvName == null ) ? null : Tools.stringToBytes( srvName, 56 );
	}
	public boolean setServerAddressName(String serverAddressName) {
		return setParamAsString(ParamType.srvAddrName, serverAddressName);
	}

	// Server address port
	public String getServerAddressPort() {
		return getParamAsString(ParamType.srvAddrPort);
	}
	public boolean setServerAddressPort(String serverAddressPort) {
		return setParamAsString(ParamType.srvAddrPort, serverAddressPort);
	}
	public int getServerAddressPortInt() {
		// Throws NumberFormatException if the String setter stored non-numeric text.
		return getParamAsInt(ParamType.srvAddrPort);
	}
	public boolean setServerAddressPort(int serverAddressPort) {
		return setParamAsInt(ParamType.srvAddrPort, serverAddressPort);
	}
	public byte[] getServerAddressPortBytes() {
		int port = getServerAddressPortInt();
		// -1 marks a missing port; a present one goes out as 2 bytes.
		return port == -1 ? null : Tools.intToBytes(port, 2, true);
	}

	// GSM modem
	public String getGsmIMEI() {
		return getParamAsString(ParamType.gsmIMEI);
	}
	public boolean setGsmIMEI(String gsmIMEI) {
		return setParamAsString(ParamType.gsmIMEI, gsmIMEI);
	}
	public String getExtSwVersion() {
		return getParamAsString(ParamType.extSwVersion);
	}
	public boolean setExtSwVersion(String extSwVersion) {
		return setParamAsString(ParamType.extSwVersion, extSwVersion);
	}
	public String getActivationCode() {
		return getParamAsString(ParamType.activationCode);
	}
	public boolean setActivationCode(String activationCode) {
		return setParamAsString(ParamType.activationCode, activationCode);
	}

	public String getModelCode() {
		return getParamAsString(ParamType.modelCode);
	}
	public boolean setModelCode(String modelCode) {
		return setParamAsString(ParamType.modelCode, modelCode);
	}
	public String getModelVariant() {
		return getParamAsString(ParamType.modelVariant);
	}
	public boolean setModelVariant(String modelVariant) {
		return setParamAsString(ParamType.modelVariant, modelVariant);
	}
	
	public boolean getPackageUnpacked() {
		// A missing parameter reads as false.
		return getParamAsBoolean(ParamType.packageUnpacked);
	}
	public boolean setPackageUnpacked(boolean packageUnpacked) {
		return setParamAsBoolean(ParamType.packageUnpacked, packageUnpacked);
	}


	@Override
	public String toString() {
		// Only the device id text, which is what the PSK generator's error messages show for an
		// entry.
		return Tools.get64bitIdAsString(deviceId);
	}

	//
	//		Private methods
	//
	//		Parameter helpers
	//
	private void ensureParamsMapExists() {
		if ( params == null ) {
			params = new LinkedHashMap<String,String>();
		}
	}
	
	private boolean getParamAsBoolean(ParamType key) {
		boolean value = false;
		String valString = getParamAsString(key);
		if ( valString != null ) {
			// Any text other than true, in any letter case, reads as false.
			value = Boolean.parseBoolean(valString);
		}
		return value;
	}
	private boolean setParamAsBoolean(ParamType key, boolean value) {
		return setParamAsString(key, Boolean.toString(value));
	}

	private int getParamAsInt(ParamType key) {
		// -1 also stands for not stored, so a stored -1 cannot be told apart from a missing value.
		int value = -1;
		String intString = getParamAsString(key);
		if ( intString != null ) {
			value = Integer.parseInt(intString);
		}
		return value;
	}
	private boolean setParamAsInt(ParamType key, int value) {
		return setParamAsString(key, Integer.toString(value));
	}

	private String getParamAsString(ParamType key) {
		return getParam(key.toString());
	}
	private boolean setParamAsString(ParamType key, String value) {
		return setParam(key.toString(), value);
	}
	
	private String[] getParamAsCsvList( ParamType key ) {
		String value = getParamAsString(key);
		if ( value != null && !value.isEmpty() ) {
			// Writing puts a comma after every element; split drops the trailing empty string, so
			// a,b, reads back as [a, b].
			String[] list = value.split(",");
			if ( list != null && list.length != 0 ) {
				return list;
			}
		}
		return null;
	}
	private boolean setParamAsCsvList( ParamType key, Object[] list ) {
		if ( list != null ) {
			StringBuilder builder = new StringBuilder();
			for ( Object o : list ) {
				builder.append(o);
				builder.append(',');
			}
			return setParamAsString(key, builder.toString());
		}
		else return false;
	}
	
	private byte[] getParamAsBytes(ParamType key) {
		String hex = getParam(key.toString());
		// Decoded from the stored hex text on every read.
		return hex != null ? Tools.hexStringToByteArray(hex) : null;	
	}
	private boolean setParamAsBytes(ParamType key, byte[] value) {
		return setParam(key.toString(), Tools.toHexString(value));	
	}
	
	// working with parameter maps
	protected String getParam( String key ) {
		return params != null ? params.get(key) : null; 
	}
	
	protected boolean setParam( String key, String value ) {
		// A null value leaves any stored value in place and reports false; removeParam is how a
		// key is deleted.
		if ( value == null ) return false;
		ensureParamsMapExists();
		// This returns true once the value is stored, whether or not a value was there before.
		params.put(key, value);
		return true;
	}
	
	protected boolean removeParam(String key) {
		if ( params != null ) {
			// True only when the key was present.
			return params.remove(key) != null;
		}
		return false;
	}

}
