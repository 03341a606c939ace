package com.belrarix.amm.client.gui.telegram.repository;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;

/**
 * A named telegram hex string. Instances sort by name, ignoring case.
 */
public class TelegramInfo implements Comparable<TelegramInfo>{
	private String telegram;
	private String name = "";

	public String getName() {
		return name;
	}

	/**
	 * Null becomes "", so compareTo and toString never see a null name set through here.
	 */
	public void setName(String name) {
		if(name == null) {
			this.name = "";
		} else {
			this.name = name;
		}
	}

	/**
	 * Represents the TG as stored/retrieved in the settings file.
	 * Contains spaces, and is in hex string format (two chars per byte)
	 * @return A formatted telegram
	 */
	public String getTelegram() {
		return telegram;
	}
	
	public void setTelegram(String telegram) {
		this.telegram = telegram;
	}	
    
	/**
     * Creates a SmartAMMTelegram of this instance.
     * @return The telegram.
     */
	public SmartAMMTelegram toTelegram() {
		// telegram must be non-null, because cleanTelegram calls replaceAll on it. For example,
		// "00 11 22" becomes "001122", which is three bytes.
		SmartAMMTelegram t = new SmartAMMTelegram();
		t.setFromBytes(Tools.hexStringToByteArray(cleanTelegram(telegram)), 0);
		return t;
	}

    /**
     * For null, returns false and leaves the stored string unchanged.
     */
    public boolean fromTelegram(SmartAMMTelegram telegram) {
		if(telegram == null) {
			return false;
		}

		setTelegram( Tools.toHexString( telegram.getBytes()));
		
		return true;
    }

	@Override
	public int compareTo(TelegramInfo o) {
		return String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Formats the input as a telegram string, e.g "001122" 
	 */
	public static String cleanTelegram(String telegram) {
		// Only space characters are removed; tabs and newlines stay.
		return telegram.replaceAll(" ", "");
	}



}
