/*
 * Builds pre-shared key info for a production data entry. Initial and alternative PSKs are derived
 * from the entry's 64-bit flash key: MMOHashGenerator turns the flash key into an installation
 * code and then hashes that code into the key. Custom PSKs are random 16-byte keys kept on the
 * entry with a version counter. The getCustomPskInfo overload that takes a database may create a
 * new key and save it through editProdData, while the single-argument one only reads. Every
 * failure is reported as ExportCryptoInfoException.
 */
package com.belrarix.amm.client.production.old;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.MMOHashGenerator;
import com.belrarix.amm.crypto.PreSharedKeyInfo;

import java.sql.SQLException;
import java.util.Arrays;

public class oldPreSharedKeyInfoGenerator {

	/**
	 * Unlike the alternative path, this one also checks the derived installation code against the
	 * code stored on the entry.
	 */
	public static PreSharedKeyInfo getInitialPskInfo(oldProductionDataEntry prodDataEntry) throws ExportCryptoInfoException {
		return generatePskBasedOnFlashKey(prodDataEntry, true);
	}
	
	public static PreSharedKeyInfo getAlternativePskInfo(oldProductionDataEntry prodDataEntry) throws ExportCryptoInfoException {
		return generatePskBasedOnFlashKey(prodDataEntry, false);
	}
	
	private static PreSharedKeyInfo generatePskBasedOnFlashKey(oldProductionDataEntry prodDataEntry, boolean getInitial) throws ExportCryptoInfoException {
		byte[] psk = null;
		byte[] installationCode = null;
		
		// The 128-bit key is checked first, so an entry that has one is rejected even if it also
		// holds a 64-bit key.
		if (prodDataEntry.getFlashKey128bit() != null) {
			throw new ExportCryptoInfoException("ProdDataEntry " + prodDataEntry + " has a 128 bit flash key - this is not yet supported for PSK generation!"); 
		}
		else {
			byte[] flashKey = prodDataEntry.getFlashKey64bit();
			if (flashKey == null) {
				throw new ExportCryptoInfoException("ProdDataEntry " + prodDataEntry + " has no flash key - cannot generate PSK");
			}
			
			if (getInitial) {
				installationCode = MMOHashGenerator.getDefaultInstallationCodeFromRandomKey(flashKey);
				byte[] prodDataInstallationCode = prodDataEntry.getInstallationCode();
				// Arrays.equals compares byte by byte, so a missing stored code fails this check
				// unless the generated code is also null.
				if (!Arrays.equals(prodDataInstallationCode, installationCode)) {
					throw new ExportCryptoInfoException("ProdDataEntry " + prodDataEntry + " installation code from prod DB [" + 
						Tools.toHexString(prodDataInstallationCode) + "] does not match generated installation code [" + Tools.toHexString(installationCode) + "]");
				}

			}
			else {
				// The alternative installation code is not compared with anything stored.
				installationCode = MMOHashGenerator.getAlternativeInstallationCodeFromRandomKey(flashKey);
			}
			psk = MMOHashGenerator.generate(installationCode, true);
		}
		return new PreSharedKeyInfo( getInitial ? PreSharedKeyInfo.PskType.Initial : PreSharedKeyInfo.PskType.Alternative, psk );
	}

	
	// Get custom PSK information. Generates new custom PSK - if there is no custom PSK already, or generateNew == true
	public static PreSharedKeyInfo getCustomPskInfo(oldProductionDataEntry prodDataEntry, oldProductionDatabaseUtil prodDB, boolean generateNew) throws ExportCryptoInfoException, SQLException, oldGenerateProductionParams.GenerateParamsException {
		// A version below Custom's ordinal means no custom key exists yet. For example, if that
		// ordinal is c, an entry with version c, a key and generateNew set gets version c+1 and a
		// fresh key.
		int eecCounter = prodDataEntry.getCustomPskVersion();
		
		// No custom PSK with version - generate a new custom PSK
		if( eecCounter < PreSharedKeyInfo.PskType.Custom.ordinal() || prodDataEntry.getCustomPsk() == null ) {
			eecCounter = PreSharedKeyInfo.PskType.Custom.ordinal();	// Explicitly set version to Custom
		}
		// New PSK should be generated
		else if( generateNew ){
			eecCounter++;
		} 
		else
			return getCustomPskInfo(prodDataEntry);
		
		// This check runs only after deciding to generate, so the read-only branch still works
		// when prodDB is null.
		if( prodDB == null )
			throw new ExportCryptoInfoException("Cannot update " + prodDataEntry + " when ProductionDatabaseUtil is null");
		
		// The entry is changed in memory before the database write, so if editProdData throws, the
		// object keeps the new version and key even though they were not saved.
		prodDataEntry.setCustomPskVersion(eecCounter);
		prodDataEntry.setCustomPsk(oldGenerateProductionParams.getRandomBytes(16));
		// Reading the values back through the validating overload makes sure they are usable
		// before anything is persisted.
		PreSharedKeyInfo pskInfo = getCustomPskInfo(prodDataEntry);	// Sanity check
		prodDB.editProdData(prodDataEntry, "Added randomly generated Custom PSK with version " + eecCounter);
		
		return pskInfo;
	}
	
	public static PreSharedKeyInfo getCustomPskInfo(oldProductionDataEntry prodDataEntry) throws ExportCryptoInfoException {
		byte[] psk = prodDataEntry.getCustomPsk();
		int eecCounter = prodDataEntry.getCustomPskVersion();
		// A key without a valid version, or a version without a key, is rejected.
		if (psk == null || eecCounter < PreSharedKeyInfo.PskType.Custom.ordinal() ) {
			throw new ExportCryptoInfoException("ProdDataEntry " + prodDataEntry + " has no valid custom PSK with version - cannot get custom PSK info");
		}
		
		return new PreSharedKeyInfo(eecCounter, PreSharedKeyInfo.PskType.Custom, psk);
	}
	
	public static class ExportCryptoInfoException extends Exception {

		private static final long serialVersionUID = 1L;
		
		/**
		 * The constructor is private, so only the enclosing class can raise this exception.
		 */
		private ExportCryptoInfoException( String str ) {
			super(str);
		}
		
	}
}
