package com.belrarix.amm.client.gui.Echelon;

import java.util.HashMap;
import java.util.Map;

import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.echelon.resources.EchelonKeys;

/**
 * The keys of Echelon meters, by serial number, kept in the user settings as hex.
 */
public class EchelonKeysRepos {

	private Map<String, String> digestKeys = new HashMap<>();

	/**
	 * @return the keys of the meter, or null if none are kept for its serial number
	 */
	public static EchelonKeys getKeys(String serialNumber) {
		EchelonKeysRepos repos = UserSettings.get(EchelonKeysRepos.class, true);
		String key = repos.digestKeys == null ? null : repos.digestKeys.get(serialNumber);
		byte[] keyBytes = Tools.hexStringToByteArray(key);
		return keyBytes == null ? null : new EchelonKeys(serialNumber, keyBytes);
	}
}
