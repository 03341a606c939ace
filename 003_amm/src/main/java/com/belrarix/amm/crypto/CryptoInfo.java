/*
 * Holds a comment and a list of DeviceCryptoInfo records, and moves them to and from zip archives
 * as XML written by XStream. Export writes this object to a temp XML file and adds that file to a
 * zip, which may already exist and may be encrypted with AES-256. Import extracts each zip entry
 * to the temp directory, reads it as a CryptoInfo and pools the records by id, merging duplicates.
 * Records pass through DeviceCryptoInfo.update with false when added locally and true when
 * imported, and checkForUpdatedCryptoFile lets callers poll the archive before re-importing.
 */
package com.belrarix.amm.crypto;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoInfo {
    private static Logger log = LoggerFactory.getLogger(CryptoInfo.class);
       
	/**
	 * Prefix of the temp XML file made on export; the zip entry takes that temp file's name, so it
	 * carries the random suffix createTempFile adds.
	 */
	public static String CryptoInfoFileName = "cryptoInfo";

	private String comment;
	/**
	 * Null until addInfo creates it or setInfoList sets it.
	 */
	private List<DeviceCryptoInfo> infoList = null;
	
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<DeviceCryptoInfo> getInfoList() {
		return infoList;
	}

	public void setInfoList(List<DeviceCryptoInfo> infoList) {
		this.infoList = infoList;
	}
	
	/**
	 * Creates the list on first use and marks the record with update(false) before adding it; ids
	 * are not checked for duplicates here, only on import.
	 */
	public void addInfo(DeviceCryptoInfo info) {
		if( infoList == null ) this.setInfoList( new ArrayList<DeviceCryptoInfo>() );
		info.update(false);
		infoList.add(info);
	}

	public static XStream setupXstream()
	{
		XStream xstream = new XStream();
		
		// Denies every type first, then allows nulls, primitives, arrays, String, any Collection
		// or Map and any class under the project's package, so the XML can build only those types.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.belrarix.amm.**" });
		
		xstream.autodetectAnnotations(true);
		
		xstream.alias("cryptoInfo",			CryptoInfo.class);
		// The root element is cryptoInfo, and each record is a repeated cryptoInfo child directly
		// under it, with no wrapper element for infoList.
		xstream.addImplicitCollection(CryptoInfo.class, "infoList", "cryptoInfo", DeviceCryptoInfo.class);

		DeviceCryptoInfo.setupXstream(xstream);

		return xstream;
	}
	
	/**
	 * Returns null for an empty name, on any exception or when a duplicate id cannot be merged;
	 * otherwise it returns a map, possibly empty, from record id to record.
	 */
	public static Map<String, DeviceCryptoInfo> importZipFile(String fileName, String password) {

		Map<String, DeviceCryptoInfo> poolMap = null;
		
		if( (fileName == null) || (fileName.isEmpty()) )
		{
			log.error("File path is not set. Cannot import from zip");
			return poolMap;
		}
		
		log.debug("Importing crypto file from zip file: {}", fileName);
		
		XStream xstream = setupXstream();
		BufferedReader bufRd = null;
		File outputFile = null;
		
		try {
			ZipFile inZip = new ZipFile(fileName);
			// The password is applied only to encrypted archives, so it may be null for plain
			// ones.
			if ( inZip.isEncrypted() ) {
				inZip.setPassword(password);
			}
			
			@SuppressWarnings("unchecked")
			List<FileHeader> fileList = (List<FileHeader>)inZip.getFileHeaders();
	
			poolMap = new HashMap<String, DeviceCryptoInfo>();
	
			if( fileList != null ) {
				for( Object o : fileList ) {
					FileHeader fh = null;
					if( o instanceof FileHeader ) {
						fh = (FileHeader)o;
					}
					if( fh != null ) {
						String tempDir = System.getProperty("java.io.tmpdir");
						File entryFile = new File(tempDir, fh.getFileName());
						// The entry is resolved against the temp directory and skipped before
						// extraction if its canonical path falls outside it, for example a name
						// starting with ../.
						if( !isInsideDirectory(new File(tempDir), entryFile) ) {
							log.error("Zip entry [{}] resolves outside the extraction directory", fh.getFileName());
							continue;
						}
						outputFile = entryFile;
						outputFile.deleteOnExit();
						inZip.extractFile(fh.getFileName(), tempDir);

						bufRd = new BufferedReader(new FileReader( outputFile.getPath() ));
						CryptoInfo rxcfgs = (CryptoInfo)xstream.fromXML( bufRd );
						bufRd.close();

						log.debug("Extraced crypto info from file [{}] with comment [{}]", outputFile.getPath(), rxcfgs.getComment());
						
						// The first record seen for an id stays in the map and later ones are
						// merged into it; a failed merge aborts the whole import with null, and
						// finally still removes the last extracted file.
						for( DeviceCryptoInfo dci : rxcfgs.getInfoList() ) {
							dci.update(true); //update info which were imported
						
							DeviceCryptoInfo existingDci = poolMap.get(dci.getId());
							if( existingDci != null ) {
								if( !existingDci.mergeIn(dci) ) {
									log.warn("Failed merging duplicate crypto info for [{}]", dci.getId());
									return null;
								}
							}
							else
							{
								poolMap.put(dci.getId(), dci);
							}
						}
						
						if( !outputFile.delete() ) {
							log.warn("Temp file [{}] was not deleted", outputFile.getPath());
						}
							
					}
					else {
						log.error("Object {} is not a FileHeader",o);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a wrong password or bad XML, discards the partial map.
			log.error("Exception trying to extract and import XML crypto file from zip file", e);
			poolMap = null;
		}
		finally
		{
			try {
				if( bufRd != null ) bufRd.close();
			} catch (IOException e) {
				log.error("Failed to close reader", e);
			}
			
			if( outputFile != null ) outputFile.delete();
		}
		
		return poolMap;
	}
	
	/**
	 * Canonical paths resolve .. segments; the trailing separator keeps a sibling such as /tmpx
	 * from matching the base /tmp.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if( !base.endsWith(File.separator) ) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Returns false for an empty name or any write or zip failure; an existing zip gets the new
	 * entry added rather than being replaced.
	 */
	public boolean exportToZipFile(String fileName, String password) {
		
		if( (fileName == null) || (fileName.isEmpty()) )
		{
			log.error("File path is not set. Cannot export to zip");
			return false;
		}
		
		log.debug("Exporting crypto file to zip file: {}", fileName);
		
		boolean success = true;
		
		File outputFile = null;
		
		try {
			outputFile = File.createTempFile(CryptoInfoFileName, ".xml");
			outputFile.deleteOnExit();
		} catch (IOException e) {
			log.error("Exception trying to create temp file", e);
			return false;
		}
	
		
		BufferedWriter bufWrt = null;
		
		XStream xstream = setupXstream();

		try {			
			bufWrt = new BufferedWriter(new FileWriter(outputFile));

			xstream.toXML(this, bufWrt);
		} catch (IOException e) {
			log.error("Failed to export to XML", e);
			success = false;
		} 
		finally
		{
			try {
				if( bufWrt != null ) bufWrt.close();
			} catch (IOException e) {
				log.error("Failed to close XML file", e);
			}
		}
		
		// Stops before the zip is touched when the XML could not be written.
		if( !success ) return success;
		
		try {
			File zipFile = new File(fileName);
			
			if( zipFile.exists() ) {
				log.debug("Zip file [{}] already exists. Adding new crypto info file",fileName);
			}
			
			ZipFile inZip = new ZipFile(zipFile);
			
			// Initiate Zip Parameters which define various properties such
			// as compression method, etc.
			ZipParameters parameters = new ZipParameters();

			// set compression method to deflate compression 
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); 

			// Optimal balance between compression level/speed
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); 
			
			// A null or empty password writes an unencrypted entry.
			if( (password != null) && (!password.isEmpty()) ) {

				// Set the encryption flag to true
				parameters.setEncryptFiles(true);

				// Set the encryption method to AES Zip Encryption
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				
				parameters.setAesKeyStrength((Zip4jConstants.AES_STRENGTH_256));
				
				// Set password
				parameters.setPassword(password);
			}
			else {
				parameters.setEncryptFiles(false);
			}
			
			
			// Add the file to the root of the zip file; an existing zip file is updated
			inZip.addFile(outputFile, parameters);

			outputFile.delete();
		} catch (ZipException e) {
			log.error("Exception trying to add crypto file from zip file", e);
			success = false;
		}
		
		return success;
	}
	
	
	/**
	 * True only if the file exists and was modified strictly after lastModifiedTime. Example: a
	 * stored time of 1000 with the file now at 1500 gives true, and 1000 gives false.
	 */
	public static boolean checkForUpdatedCryptoFile(String fileName, long lastModifiedTime) {
		if( (fileName == null) || (fileName.isEmpty()) )
		{
			log.error("File path is not set. Cannot check for new zip file");
			return false;
		}
	
		File zipFile = new File(fileName);
		
		long newModifiedTime = 0;
		if( zipFile.exists() ) {
			newModifiedTime = zipFile.lastModified();
		}
		else
		{
			return false;
		}
		
		return ( newModifiedTime > lastModifiedTime );
	}
}
