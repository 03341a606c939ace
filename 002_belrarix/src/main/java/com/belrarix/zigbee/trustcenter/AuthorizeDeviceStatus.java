/*
 * Lists the status codes for a device authorization request, each tied to its numeric value.
 * getByValue maps a received number back to a constant, and value() gives the number for a
 * constant.
 */
package com.belrarix.zigbee.trustcenter;

import java.util.HashMap;
import java.util.Map;

public enum AuthorizeDeviceStatus {
    Unknown(-1),
    SuccessDeviceAuthorized(0x80),
    SuccessDeviceUnauthorized(0x81),
    ErrorDeviceAlreadyAuthorized(0xC0),
    ErrorDeviceNotFound(0xC1),
    InstallationCodeError(0xC4);

    private int value;
    private static Map<Integer, AuthorizeDeviceStatus> valueMap;

    AuthorizeDeviceStatus(int value) {
        this.value = value;
    }

    /**
     * Builds the lookup map on first use under the class lock. A number with no matching constant
     * gives Unknown, so 0x81 gives SuccessDeviceUnauthorized while 0x82 gives Unknown.
     */
    public static synchronized AuthorizeDeviceStatus getByValue(int value) {
        if (AuthorizeDeviceStatus.valueMap == null) {
            AuthorizeDeviceStatus.valueMap = new HashMap<Integer, AuthorizeDeviceStatus>();
            for (AuthorizeDeviceStatus deviceStatus : AuthorizeDeviceStatus.values()) {
                AuthorizeDeviceStatus.valueMap.put(deviceStatus.value, deviceStatus);
            }
        }
        AuthorizeDeviceStatus result = AuthorizeDeviceStatus.valueMap.get(value);
        return result != null ? result : Unknown;
    }

    public int value() {
        return this.value;
    }
}
