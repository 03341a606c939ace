package com.belrarix.zigbee.asdu;

import java.util.HashMap;
import java.util.Map;

/**
 * The Enum for the zigbee smart energy cluster items.
 */
public enum SEcluster {
    
    /** The unknown. */
    Unknown(-1),
    /** The basic. */
    Basic(0x0000),
    /** The identify. */
    Identify(0x0003),
    /** The alarms. */
    Alarms(0x0009),
    /** The time. */
    Time(0x000a),
    /** The commissioning. */
    Commissioning(0x0015),
    /** The power configuration. */
    PowerConfiguration(0x0001),
    /** The key establishment. */
    KeyEstablishment(0x0800),
    /** The price. */
    Price(0x0700),
    /** The demand response and load control. */
    DemandResponseAndLoadControl(0x0701),
    /** The metering. */
    Metering(0x0702),
    /** The message. */
    Message(0x0703),
    /** The tunneling. */
    Tunneling(0x0704),
    /** The pre payment. */
    PrePayment(0x0705),
    /**
     * This lone semicolon ends the constant list, so new clusters can be added above it, each
     * followed by a comma.
     */
    ;
    
    /**
     * Gets the cluster by value.
     *
     * @param value the value
     * @return the SE cluster, or Unknown if the value is not known
     */
    public static synchronized SEcluster getByValue(int value)
    {
    	// The map is built on first lookup and keyed by wire value, so the order the constants are
    	// declared in has no effect on lookups.
    	if (valueMap == null) {
    		valueMap = new HashMap<Integer,SEcluster>();
    		for (SEcluster item : SEcluster.values()) {
    			valueMap.put(item.value, item);
    		}
    	}

    	SEcluster profileId = valueMap.get(value);

    	// Unmatched cluster ids give Unknown, never null; Unknown's own key of -1 lies outside the
    	// 16-bit id range.
    	return profileId != null ? profileId : SEcluster.Unknown;    	
    }
    
    /**
     * Instantiates a new SE cluster.
     *
     * @param value the value
     */
    private SEcluster(int value){this.value = value;}
    
    /**
     * Value.
     *
     * @return the int
     */
    public int value(){return value;}
    
    /** The value map. */
	private static Map<Integer,SEcluster> valueMap;

    /** The value. */
    private int value;
    
}
