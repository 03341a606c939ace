/*
 * Maps the link mode byte of the WAN configuration to named modes. The reverse table is built on
 * the first lookup under the class lock, and any byte not listed returns Unknown.
 */
package com.belrarix.amm.gateway.config;

import java.util.HashMap;
import java.util.Map;

public enum LinkMode {
    Unknown ((byte) -1),
    Disabled ((byte) 0x00),
    /**
     * Each UDP variant equals its TCP counterpart with bit 0x80 set, which makes it a negative
     * byte: 0x81 is -127.
     */
    UdpOnDemand ((byte)0x81),
    TcpOnDemand ((byte)0x01),
    UdpAlwaysOn ((byte)0x82),
    TcpAlwaysOn ((byte)0x02),
    ;

    LinkMode(byte v) {
        val = v;
    }

    public byte value() {
        return val;
    }

    public static synchronized LinkMode typeof(byte v) {
        if (map == null) {
            map = new HashMap<Byte, LinkMode>();
            for (LinkMode lm : LinkMode.values()) {
                map.put(lm.value(), lm);
            }
        }

        LinkMode res = map.get(v);
        if (res == null)
            res = Unknown;
        return res;
    }


    private static Map<Byte, LinkMode> map;
    private byte val;
}
