package com.belrarix.zigbee.asdu;

import java.util.HashMap;
import java.util.Map;

/**
 * The Enum ProfileIDs.
 */
public enum ProfileIDs {

    /** The unknown. */
    Unknown(-1),
    /** The ZDO zdp. */
    ZDOZDP(0),
    /** The Home automation. */
    HomeAutomation(0x0104),
    /** The Smart energy. */
    SmartEnergy(0x0109),
    /** The Belrarix utility. */
    BelrarixUtility(0xC0C9);
    
    /**
     * Gets the by value.
     *
     * @param value the value
     * @return the by value
     */
    public static synchronized ProfileIDs getByValue(int value)
    {
    	// The map is filled on first lookup from every constant, so a new constant can be found
    	// without further changes here.
    	if (valueMap == null) {
    		valueMap = new HashMap<Integer,ProfileIDs>();
    		for (ProfileIDs item : ProfileIDs.values()) {
    			valueMap.put(item.value, item);
    		}
    	}

    	ProfileIDs profileId = valueMap.get(value);

    	// Values with no matching constant give Unknown, never null, so callers can compare the
    	// result directly.
    	return profileId != null ? profileId : ProfileIDs.Unknown;
    }
    
    /**
     * Instantiates a new profile i ds.
     *
     * @param value the value
     */
    private ProfileIDs(int value){this.value = value;}
    
    /**
     * Value.
     *
     * @return the int
     */
    public int value(){return value;}
    
    /** The value. */
	private int value;
    
    /** The value map. */
	private static Map<Integer,ProfileIDs> valueMap;
		
}
