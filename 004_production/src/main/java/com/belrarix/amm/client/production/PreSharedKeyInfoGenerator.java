/*
 * Builds pre-shared key records for a production entry. Initial and alternative keys are computed,
 * not stored: the entry's 64-bit flash key gives an installation code through MMOHashGenerator,
 * and that code goes to MMOHashGenerator.generate to make the key. The initial path also requires
 * that code to match the one saved on the entry. Custom keys are 16 random bytes kept on the entry
 * with a version number. The three-argument getCustomPskInfo creates or bumps them, writes the
 * entry back through ProductionDatabaseUtils, and returns the same record the one-argument form
 * reads.
 */
package com.belrarix.amm.client.production;

import com.belrarix.amm.client.production.GenerateProductionParams.GenerateParamsException;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.MMOHashGenerator;
import com.belrarix.amm.crypto.PreSharedKeyInfo;
import com.belrarix.amm.crypto.PreSharedKeyInfo.PskType;

import java.sql.SQLException;
import java.util.Arrays;

public class PreSharedKeyInfoGenerator {
	/**
	 * The constructor is private, so only this class creates it.
	 */
	public static class ExportCryptoInfoException extends Exception {
		private static final long serialVersionUID = 1L;
		private ExportCryptoInfoException(String msg) {
			super(msg);
		}
	}
	
	public static PreSharedKeyInfo getInitialPskInfo(ProductionDataEntry p) throws ExportCryptoInfoException {
		return generatePskBasedOnFlashKey(p, true);
	}

	public static PreSharedKeyInfo getAlternativePskInfo(ProductionDataEntry p) throws ExportCryptoInfoException {
		return generatePskBasedOnFlashKey(p, false);
	}

	/**
	 * An entry with a 128-bit flash key is refused before the 64-bit key is looked at, even when
	 * both are present.
	 */
	private static PreSharedKeyInfo generatePskBasedOnFlashKey(ProductionDataEntry p, boolean initial) throws ExportCryptoInfoException {
		if ( p.getFlashKey128bit() != null ) {
			throw new ExportCryptoInfoException("ProdDataEntry " + p + " has a 128 bit flash key - this is not yet supported for PSK generation!");
		}
		byte[] flash64bit = p.getFlashKey64bit();
		if ( flash64bit != null ) {
			byte[] installationCode = null;
			// Only the initial path is checked against a stored code; the alternative code is
			// derived without any comparison.
			if (initial) {
				installationCode = MMOHashGenerator.getDefaultInstallationCodeFromRandomKey(flash64bit);
				byte[] installationCodeFromDb = p.getInstallationCode(); // check against the one saved in the DB
				if ( !Arrays.equals(installationCodeFromDb, installationCode) ) {
					throw new ExportCryptoInfoException("ProdDataEntry " + p + " installation code from prod DB [" + Tools.toHexString(installationCodeFromDb) + "] does not match generated installation code [" + Tools.toHexString(installationCode) + "]");
				}
			}
			else {
				installationCode = MMOHashGenerator.getAlternativeInstallationCodeFromRandomKey(flash64bit);
			}
			byte[] psk = MMOHashGenerator.generate(installationCode, true);
			return new PreSharedKeyInfo(
					initial ? PskType.Initial : PskType.Alternative,
					psk
					);
		}
		throw new ExportCryptoInfoException("ProdDataEntry " + p + " has no flash key - cannot generate PSK");
	}
	

	/* 
	 * 	PreSharedKeyInfo getCustomPskInfo( ProdDataEntry )			- Does NEVER generate a new key
	 * 	PreSharedKeyInfo getCustomPskInfo( ProdDataEntry, DB, bool ) - Gets the present key, or generates one, and won't regenerate an existing one unless passed in bool is true.
	 */
	public static PreSharedKeyInfo getCustomPskInfo( ProductionDataEntry p, ProductionDatabaseUtils dbUtils, boolean regenerateIfExists ) 
			throws ExportCryptoInfoException, GenerateParamsException, SQLException {
		// if nothing exists, set default version and value
		int version = p.getCustomPskVersion();
		// Example: a stored version below Custom.ordinal(), or no stored key, restarts at
		// Custom.ordinal(); a valid version 5 with regenerateIfExists set becomes 6.
		if ( version < PskType.Custom.ordinal() || p.getCustomPsk() == null ) {
			version = PskType.Custom.ordinal();
		}
		else if ( regenerateIfExists ) {
			version++;
		}
		else {
			// This path needs no database access, so dbUtils may be null here.
			return getCustomPskInfo(p); // ready as is, just return it 
		}
		// if we've come this far we need to update the DB
		if ( dbUtils == null ) {
			// Checked before the entry is changed, so a null dbUtils leaves the entry untouched.
			throw new ExportCryptoInfoException("Cannot update " + p + " when ProductionDatabaseUtil is null");
		}
		// Version and key are set on the entry before the database write, so if editProdData
		// throws SQLException the in-memory entry still holds the new values.
		p.setCustomPskVersion(version);
		p.setCustomPsk(GenerateProductionParams.getRandomBytes(16));
		// Built from the updated entry, so the returned record carries the same key and version
		// that are written.
		PreSharedKeyInfo info = getCustomPskInfo(p);
		dbUtils.editProdData(p, "Added randomly generated Custom PSK with version "+version);
		return info;
	}
	
	public static PreSharedKeyInfo getCustomPskInfo(ProductionDataEntry p) throws ExportCryptoInfoException {
		byte[] psk = p.getCustomPsk();
		int version = p.getCustomPskVersion();
		// Needs both a key and a version at or above Custom.ordinal(); the stored version is
		// passed on unchanged.
		if ( psk != null && version >= PskType.Custom.ordinal() ) {
			return new PreSharedKeyInfo(version, PskType.Custom, psk);
		}
		throw new ExportCryptoInfoException("ProdDataEntry " + p + " has no valid custom PSK with version - cannot get custom PSK info");
	}
	

}
