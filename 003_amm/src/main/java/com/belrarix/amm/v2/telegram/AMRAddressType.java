package com.belrarix.amm.v2.telegram;

import java.util.HashMap;

/**
 * Maps one-byte address type codes to constants. Unknown codes resolve to `NOT_INCLUDED` rather
 * than null.
 */
public enum AMRAddressType {
    NOT_INCLUDED(0x00),
    MAC_48_BIT_ADDRESS(0x01),
    MAC_64_BIT_ADDRESS(0x02),
    IP_V_4_SOCKET_ADDRESS(0x03);


    private byte value;
    public static HashMap<Byte, AMRAddressType> KNOWN_VALUES = null;

    static {
        KNOWN_VALUES = new HashMap<Byte, AMRAddressType>();
        for (AMRAddressType _v : AMRAddressType.values()) {
            KNOWN_VALUES.put(_v.value(), _v);
        }
    }

    AMRAddressType(int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }

    public static AMRAddressType getAddressType(byte address_type) {
        // A code such as 0x07 has no entry, so the lookup yields null and is replaced by
        // `NOT_INCLUDED`.
        AMRAddressType result = KNOWN_VALUES.get(address_type);
        if (result == null) {
            result = NOT_INCLUDED;
        }
        return result;
    }
}
