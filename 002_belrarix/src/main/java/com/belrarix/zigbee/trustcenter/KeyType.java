/*
 * Maps trust center key types to and from their numeric codes, and builds a lookup map the first
 * time getByValue is called.
 */
package com.belrarix.zigbee.trustcenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Type of security keys available on the Trust Center
 */
public enum KeyType {
    Unknown(-1),
    TrustCenterMasterKey(0x00),
    StandardNetworkKey(0x01),
    ApplicationMasterKey(0x02),
    ApplicationLinkKey(0x03),
    TrustCenterLinkKey(0x04),
    HighSecurityNetworkKey(0x05),
    NoApsKey(0xFC),
    TrustCenterRandomMasterkey(0xFF);

    private int value;
    private static Map<Integer, KeyType> valueMap;

    KeyType(int value) {
        this.value = value;
    }

    /**
     * Expects the code as an unsigned int. 0xFF gives TrustCenterRandomMasterkey, but a signed
     * byte 0xFF widened to -1 matches Unknown's own value. Any unlisted code also gives Unknown.
     */
    public static synchronized KeyType getByValue(int value) {
        if (KeyType.valueMap == null) {
            KeyType.valueMap = new HashMap<Integer, KeyType>();
            for (KeyType keyType : KeyType.values()) {
                KeyType.valueMap.put(keyType.value, keyType);
            }
        }
        KeyType result = KeyType.valueMap.get(value);
        return result != null ? result : KeyType.Unknown;
    }

    public int value() {
        return this.value;
    }
}
