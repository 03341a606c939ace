/*
 * Maps gateway configuration item types to the single byte that tags each item in a payload, and
 * maps bytes back to types. The reverse lookup builds its table on the first call, under the class
 * lock. Any byte not listed resolves to UNKNOWN.
 */
package com.belrarix.amm.gateway.config;

import java.util.HashMap;
import java.util.Map;

public enum GatewayConfigType {
    UNKNOWN                 (-1),
    SMS_SERVICE             (0x00),
    GPRS_SERVICE            (0x01),
    PAN_MAC_ADDRESS         (0x02),
    SECURE_FRAME_COUNTER    (0x03),
    VIRGIN_DEVICE           (0x04),
    TELEPHONE_NUMBER        (0x05),
    WAN_CONFIG              (0x06),
    GRPS_MODE_SELECTION     (0x07),
    NETWORK_CONFIG          (0x08),
    RESET                   (0x7F),
    FORCE_UPDATE            (0xFC),
    RESPONSE_MESSAGE        (0xFE),
    END_OF_CONFIG           (0xFE);


    GatewayConfigType(int value) {
        // Values above 0x7F narrow to negative bytes, so 0xFC is stored as -4 and matches the
        // signed byte read from a payload.
        this.val = (byte) value;
    }

    public byte value() {
        return this.val;
    }

    public static synchronized GatewayConfigType typeof(byte raw) {
        if (map == null) {
            map = new HashMap<Byte, GatewayConfigType>();
            for (GatewayConfigType at : GatewayConfigType.values()) {
                // A byte shared by two constants maps to the one declared later, so 0xFE resolves
                // to END_OF_CONFIG.
                map.put(at.value(), at);
            }
        }
        GatewayConfigType result = map.get(raw);
        if (result == null)
            result = UNKNOWN;

        return result;
    }

    private static Map<Byte, GatewayConfigType> map;
    private byte val;
}
