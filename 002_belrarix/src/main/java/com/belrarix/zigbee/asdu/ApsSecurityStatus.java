/*
 * Maps the APS security status byte of an incoming ASDU to enum values, either as a set of flags
 * or as a single value, using a map built on first use.
 */
package com.belrarix.zigbee.asdu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum ApsSecurityStatus
{
    Unsecured(0x00),
    NwkKey(0x01),
    LinkKey(0x02);

    private byte value;
    private static Map<Byte, ApsSecurityStatus> valueMap = null;

    private ApsSecurityStatus(int val)
    {
        value = (byte)val;
    }
    
    private static synchronized void ensureMap()
    {
        if (valueMap == null)
        {
            valueMap = new HashMap<>();
            for (ApsSecurityStatus x : values())
                valueMap.put(x.value, x);
        }
    }

    public static Set<ApsSecurityStatus> getListFromByte(byte status)
    {
        ensureMap();
        Set<ApsSecurityStatus> l = new HashSet<>();
        // Zero yields only Unsecured; otherwise each value whose bits overlap the status is added.
        // So 0x03 gives NwkKey and LinkKey, and 0x04 gives an empty set.
        if (status == Unsecured.value)
            l.add(Unsecured);
        else
        {
            for (byte k : valueMap.keySet())
            {
                if ((k&status) != 0)
                {
                    l.add(valueMap.get(k));
                }
            }
        }
        return l;
    }

    public static ApsSecurityStatus typeof(byte status)
    {
        ensureMap();
        ApsSecurityStatus s = valueMap.get(status);
        // Bytes without an exact match fall back to Unsecured.
        return s != null ? s : Unsecured;
    }

    public byte value()
    {
        return value;
    }
}
