package com.belrarix.protocol.zigbee.resources;

import java.io.Serializable;
import java.util.Locale;

/**
 * The link quality (LQI, 0 to 255) a ZigBee radio reports, and the signal strength it stands for:
 * RSSI = (LQI - 255) / 2 dBm, so that LQI 255 is 0 dBm and LQI 175 is -40 dBm; the 001 XStreamUtil
 * converts the RSSI text back to the LQI with the same rule.
 */
public class LinkQuality implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int lqi;

	public LinkQuality(int lqi) {
		this.lqi = lqi;
	}

	public int getLQI() {
		return lqi;
	}

	/**
	 * @return the signal strength in dBm
	 */
	public double getRSSI() {
		return (lqi - 255) / 2.0;
	}

	/**
	 * @return the signal strength as text, e.g. "-40 dBm" or "-40.5 dBm"
	 */
	public String getRSSIText() {
		double rssi = getRSSI();
		String number = rssi == Math.rint(rssi) ? Long.toString((long) rssi) : String.format(Locale.ROOT, "%.1f", rssi);
		return number + " dBm";
	}

	@Override
	public String toString() {
		return lqi + " (" + getRSSIText() + ")";
	}
}
