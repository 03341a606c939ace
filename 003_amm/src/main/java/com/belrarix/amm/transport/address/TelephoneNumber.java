package com.belrarix.amm.transport.address;

import com.belrarix.amm.common.Tools;

public class TelephoneNumber extends AbstractNetworkAddress<String> {
	private static final long serialVersionUID = 1L;
	private String number;
	private boolean isEnabled = false; // Enable / disable this phone number. 
	
	/**
	 * Cached in setNumber. Because equals ignores a leading '+', the hash uses the number without
	 * it, so "+4512" and "4512" hash alike.
	 */
	private int hashCode;
	
	public TelephoneNumber() {
		super();
	}
	
	public TelephoneNumber(String number) {
		this();
		setNumber(number);
	}
	
	public TelephoneNumber(String number, boolean enabled) {
		this(number);
		this.isEnabled = enabled;
	}
	
	@Override
	public String getString() {
		return number == null ? "0" : number;
	}
	
	@Override
	public boolean setFromString(String address) {
		setNumber(address);
		// The number is stored even when validation fails, so a false result still leaves the old
		// value replaced.
		return validate(number);
	}
	
	public void setNumber(String number) {
		this.number = number;
		if(this.number != null)
			hashCode = (this.number.startsWith("+") ? this.number.substring(1).hashCode() : this.number.hashCode());
	}
	
	public String getNumber() {
		return number;
	}
	
	@Override
	public String getAddress() {
		return number;
	}
	
	public boolean validate() {
		return validate(number);
	}

	@Override
	public boolean equals(AbstractNetworkAddress<?> other) {
		if(other != null && other instanceof TelephoneNumber) {
			TelephoneNumber tmp = TelephoneNumber.class.cast(other);
			if(tmp.number == null || number == null)
				return false;
			// A single leading '+' on either side is ignored, but spaces, dashes and parentheses
			// must match exactly.
			if(number.equals(tmp.number))
				return true;
			// If current number is an international number, compare it without the '+' sign against the other number.
			if(number.startsWith("+") && tmp.number.equals(number.substring(1)))
				return true;
			// If other number is an international number, compare current number against it without the '+' sign.
			if(tmp.number.startsWith("+") && number.equals(tmp.number.substring(1)))
				return true;
			return false;
		}
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public boolean usableForSubscriptions() {
		return true;
	}
	
	/**
	 * Rejects null and empty input. Allows '+' only as the first character.
	 */
	public static boolean validate(String number) {
		// Optional leading '+', followed by digits, whitespace, parentheses and dashes.
		return !Tools.isNullOrEmpty(number) && number.matches("[\\+]?[0-9\\s\\(\\)\\-]+");
	}
	
	/**
	 * The copy keeps only the number; its enabled flag starts as false. A null argument returns
	 * null.
	 */
	public static TelephoneNumber clone(TelephoneNumber other) {
		if(other != null)
			other = new TelephoneNumber(other.number);
		return other;
	}

	/**
	 * Enables or disables this phone number.
	 * 
	 * @param isEnabled
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	/**
	 * Check if this phone number is enabled.
	 * 
	 * @return
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
}
