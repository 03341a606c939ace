/*
 * Holds the date-time text and raw data text of one MEP entry, which NdtMepData reads through
 * null-checking accessors.
 */
package com.belrarix.amm.client.telegram.echelon;

public class InnerMepData {
	private String DATETIME;
	private String RAWDATA;
	
	public String getDATETIME() {
		return DATETIME;
	}
	public void setDATETIME(String dATETIME) {
		DATETIME = dATETIME;
	}
	public String getRAWDATA() {
		return RAWDATA;
	}
	public void setRAWDATA(String rAWDATA) {
		RAWDATA = rAWDATA;
	}
}
