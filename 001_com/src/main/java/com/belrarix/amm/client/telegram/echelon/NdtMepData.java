/*
 * Wraps the inner MEPDATA element and exposes its date-time and raw data text, returning null for
 * both when that element is absent; the class registers nothing with XStream.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.thoughtworks.xstream.XStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NdtMepData {
	private static Logger log = LoggerFactory.getLogger(NdtMepData.class);
	
	private InnerMepData MEPDATA;
	
	public String getDateTime() {
		if (MEPDATA == null) {
			return null;
		}
		else {
			return MEPDATA.getDATETIME();
		}
	}
	
	public String getRawData() {
		if (MEPDATA == null) {
			return null;
		}
		else {
			return MEPDATA.getRAWDATA();
		}
	}
	
	public static void setupXstream(XStream xstream) {
		if (xstream == null) {
			log.error("Cannot setup null xstream");
			return;
		}

		log.debug("Nothing to setup in XStream for NdtMepData");
	}
}
