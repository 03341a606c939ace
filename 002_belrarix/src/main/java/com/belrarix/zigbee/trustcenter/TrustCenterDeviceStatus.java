/*
 * Holds the device status codes found in trust center device update messages, with a lazily built
 * map from each numeric code to its constant. AuthorizeDeviceFuture.onDeviceUpdated treats the
 * join and rejoin statuses, plus AuthorizedDeviceNotYetJoined and UnauthorizedDeviceJoined, as
 * joined and every other status as not joined.
 */
package com.belrarix.zigbee.trustcenter;

import java.util.HashMap;
import java.util.Map;

public enum TrustCenterDeviceStatus {
    Unknown(-1),
    StandardDeviceSecuredJoin(0x00),
    StandardDeviceUnsecuredJoin(0x01),
    DeviceLeft(0x02),
    StandardDeviceUnsecuredRejoin(0x03),
    HighSecurityDeviceSecuredJoin(0x04),
    HighSecurityDeviceUnsecuredJoin(0x05),
    Reserved(0x06),
    HighSecurityDeviceUnsecuredRejoin(0x07),
    AuthorizedDeviceNotYetJoined(0xC2),
    UnauthorizedDeviceJoined(0xC3),
    InstallationCodeError(0xC4),
    ApsLinkKeyChanged(0xD0);

    private int value;
    private static Map<Integer, TrustCenterDeviceStatus> valueMap;

    TrustCenterDeviceStatus(int value) {
        this.value = value;
    }

    /**
     * Synchronized so that concurrent first calls do not build the map twice. A code that is not
     * listed, such as 0x08, returns Unknown rather than null.
     */
    public static synchronized TrustCenterDeviceStatus getByValue(int value) {
        if (TrustCenterDeviceStatus.valueMap == null) {
            TrustCenterDeviceStatus.valueMap = new HashMap<Integer, TrustCenterDeviceStatus>();
            for (TrustCenterDeviceStatus deviceStatus : TrustCenterDeviceStatus.values()) {
                TrustCenterDeviceStatus.valueMap.put(deviceStatus.value, deviceStatus);
            }
        }
        TrustCenterDeviceStatus result = TrustCenterDeviceStatus.valueMap.get(value);
        return result != null ?  result : Unknown;
    }

    public int value() {
        return this.value;
    }
}
