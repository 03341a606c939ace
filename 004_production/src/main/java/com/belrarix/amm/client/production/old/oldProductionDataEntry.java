package com.belrarix.amm.client.production.old;

import com.belrarix.amm.common.Tools;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents an object in the production data database.
 *
 * <p>
 * <strong>NOTE:</strong> Not all data fields in the production database are included in this class. Only the ones of some importance or
 * interest. Additional values can be read and written by using the get- and setParam functions.
 *
 * @see oldProductionDataEntry.ParamType
 */
public class oldProductionDataEntry {

    /**
     * -1 means not set. The string setters report failure when a non-empty input converts to -1.
     */
    private long deviceId = -1;
    private long secAddress = -1;
    /**
     * Stays null until the first parameter is stored, and getters treat null as no parameters.
     * Keys are ParamType names or free-form strings, and a ParamType's name is its stored key.
     */
    private Map<String, String> params = null;
    /**
     * -1 means no product type; setProductTypeNoCheck stores it when given null.
     */
    private int productTypeId = -1;
    private int labelIdCnt;
    private int labelSecIdCnt;
    private int labelInfoCnt;
    /**
     * Number of dot-separated parts in a hardware version and of bytes in its binary form, e.g.
     * "1.2.3" and {1, 2, 3}.
     */
    private static final int VersionLength = 3;

    /**
     * Returns the device id, formatted to string.
     */
    public String getDeviceId() {
        return Tools.get64bitIdAsString(deviceId);
    }

    public long getDeviceIdLong() {
        return deviceId;
    }

    /**
     * Converts the given string to a long and sets the device id.
     *
     * @return true if a valid device id was set or the given string was null or empty, otherwise false.
     */
    public boolean setDeviceId(String deviceId) {
        this.deviceId = Tools.get64bitIdAsLong(deviceId);
        // A null or empty input counts as success whatever the conversion stored. Only a non-empty
        // string that converts to -1 returns false.
        return deviceId == null || deviceId.isEmpty() || this.deviceId != -1;
    }

    /**
     * @see {@link #setDeviceId(String)}
     */
    protected void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getSecAddress() {
        return Tools.get64bitIdAsString(secAddress);
    }

    public long getSecAddressLong() {
        return secAddress;
    }

    /**
     * Only an address whose text has "FFFE" (any case) at characters 6 to 9 has an EUI-48 form.
     * Those four characters are dropped, e.g. "001122FFFE334455" gives "001122334455". Any other
     * address gives null.
     */
    public String getSecAddressEUI48() {
        String mac = getSecAddress();
        if (mac != null && mac.regionMatches(true, 6, "FFFE", 0, 4)) {
            return mac.substring(0, 6) + mac.substring(10);
        } else {
            return null;
        }
    }

    /**
     * Converts the given string to a long and sets it as the secondary address
     *
     * @return true if a valid secondary address was set or the given string was null or empty, otherwise false.
     */
    public boolean setSecAddress(String secondaryAddress) {
        this.secAddress = Tools.get64bitIdAsLong(secondaryAddress);
        // Same rule as setDeviceId: only a non-empty string that converts to -1 returns false.
        return secondaryAddress == null || secondaryAddress.isEmpty() || this.secAddress != -1;
    }

    /**
     * @see {@link #setSecAddress(String)}
     */
    protected void setSecAddress(long secondaryAddress) {
        secAddress = secondaryAddress;
    }

    /**
     * Returns the live map, or null before any parameter is set. Changes made through it change
     * this entry.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The given map is kept by reference, and later parameters are written into it. Passing null
     * clears all parameters.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /** See {@link #setProductTypeId(int)} and {@link oldProductionProductType#getId()} */
    public int getProductTypeId() {
        return productTypeId;
    }

    /**
     * @see {@link #getProductTypeId()}
     */
    protected void setProductTypeId(int productTypeId) {
        this.productTypeId = productTypeId;
    }

    /**
     * User set method for product type
     *
     * @param productionProductType If this variable is not null it must match the current device id and secondary address.
     */
    public boolean setProductType(oldProductionProductType productionProductType) {
        // Range checks are on by default.
        return setProductType(productionProductType, true);
    }

    /**
     * User set method for product type
     *
     * @param productionProductType If this variable is not null it must match the current device id and secondary address.
     * @param doCheck               Check if device ids and secondary addresses are within range
     */
    public boolean setProductType(oldProductionProductType productionProductType, boolean doCheck) {
        // A null product type skips the range check and clears the id. The check uses the current
        // device id and secondary address, so those must be set before the product type.
        if (productionProductType != null && doCheck) {
            if (!productionProductType.isWithinRange(deviceId) || !productionProductType.isWithinSecondaryRange(secAddress)) {
                return false;
            }
        }

        return setProductTypeNoCheck(productionProductType);
    }

    /**
     * User set method for product type. Unlike {@link #setProductType(oldProductionProductType)}, this method has no range checks.
     */
    protected boolean setProductTypeNoCheck(oldProductionProductType productType) {
        // Always returns true; the boolean only matches the signature of setProductType.
        if (productType == null) {
            setProductTypeId(-1);
        } else {
            setProductTypeId(productType.getId());
        }

        return true;
    }

    public int getLabelIdCnt() {
        return labelIdCnt;
    }

    public void setLabelIdCnt(int labelIdCnt) {
        this.labelIdCnt = labelIdCnt;
    }

    public int getLabelSecIdCnt() {
        return labelSecIdCnt;
    }

    public void setLabelSecIdCnt(int labelSecIdCnt) {
        this.labelSecIdCnt = labelSecIdCnt;
    }

    public int getLabelInfoCnt() {
        return labelInfoCnt;
    }

    public void setLabelInfoCnt(int labelInfoCnt) {
        this.labelInfoCnt = labelInfoCnt;
    }

    /**
     * Sets a property field.
     *
     * @return false if the property name was not found.
     * @see oldProductionDataEntry.ProductionDataField
     *
     */
    public boolean setFieldValue(ProductionDataField field, String value) {
        // Synonyms fall through to the same setter as their main field. Numeric fields use
        // Integer.parseInt, which throws NumberFormatException on non-numeric text rather than
        // returning false.
        switch (field) {
            case DeviceId:
            case IEEE:
            case EUI64:
            case PrimaryAddress:
                setDeviceId(value);
                break;
            case SecAddr:
            case SecondaryAddress:
                setSecAddress(value);
                break;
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
            // Reached only for a constant not listed above; every current constant is listed.
            default:
                return false;
        }

        return true;
    }

    /**
     * Get field values and return them in a map
     *
     * @return A map with all values found. Returns null if the field name array is null, or if one of the fields was not found
     *         and empty values are not allowed.
     */
    public Map<String, String> getFieldValues(Object[] fieldNames, boolean allowEmpty) {

        return getFieldValues(fieldNames, allowEmpty, null);
    }

    /**
     * Get field values and return them in a map
     *
     * <p>
     * Values not found in this entry are looked up in the given label data, if any.
     *
     * @param fields                    Array containing the names of all the fields that should be retrieved
     * @param includeFieldsWithNullVals Include fields with null value.
     * @param labelData                 Optional product type used as fallback; must match this entry's product type id.
     *
     * @return A map with all values found or an empty string for fields with null values. Returns null if fields is null, the
     *         product type does not match, a field was not found or fields contains nothing.
     */
    public Map<String, String> getFieldValues(Object[] fields, boolean includeFieldsWithNullVals, oldProductionProductType labelData) {

        if (fields == null) {
            return null;
        }

        // A label product type that does not match this entry's type id makes the whole result
        // null, not a partial map.
        if (labelData != null) {
            if (labelData.getId() != getProductTypeId()) {
                return null; // Label and db not matching
            }
        }

        Map<String, String> values = new LinkedHashMap<>();

        // Each name is looked up on this entry first, then in the label data. LinkedHashMap keeps
        // the caller's order, and a repeated name keeps one entry at its first position.
        for (Object field : fields) {
            String value = getFieldValue(field.toString());

            if (value == null && labelData != null) {
                value = labelData.getFieldValue(field.toString());
            }

            // With includeFieldsWithNullVals false, one missing field discards everything found so
            // far and returns null.
            if (value == null) {
                if (includeFieldsWithNullVals) {
                    value = "";
                } else {
                    return null;
                }
            }

            values.put(field.toString(), value);
        }

        // Only an empty fields array reaches here with an empty map.
        if (values.isEmpty()) {
            return null;
        }

        return values;
    }

    /**
     * Finds and returns the field value for the give name.
     *
     * <p>
     * Field name should be either one of the hardcoded values found in {@link ProductionDataField} or a parameter key string.
     *
     * @see ProductionDataField
     * @return The field value if found, otherwise null.
     */
    public String getFieldValue(String fieldName) {

        String fieldValue = null;

        try {
            // valueOf matches constant names exactly, case included. Any other name throws
            // IllegalArgumentException and is then looked up as a parameter key.
            ProductionDataField prop = ProductionDataField.valueOf(fieldName);
            fieldValue = getValue(prop);
        } catch (IllegalArgumentException e) {
        }

        // Also reached when a known field has no value, e.g. EUI48 for an address without FFFE. A
        // parameter with the same key can then supply it.
        if (fieldValue == null) {
            fieldValue = getParam(fieldName);
        }

        return fieldValue;
    }

    /**
     * Returns the value of the given field enum.
     *
     * @see ProductionDataField
     */
    private String getValue(ProductionDataField field) {
        // The numeric fields always yield text: "-1" for an unset product type and "0" for unset
        // label counts. They never fall back to parameters or label data.
        String fieldValue = null;

        switch (field) {
            case DeviceId:
            case IEEE:
            case EUI64:
            case PrimaryAddress:
                fieldValue = getDeviceId();
                break;
            case SecAddr:
            case SecondaryAddress:
                fieldValue = getSecAddress();
                break;
            case EthernetMAC:
            case EUI48:
                fieldValue = getSecAddressEUI48();
                break;
            case ProductTypeId:
                fieldValue = Integer.toString(getProductTypeId());
                break;
            case LabelIdCnt:
                fieldValue = Integer.toString(getLabelIdCnt());
                break;
            case LabelSecIdCnt:
                fieldValue = Integer.toString(getLabelSecIdCnt());
                break;
            case LabelInfoCnt:
                fieldValue = Integer.toString(getLabelInfoCnt());
                break;
        }

        return fieldValue;
    }

    /** Convenience function. Equivalent to calling {@code getParamAsString(ParamType.packageContent)} */
    public String packageContent() {
        return getParamAsString(ParamType.packageContent);
    }

    /**
     * Convenience function. Equivalent to calling {@code setParamAsString(ParamType.packageContent, packageContent)}
     *
     * @return true if an existing value was replaced, otherwise false.
     */
    public boolean packageContent(String value) {
        return setParamAsString(ParamType.packageContent, value);
    }

    /** See {@link ParamType#installationCode} */
    public byte[] getInstallationCode() {
        return getParamAsBytes(ParamType.installationCode);
    }

    /**
     * Sets the installation code.
     * <p>
     * See {@link ParamType#installationCode}.
     *
     * @param installationCode The installation code as bytes.
     * @return true if an existing value was replaced, otherwise false.
     */
    public boolean setInstallationCode(byte[] installationCode) {
        return setParamAsBytes(ParamType.installationCode, installationCode);
    }

    /** See {@link ParamType#flashKey64bit} */
    public byte[] getFlashKey64bit() {
        return getParamAsBytes(ParamType.flashKey64bit);
    }

    /**
     * Sets the 64 bit flash key.
     * <p>
     * See {@link ParamType#flashKey64bit}.
     *
     * @param key The key bytes. Must be 8 bytes, otherwise this method will return false.
     * @return true if an existing value was replaced, otherwise false.
     */
    public boolean setFlashKey64bit(byte[] key) {
        // 64 / 8 = 8 bytes. A null key skips the length check and is passed on to be stored.
        if (key != null && key.length != 64 / 8) {
            return false;
        }

        return setParamAsBytes(ParamType.flashKey64bit, key);
    }

    /** See {@link ParamType#flashKey128bit} */
    public byte[] getFlashKey128bit() {
        return getParamAsBytes(ParamType.flashKey128bit);
    }

    /**
     * Sets the 128 bit flash key.
     * <p>
     * See {@link ParamType#flashKey128bit}.
     *
     * @param key The key bytes. Must be 16 bytes, otherwise this method will return false.
     * @return true if an existing value was replaced, otherwise false.
     */
    public boolean setFlashKey128bit(byte[] key) {
        // 128 / 8 = 16 bytes. A null key skips the length check and is passed on to be stored.
        if (key != null && key.length != 128 / 8) {
            return false;
        }

        return setParamAsBytes(ParamType.flashKey128bit, key);
    }

    /** See {@link ParamType#customPsk} */
    public byte[] getCustomPsk() {
        return getParamAsBytes(ParamType.customPsk);
    }

    /**
     * Sets the custom PSK (Pre-Shared Key).
     * <p>
     * See {@link ParamType#customPsk}.
     *
     * @param psk The key bytes. Must be 16 bytes, otherwise this method will return false.
     * @return true if an existing value was replaced, otherwise false.
     */
    public boolean setCustomPsk(byte[] psk) {
        // 128 / 8 = 16 bytes. A null key skips the length check and is passed on to be stored.
        if (psk != null && psk.length != 128 / 8) {
            return false;
        }

        return setParamAsBytes(ParamType.customPsk, psk);
    }

    /** See {@link ParamType#customPskVersion} */
    public int getCustomPskVersion() {
        return getParamAsInt(ParamType.customPskVersion);
    }

    /**
     * Sets the custom PSK (Pre-Shared Key) version.
     * <p>
     * See {@link ParamType#customPskVersion}.
     *
     * @see #setCustomPsk(byte[])
     */
    public boolean setCustomPskVersion(int version) {
        return setParamAsInt(ParamType.customPskVersion, version);
    }

    /** See {@link ParamType#certificateECMQV163} */
    public byte[] getCertificateECMQV163() {
        return getParamAsBytes(ParamType.certificateECMQV163);
    }

    /**
     * Sets the ECMQV certificate.
     *
     * @see #getCertificateECMQV163Data()
     */
    public boolean setCertificateECMQV163(byte[] certificate) {
        return setParamAsBytes(ParamType.certificateECMQV163, certificate);
    }

    /** See {@link ParamType#certificateECMQV163CertAuthPubKey} */
    public byte[] getCertificateECMQV163CertAuthPubKey() {
        return getParamAsBytes(ParamType.certificateECMQV163CertAuthPubKey);
    }

    /**
     * Sets the ECMQV certificate authority public key.
     *
     * @see #getCertificateECMQV163Data()
     */
    public boolean setCertificateECMQV163CertAuthPubKey(byte[] certificate) {
        return setParamAsBytes(ParamType.certificateECMQV163CertAuthPubKey, certificate);
    }

    /**
     * Wraps and returns the raw ECMQV certificate
     *
     * @return Can be null if empty or invalid data.
     */
    public oldCertificateECMQV163 getCertificateECMQV163Data() {
        return oldCertificateECMQV163.getFromProdDataEntry(this);
    }

    /**
     * Utility function
     *
     * @return the type of certificate included in the raw certificate that is used when ECMQV authenticating, or
     *         CertificateType.None if no certificate is available.
     */
    public oldCertificateECMQV163.CertificateType getCertificateType() {
        oldCertificateECMQV163 cert = getCertificateECMQV163Data();

        if (cert != null) {
            return cert.getCertificateType();
        } else {
            return oldCertificateECMQV163.CertificateType.None;
        }
    }

    /** See {@link ParamType#randomSeed128bit} */
    public byte[] getRandomSeed128bit() {
        return getParamAsBytes(ParamType.randomSeed128bit);
    }

    /**
     * Sets the random seed key.
     *
     * <p>
     * See {@link ParamType#randomSeed128bit}.
     *
     * @param key The key bytes. Must be 16 bytes, otherwise this method will return false.
     * @return true if an existing value was replaced, otherwise false.
     */
    public boolean setRandomSeed128bit(byte[] key) {
        // 128 / 8 = 16 bytes. A null key skips the length check and is passed on to be stored.
        if (key != null && key.length != 128 / 8) {
            return false;
        }

        return setParamAsBytes(ParamType.randomSeed128bit, key);
    }

    /** See {@link ParamType#hwVersion} */
    public String getHwVersionText() {
        return getParamAsString(ParamType.hwVersion);
    }

    /**
     * Sets the hardware version. Can be any text string.
     * <p>
     * See {@link ParamType#hwVersion}.
     */
    public boolean setHwVersion(String hwVersionText) {
        return setParamAsString(ParamType.hwVersion, hwVersionText);
    }

    /** See {@link ParamType#hwVersion} */
    public byte[] getHwVersionHex() {
        String hwVer = getHwVersionText();

        if (hwVer == null) {
            return null;
        }

        byte[] versionBytes = new byte[VersionLength];
        String[] parts = hwVer.split("\\.");

        if (parts.length == VersionLength) {
            for (int i = 0; i < VersionLength; i++) {
                // Parts are parsed as decimal and cast to byte, so values above 127 wrap, e.g.
                // "1.200.3" gives {1, -56, 3}. A non-numeric part throws NumberFormatException.
                versionBytes[i] = (byte) Integer.parseInt(parts[i]);
            }
            return versionBytes;
        }

        return null;
    }

    /**
     * Stores the given byte array as a hardware version ascii text string
     *
     * @return false if the given bytes were invalid
     */
    public boolean setHwVersion(byte[] version) {
        if (version != null && version.length == VersionLength) {
            // Bytes are signed, so 0xC8 is written as "-56"; getHwVersionHex reads that back to
            // the same byte. A null array or any other length returns false and stores nothing.
            return setHwVersion(version[0] + "." + version[1] + "." + version[2]);
        }

        return false;
    }

    /** See {@link ParamType#subTitle} */
    public String getSubTitle() {
        return getParamAsString(ParamType.subTitle);
    }

    /**
     * Sets the sub-title. Can be any text string.
     * <p>
     * See {@link ParamType#subTitle}.
     */
    public boolean setSubTitle(String subTitle) {
        return setParamAsString(ParamType.subTitle, subTitle);
    }

    /** See {@link ParamType#srvAddrName} */
    public String getServerAddressName() {
        return getParamAsString(ParamType.srvAddrName);
    }

    /**
     * Returns the server address name as bytes.
     *
     * @return The name converted with a length of 56 bytes, or null if not set.
     */
    public byte[] getServerAddressNameBytes() {
        String address = getServerAddressName();

        if (address == null) {
            return null;
        }

        return Tools.stringToBytes(address, 56);
    }

    /**
     * Sets the server address.
     * <p>
     * See {@link ParamType#srvAddrName}.
     *
     * @param serverAddress IP-address or hostname/domain.
     */
    public boolean setServerAddressName(String serverAddress) {
        return setParamAsString(ParamType.srvAddrName, serverAddress);
    }

    /** See {@link ParamType#srvAddrPort} */
    public String getServerAddressPort() {
        return getParamAsString(ParamType.srvAddrPort);
    }

    /**
     * Sets the server address port.
     * <p>
     * See {@link ParamType#srvAddrPort}.
     *
     * @param portString 0 - 65535
     */
    public boolean setServerAddressPort(String portString) {
        return setParamAsString(ParamType.srvAddrPort, portString);
    }

    /** See {@link #getServerAddressPort()}. Returns -1 if not set. */
    public int getServerAddressPortInt() {
        return getParamAsInt(ParamType.srvAddrPort);
    }

    /** See {@link #setServerAddressPort(String)} and {@link #getServerAddressPort()} */
    public boolean setServerAddressPort(int port) {
        return setParamAsInt(ParamType.srvAddrPort, port);
    }

    /**
     * Server address port as bytes.
     *
     * @return 2 bytes (16 bits) or null if not set
     */
    public byte[] getServerAddressPortBytes() {
        // A stored port of -1 is treated as not set and yields null.
        int val = getServerAddressPortInt();

        if (val == -1) {
            return null;
        }

        // Two bytes hold 0 to 65535; the value is not range-checked here.
        return Tools.intToBytes(val, 2, true);
    }

    /** See {@link ParamType#idLabelText} */
    public String getIdLabelText() {
        return getParamAsString(ParamType.idLabelText);
    }

    /**
     * Sets id label text.
     * <p>
     * See {@link ParamType#idLabelText}.
     */
    public boolean setIdLabelText(String text) {
        return setParamAsString(ParamType.idLabelText, text);
    }

    /** See {@link ParamType#gsmIMEI} */
    public String getGsmIMEI() {
        return getParamAsString(ParamType.gsmIMEI);
    }

    /**
     * Sets the GSM IMEI number. Can be any text string.
     * <p>
     * See {@link ParamType#gsmIMEI}.
     */
    public boolean setGsmIMEI(String gsmIMEI) {
        return setParamAsString(ParamType.gsmIMEI, gsmIMEI);
    }

    /** See {@link ParamType#extSwVersion} */
    public String getExtSwVersion() {
        return getParamAsString(ParamType.extSwVersion);
    }

    /**
     * Sets the external software version. Can be any text string.
     * <p>
     * See {@link ParamType#extSwVersion}.
     */
    public boolean setExtSwVersion(String extSwVersion) {
        return setParamAsString(ParamType.extSwVersion, extSwVersion);
    }

    /** See {@link ParamType#activationCode} */
    public String getActivationCode() {
        return getParamAsString(ParamType.activationCode);
    }

    /**
     * Sets the activation code. Can be any text string.
     * <p>
     * See {@link ParamType#activationCode}.
     */
    public boolean setActivationCode(String code) {
        return setParamAsString(ParamType.activationCode, code);
    }

    /** See {@link ParamType#modelCode} */
    public String getModelCode() {
        return getParamAsString(ParamType.modelCode);
    }

    /**
     * Sets the model code. Can be any text string.
     * <p>
     * See {@link ParamType#modelCode}.
     */
    public boolean setModelCode(String code) {
        return setParamAsString(ParamType.modelCode, code);
    }

    /**
     * See {@link ParamType#inPackage}.
     *
     * @return Id of parent package if this device is part of one, otherwise null.
     */
    public String getInPackage() {
        return getParamAsString(ParamType.inPackage);
    }

    /** See {@link #getInPackage()} */
    public boolean setInPackage(String dataFileName) {
        return setParamAsString(ParamType.inPackage, dataFileName);
    }

    /** Helper method. See {@link #setInPackage(String)} */
    public boolean setInPackage(oldProductionDataEntry entry) {
        // Stores the entry's formatted device id, the same text its toString gives.
        return setParamAsString(ParamType.inPackage, entry.getDeviceId());
    }

    /** See {@link #getInPackage()} */
    public boolean removeInPackage() {
        return removeParam(ParamType.inPackage.toString());
    }

    /** See {@link ParamType#packageUnpacked} */
    public boolean getPackageUnpacked() {
        return getParamAsBoolean(ParamType.packageUnpacked);
    }

    /** See {@link ParamType#packageUnpacked} */
    public boolean setPackageUnpacked(boolean packageUnpacked) {
        return setParamAsBoolean(ParamType.packageUnpacked, packageUnpacked);
    }

    /**
     * Adds an item to the {@link ParamType#packageContent} parameter.
     * <p>
     * A new parameter will be added if not exists.
     *
     * @return true if item was added. False if item already exists.
     */
    public boolean addPackageContent(String packageItemName) {

        // getPackageContent returns a fresh list, so changes only take effect once written back
        // with setPackageContent.
        List<String> items = getPackageContent();

        if (items == null) {
            items = new LinkedList<>();
            items.add(packageItemName);
        } else {
            if (items.contains(packageItemName)) {
                return false; // Item already exists
            }
            items.add(packageItemName);
        }

        // setPackageContent only reports whether a value was replaced, so true is returned here
        // regardless.
        setPackageContent(items);

        return true;
    }

    /**
     * Removes an item from the {@link ParamType#packageContent} parameter.
     *
     * @return false if the item was not found.
     */
    public boolean removePackageContent(String packageItemName) {

        List<String> items = getPackageContent();

        if (items == null) {
            return false;
        }

        if (!items.contains(packageItemName)) {
            return false;
        }

        // Removing the last item stores an empty string, which getPackageContent then reports as
        // null.
        items.remove(packageItemName);

        // Returns true here, since the parameter already existed and is replaced.
        return setPackageContent(items);
    }

    /**
     * For a device with a "packageContent" set, this method will return a list containing the device names.
     * <p>
     * See {@link ParamType#packageContent}.
     *
     * @return null if {@link ParamType#packageContent} is not set or empty. Otherwise a list.
     */
    public List<String> getPackageContent() {

        String[] packageContent = getParamAsCsvList(ParamType.packageContent);

        if (packageContent == null) {
            return null;
        }

        // A mutable copy, unlike getChildProdDataEntriesTxt; addPackageContent relies on being
        // able to add to it.
        return new LinkedList<>(Arrays.asList(packageContent));
    }

    /**
     * Sets the package content.
     * <p>
     * See {@link ParamType#packageContent}.
     *
     * @param packageItemNames Item names, stored comma separated.
     * @return false if the list is null, otherwise true if an existing value was replaced.
     */
    public boolean setPackageContent(List<String> packageItemNames) {

        if (packageItemNames == null) {
            return false;
        }

        return setParamAsCsvList(ParamType.packageContent, packageItemNames.toArray());
    }

    /**
     * Convenience setter. Stores the given entries, as their device ids, in the {@link ParamType#packageContent} parameter.
     */
    public boolean setPackageContentProdDataEntries(List<oldProductionDataEntry> packageItems) {

        if (packageItems == null) {
            return false;
        }

        // Each entry is stored through its toString, which gives its formatted device id.
        return setParamAsCsvList(ParamType.packageContent, packageItems.toArray());
    }

    /**
     * Returns a list filled with the ids currently stored in the {@link ParamType#childProdDataEntries} parameter.
     * <p>
     * The ids does not have to be related to the production data database or any actual device.
     *
     * @return null if the parameter "childProdDataEntries" was not set or empty. Otherwise a list with all the items.
     */
    public List<String> getChildProdDataEntriesTxt() {

        String[] childProdDataEntriesArray = getParamAsCsvList(ParamType.childProdDataEntries);

        if (childProdDataEntriesArray == null) {
            return null;
        }

        // Arrays.asList gives a fixed-size list, so add and remove on it throw
        // UnsupportedOperationException.
        return Arrays.asList(childProdDataEntriesArray);
    }

    /**
     * Stores the given entries, as their device ids, in the {@link ParamType#childProdDataEntries} parameter.
     *
     * @see #setChildProdDataIds
     */
    public boolean setChildProdDataEntries(List<oldProductionDataEntry> dataEntries) {

        if (dataEntries == null) {
            return false;
        }

        // Each entry is stored through its toString, which gives its formatted device id.
        return setParamAsCsvList(ParamType.childProdDataEntries, dataEntries.toArray());
    }

    /**
     * Sets the {@link ParamType#childProdDataEntries} parameter.
     *
     * @param childProdDataIds Ids, stored comma separated.
     * @return false if childProdDataIds is null, otherwise true if an existing value was replaced.
     */
    public boolean setChildProdDataIds(List<String> childProdDataIds) {

        if (childProdDataIds == null) {
            return false;
        }

        return setParamAsCsvList(ParamType.childProdDataEntries, childProdDataIds.toArray());
    }

    /**
     * See {@link #setParentProdDataEntry(String)}
     *
     * @return null if not set, otherwise the id of the parent database entry.
     */
    public String getParentProdDataEntryTxt() {

        return getParamAsString(ParamType.parentProdDataEntry);
    }

    /**
     * The ID of the parent if this device is part of a device package or compound device.
     * <p>
     * See {@link ParamType#parentProdDataEntry}
     */
    public boolean setParentProdDataEntry(String parentProdDataEntryId) {

        return setParamAsString(ParamType.parentProdDataEntry, parentProdDataEntryId);
    }

    /**
     * The ID of the parent if this device is part of a device package or compound device.
     * <p>
     * See {@link #setParentProdDataEntry(String)}
     */
    public boolean setParentProdDataEntry(oldProductionDataEntry parentProdDataEntry) {

        return setParamAsString(ParamType.parentProdDataEntry, parentProdDataEntry.getDeviceId());
    }

    /** See {@link ParamType#tag} */
    public String getTag() {
        return getParamAsString(ParamType.tag);
    }

    /**
     * Sets the database entry tag. Can be any text string.
     * <p>
     * See {@link ParamType#tag}.
     */
    public boolean setTag(String tag) {
        return setParamAsString(ParamType.tag, tag);
    }

    @Override
    public String toString() {

        // This is also the form stored when entries are written into CSV parameters, so changing
        // it changes the stored package and child lists.
        return Tools.get64bitIdAsString(deviceId);
    }

    private void ensureParamsMapExists() {

        if (params == null) {
            params = new LinkedHashMap<>();
        }
    }

    /**
     * An absent parameter means false. Only "true", in any case, parses as true.
     */
    private boolean getParamAsBoolean(ParamType type) {
        String value = getParamAsString(type);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    private boolean setParamAsBoolean(ParamType type, boolean value) {
        return setParamAsString(type, Boolean.toString(value));
    }

    /** Returns -1 if the parameter is not set. */
    private int getParamAsInt(ParamType type) {
        // -1 doubles as "not set", so a stored -1 cannot be told apart from absence. Non-numeric
        // stored text throws NumberFormatException.
        String value = getParamAsString(type);
        if (value != null) {
            return Integer.parseInt(value);
        }
        return -1;
    }

    private boolean setParamAsInt(ParamType type, int value) {
        return setParamAsString(type, Integer.toString(value));
    }

    private String getParamAsString(ParamType type) {
        return getParam(type.toString());
    }

    private boolean setParamAsString(ParamType type, String value) {
        return setParam(type.toString(), value);
    }

    /** Returns null if the parameter is not set or empty. */
    private String[] getParamAsCsvList(ParamType type) {
        // split drops trailing empty strings, so a stored "a,b," reads back as {"a", "b"}. A lone
        // "," gives an empty array, which is returned as null.
        String value = getParamAsString(type);
        if (value != null && !value.isEmpty()) {
            String[] items = value.split(",");
            if (items != null && items.length != 0) {
                return items;
            }
            return null;
        }
        return null;
    }

    /** Stores the items' string forms, each followed by a comma. */
    private boolean setParamAsCsvList(ParamType type, Object[] items) {
        if (items == null) {
            return false;
        }
        // Each item is followed by a comma, so an empty array stores "", which reads back as null.
        // An item that contains a comma reads back as several items.
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            builder.append(item);
            builder.append(',');
        }
        return setParamAsString(type, builder.toString());
    }

    private byte[] getParamAsBytes(ParamType type) {
        String value = getParam(type.toString());
        if (value != null) {
            return Tools.hexStringToByteArray(value);
        }
        return null;
    }

    private boolean setParamAsBytes(ParamType type, byte[] bytes) {
        String hex = Tools.toHexString(bytes);
        return setParam(type.toString(), hex);
    }

    protected String getParam(String key) {
        if (params != null) {
            return params.get(key);
        }
        return null;
    }

    /**
     * Stores a parameter value. Null values are not stored.
     *
     * @return true if an existing value was replaced, otherwise false.
     */
    protected boolean setParam(String key, String value) {
        // A null value neither stores nor removes anything, and an existing value is kept. Use
        // removeParam to clear a key.
        if (value == null) {
            return false;
        }
        ensureParamsMapExists();
        // Map.put returns the previous value. The first store of a key therefore returns false
        // even though it succeeded.
        return null != params.put(key, value);
    }

    /**
     * True only if the key was present.
     */
    protected boolean removeParam(String key) {
        if (params != null) {
            return params.remove(key) != null;
        }
        return false;
    }

    /**
     * Keys of the parameters stored in the params map.
     */
    public enum ParamType {

        /** Installation code, stored as hex bytes. */
        installationCode,

        /** <em>64 bit</em> flash key, stored as hex bytes. */
        flashKey64bit,

        /** <em>128 bit</em> flash key, stored as hex bytes. */
        flashKey128bit,

        /** <em>128 bit</em> random seed, stored as hex bytes. */
        randomSeed128bit,

        /** <em>128 bit</em> custom PSK (Pre-Shared Key), stored as hex bytes. */
        customPsk,

        /** Version of the custom PSK, stored as an integer. */
        customPskVersion,

        /** ECMQV certificate, stored as hex bytes. See {@link oldCertificateECMQV163}. */
        certificateECMQV163,

        /** ECMQV certificate authority public key, stored as hex bytes. See {@link oldCertificateECMQV163}. */
        certificateECMQV163CertAuthPubKey,

        /** Hardware version text, as major.minor.revision when used as bytes. */
        hwVersion,

        /** Application specific sub-title */
        subTitle,

        /** Id label text. */
        idLabelText,

        /** Server address name/host/domain. See also {@link #srvAddrPort} */
        srvAddrName,

        /** Server address port. See also {@link #srvAddrName} */
        srvAddrPort,

        /** GSM IMEI */
        gsmIMEI,

        /** External software version. */
        extSwVersion,

        /** Activation code. */
        activationCode,

        /** Model code. */
        modelCode,

        /**
         * Indicates that this device is a device package.
         *
         * <p>
         * The value contains the names of the devices that are part of the device package, separated by comma.
         */
        packageContent,

        /**
         * Used by devices that are part of a device package or compound devices.
         *
         * <p>
         * The value contains the name of the device package or compound device the device is part of.
         */
        inPackage,

        /** Used by devices that are part of a device package. Stored as a boolean. */
        packageUnpacked,

        /**
         * Used by devices that consists of several different independent devices.
         *
         * <p>
         * Value is device ids separated by comma. Matching entries in the database is not needed.
         */
        childProdDataEntries,

        /** Used by child devices in a <em>compound device</em>; the id of the parent entry. */
        parentProdDataEntry,

        /** Just a tag. Can store any kind of information or notes. */
        tag;
    }

    /**
     * Mostly equates to one or more hardcoded fields in this class.
     *
     * <p>
     * See {@link oldProductionDataEntry#getFieldValue(String)} and
     * {@link oldProductionDataEntry#setFieldValue(ProductionDataField, String)}.
     * <p>
     * If a synonym it equates to the value of the synonym instead.
     */
    public enum ProductionDataField {

        /** Device id. */
        DeviceId,

        /** Synonym for DeviceId. */
        IEEE(ProductionDataField.DeviceId),

        /** Synonym for DeviceId. */
        EUI64(ProductionDataField.DeviceId),

        /** Synonym for DeviceId (primary address). */
        PrimaryAddress(ProductionDataField.DeviceId),

        /** Secondary address. */
        SecondaryAddress,

        /** Synonym for SecondaryAddress. */
        SecAddr(ProductionDataField.SecondaryAddress),

        /** Synonym for SecondaryAddress, read in EUI-48 form. */
        EthernetMAC(ProductionDataField.SecondaryAddress),

        /** Synonym for SecondaryAddress, read in EUI-48 form. */
        EUI48(ProductionDataField.SecondaryAddress),

        /** Product type id. */
        ProductTypeId,

        /** Label id count. */
        LabelIdCnt,

        /** Label secondary id count. */
        LabelSecIdCnt,

        /** Label info count. */
        LabelInfoCnt;

        /**
         * Set only on the synonym constants. getValue and setFieldValue resolve synonyms through
         * their switch cases, not through this field.
         */
        private ProductionDataField synonym = null;

        private ProductionDataField() {
        }

        private ProductionDataField(ProductionDataField synonym) {
            this.synonym = synonym;
        }

        public ProductionDataField getSynonym() {
            return synonym;
        }

        public boolean isSynonym() {
            return synonym != null;
        }
    }
}
