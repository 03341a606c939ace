/*
 * Prepares an Echelon session for the meter given by serialnumber. It looks up the meter's keys in
 * EchelonKeysRepos and optionally clears the session repository. It then sets the telegram class
 * and calls setupSession. Missing keys abort the step before any session state is touched.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.gui.Echelon.EchelonKeysRepos;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.tauron.TauronFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchelonKeyComponent extends SequenceStepComponent {
	private static Logger log=LoggerFactory.getLogger(EchelonKeyComponent.class);
	private final static String
		SERIALNUMBER="serialnumber",
		TELEGRAM_CLASS="telegramclass",
		CLEAR_SESSIONS="clearsessions";

	protected final static String COMPONENT_NAME="Echelon Key";

	public EchelonKeyComponent(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put(SERIALNUMBER,"00000000");
		inputArgsMap.put(TELEGRAM_CLASS,"smartamm");
		inputArgsMap.put(CLEAR_SESSIONS,"false");
	}

	@Override
	protected boolean dependsOnUserInput() {
		return false;
	}

	@Override
	public void runComponent() throws SequenceException {
		String serialNumber=getArgText(SERIALNUMBER);
		// Lowercased so that "Tauron" or "TAURON" also selects the Tauron frame.
		String tgClass=getArgText(TELEGRAM_CLASS).toLowerCase();
		EchelonKeys keys=EchelonKeysRepos.getKeys(serialNumber);
		if(keys==null) {
			log.warn("Failed to get keys for Echelon meter serial number {}",serialNumber);
			throw new SequenceException("Failed to get keys for Echelon meter serial number: "+serialNumber);
		}
		// Clearing happens before setupSession, so the session created below is not removed by the
		// clear.
		if(getArgBoolean(CLEAR_SESSIONS)) {
			ProtocolPartSessionRepos.enableRepos();
			ProtocolPartSessionRepos.getRepos().garbageCollect(0,0L,false);
		}
		// Only "tauron" changes the class; "smartamm" and any other value leave the keys' own
		// default in place.
		if("tauron".equals(tgClass))
			keys.setTelegramClass(TauronFrame.class);
		//Anything else will get the default 
		keys.setupSession();
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.AfterInit;
	}

	@Override
	public String getHelpText() {
		StringBuilder sb=new StringBuilder();
		sb.append("<pre>");
		sb.append("-").append(SERIALNUMBER).append(" [int decimal]").append("\n");
		sb.append("-").append(TELEGRAM_CLASS).append(" [tauron|smartamm] (Telegramclass for uplink/downlink messages.)").append("\n");
		sb.append("-").append(CLEAR_SESSIONS).append(" [true|false] (Clear all existing sessions in repository.)").append("\n");
		sb.append("</pre>");
		return sb.toString();
	}

}
