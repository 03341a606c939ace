package com.belrarix.zigbee.asdu;

/**
 * The Class TxOptions.
 */
public class TxOptions {
	
	/** The Constant gApsTxOptionSecEnabled_c. */
	private final static byte gApsTxOptionSecEnabled_c = 0x01;

	/** The Constant gApsTxOptionUseNwkKey_c. */
	private final static byte gApsTxOptionUseNwkKey_c = 0x02;

	/** The Constant gApsTxOptionAckTx_c. */
	private final static byte gApsTxOptionAckTx_c = 0x04;

	/** The Constant gApsTxOptionFragmentationRequested_c. */
	private final static byte gApsTxOptionFragmentationRequested_c = 0x08;

	/** The Constant gApsTxOptionSuppressSmartAMMConfirm_c. */
	private final static byte gApsTxOptionSuppressSmartAMMConfirm_c = 0x10;

	/** The Constant gApsTxOptionNoSecurity_c. */
	private final static byte gApsTxOptionNoSecurity_c = 0x20;

	/** The Constant gApsTxOptionSuppressRouteDiscovery_c. */
	private final static byte gApsTxOptionSuppressRouteDiscovery_c = 0x40;

	/** The Constant gApsTxOptionForceRouteDiscovery_c. */
	private final static byte gApsTxOptionForceRouteDiscovery_c = (byte) 0x80;
	
	/** The Constant LENGTH. */
	public final static int LENGTH = 1;

	/** The sec enabled. */
	private boolean secEnabled;

	/** The use nwk key. */
	private boolean useNwkKey;

	/** The aps ack. */
	private boolean apsAck;

	/** The fragmentation requested. */
	private boolean fragmentationRequested;

	/** The suppress generic data out confirm. */
	private boolean suppressGenericDataOutConfirm;

	/** The no security. */
	private boolean noSecurity;

	/** The suppress route discovery. */
	private boolean suppressRouteDiscovery;

	/** The force route discovery. */
	private boolean forceRouteDiscovery;
	
	/**
	 * Checks if is sec enabled.
	 *
	 * @return true, if is sec enabled
	 */
	public boolean isSecEnabled() {
		return secEnabled;
	}

	/**
	 * Sets the sec enabled.
	 *
	 * @param secEnabled the new sec enabled
	 */
	public void setSecEnabled(boolean secEnabled) {
		this.secEnabled = secEnabled;
	}

	/**
	 * Checks if is use nwk key.
	 *
	 * @return true, if is use nwk key
	 */
	public boolean isUseNwkKey() {
		return useNwkKey;
	}

	/**
	 * Sets the use nwk key.
	 *
	 * @param useNwkKey the new use nwk key
	 */
	public void setUseNwkKey(boolean useNwkKey) {
		this.useNwkKey = useNwkKey;
	}

	/**
	 * Checks if is aps ack.
	 *
	 * @return true, if is aps ack
	 */
	public boolean isApsAck() {
		return apsAck;
	}

	/**
	 * Sets the aps ack.
	 *
	 * @param apsAck the new aps ack
	 */
	public void setApsAck(boolean apsAck) {
		this.apsAck = apsAck;
	}

	/**
	 * Checks if is fragmentation requested.
	 *
	 * @return true, if is fragmentation requested
	 */
	public boolean isFragmentationRequested() {
		return fragmentationRequested;
	}

	/**
	 * Sets the fragmentation requested.
	 *
	 * @param fragmentationRequested the new fragmentation requested
	 */
	public void setFragmentationRequested(boolean fragmentationRequested) {
		this.fragmentationRequested = fragmentationRequested;
	}

	/**
	 * Checks if is suppress generic data out confirm.
	 *
	 * @return true, if is suppress generic data out confirm
	 */
	public boolean isSuppressGenericDataOutConfirm() {
		return suppressGenericDataOutConfirm;
	}

	/**
	 * Sets the suppress generic data out confirm.
	 *
	 * @param suppressGenericDataOutConfirm the new suppress generic data out confirm
	 */
	public void setSuppressGenericDataOutConfirm(boolean suppressGenericDataOutConfirm) {
		this.suppressGenericDataOutConfirm = suppressGenericDataOutConfirm;
	}

	/**
	 * Checks if is no security.
	 *
	 * @return true, if is no security
	 */
	public boolean isNoSecurity() {
		return noSecurity;
	}

	/**
	 * Sets the no security.
	 *
	 * @param noSecurity the new no security
	 */
	public void setNoSecurity(boolean noSecurity) {
		this.noSecurity = noSecurity;
	}

	/**
	 * Checks if is suppress route discovery.
	 *
	 * @return true, if is suppress route discovery
	 */
	public boolean isSuppressRouteDiscovery() {
		return suppressRouteDiscovery;
	}

	/**
	 * Sets the suppress route discovery.
	 *
	 * @param suppressRouteDiscovery the new suppress route discovery
	 */
	public void setSuppressRouteDiscovery(boolean suppressRouteDiscovery) {
		this.suppressRouteDiscovery = suppressRouteDiscovery;
	}

	/**
	 * Checks if is force route discovery.
	 *
	 * @return true, if is force route discovery
	 */
	public boolean isForceRouteDiscovery() {
		return forceRouteDiscovery;
	}

	/**
	 * Sets the force route discovery.
	 *
	 * @param forceRouteDiscovery the new force route discovery
	 */
	public void setForceRouteDiscovery(boolean forceRouteDiscovery) {
		this.forceRouteDiscovery = forceRouteDiscovery;
	}
	
    /**
     * Unmarshall the tx options byte at the given offset of the byte array.
	 *
	 * @param input the input
	 * @param offset the offset into the byte array
	 * @return the tx options, or null if the offset is outside the input
	 */
	static public TxOptions unmarshall(byte[] input, int offset) {
		TxOptions txOptions = null;
	    
		// Gives null for a null array or an offset at or past the end; only the single byte at
		// offset is read.
		if (input != null && input.length > offset) {
	    	txOptions = unmarshall(input[offset]);
	    }
	    
	    return txOptions;
		
	}
	
    /**
     * Unmarshall the single byte into its tx options fields.
	 *
	 * @param input the input
	 * @return the tx options
	 */
	static public TxOptions unmarshall(byte input) {
		TxOptions txOptions = new TxOptions();

		// With a zero byte every flag keeps its default of false, so skipping the tests gives the
		// same result as running them.
		if (input != 0) {
			// Each flag is one bit of the byte. For example, 0x05 sets secEnabled (0x01) and
			// apsAck (0x04) and leaves the rest false.
			txOptions.setSecEnabled((input&gApsTxOptionSecEnabled_c) != 0);
			txOptions.setUseNwkKey((input&gApsTxOptionUseNwkKey_c) != 0);
			txOptions.setApsAck((input&gApsTxOptionAckTx_c) != 0);
			txOptions.setFragmentationRequested((input&gApsTxOptionFragmentationRequested_c) != 0);
			// The bit named for confirm suppression in the constant is stored in
			// suppressGenericDataOutConfirm; marshall writes it back to the same bit.
			txOptions.setSuppressGenericDataOutConfirm((input&gApsTxOptionSuppressSmartAMMConfirm_c) != 0);
			txOptions.setNoSecurity((input&gApsTxOptionNoSecurity_c) != 0);
			txOptions.setSuppressRouteDiscovery((input&gApsTxOptionSuppressRouteDiscovery_c) != 0);
			// The mask 0x80 is a negative byte, and both operands are sign-extended to int. The
			// test is still true exactly when bit 7 is set.
			txOptions.setForceRouteDiscovery((input&gApsTxOptionForceRouteDiscovery_c) != 0);
		}
		
		return txOptions;
		
	}
	
    /**
     * Marshall.
     *
     * @param output the output
     * @param offset the offset
     */
    public void marshall(byte[] output, int offset) {
    	
		// Starts from zero so flags left false add no bits. For example, secEnabled plus
		// forceRouteDiscovery gives 0x81, which unmarshall maps back to the same two flags.
		byte dat = '\0';
		if (secEnabled) dat |= gApsTxOptionSecEnabled_c;
		if (useNwkKey) dat |= gApsTxOptionUseNwkKey_c;
		if (apsAck) dat |= gApsTxOptionAckTx_c;
		if (fragmentationRequested) dat |= gApsTxOptionFragmentationRequested_c;
		if (suppressGenericDataOutConfirm) dat |= gApsTxOptionSuppressSmartAMMConfirm_c;
		if (noSecurity) dat |= gApsTxOptionNoSecurity_c;
		if (suppressRouteDiscovery) dat |= gApsTxOptionSuppressRouteDiscovery_c;
		if (forceRouteDiscovery) dat |= gApsTxOptionForceRouteDiscovery_c;
		
		// Writes exactly LENGTH bytes (one), so output must have room at offset or the array store
		// throws.
		output[offset] = dat;
    	
    }

}
