package com.belrarix.amm.client.production;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Repository object for Certificates 
 */
public class CertificateECMQV163Repos {
	
	/**
	 * Keyed by getEUI64Address(). A later certificate with the same address replaces the earlier
	 * one, so duplicates in input files keep the last one read.
	 */
	private HashMap<String, CertificateECMQV163> repo = new HashMap<String, CertificateECMQV163>();
	
	/**
	 * Returns true if certificate for the particular device is in the repository
	 * 
	 * @param deviceId	String representation of IEEE 802.15.4 64 bit address (no spaces or colons)
	 * @return	true id the device is in the certificate repository
	 */
	public boolean isDeviceInRepository(String deviceId){
		// Exact string match, so deviceId must use the same format that getEUI64Address produces.
		if(repo == null || deviceId == null || repo.get(deviceId) == null)
			return false;
		return true;
	}

	/**
	 * Returns the flash access random key that a device is locked with
	 * 
	 * @param deviceId	String representation of IEEE 802.15.4 64 bit address (no spaces or colons)
	 * @return	The flash access random key for the device or null if device or key not in the certificate repository
	 */
	public byte[] getFlashAccessRandomKey(String deviceId) {
		if(!isDeviceInRepository(deviceId))
			return null;
		return repo.get(deviceId).getFlashAccessRandomKey();
	}

	/**
	 * Returns the certificate of the device
	 * 
	 * @param deviceId	String representation of IEEE 802.15.4 64 bit address (no spaces or colons)
	 * @return	Certificate bytes or null if device not in the certificate repository
	 */
	public byte[] getCertificateBytes(String deviceId) {
		if(!isDeviceInRepository(deviceId))
			return null;
		return repo.get(deviceId).getCertificateBytes();
	}

	/**
	 * Returns the certificate of the device
	 * 
	 * @param deviceId	String representation of IEEE 802.15.4 64 bit address (no spaces or colons)
	 * @return	Certificate or null if device not in the certificate repository
	 */
	public CertificateECMQV163 getCertificate(String deviceId) {
		if(!isDeviceInRepository(deviceId))
			return null;
		return repo.get(deviceId);
	}
	

	/**
	 * Returns the entire repository of Certificates in a list
	 * 
	 * @return	All certificates in the repository sorted by EUI64, or null if repository is null
	 */
	public List<CertificateECMQV163> getAllCertificates() {
		if(repo == null)
			return null;
		List<CertificateECMQV163> allCerts = new ArrayList<CertificateECMQV163>(repo.values());
		// Sorted through CertificateECMQV163.compareTo, that is, by EUI64.
		Collections.sort(allCerts);
		return allCerts;
	}
	
	/**
	 * Returns the production data entry for the device
	 * 
	 * @param deviceId	String representation of IEEE 802.15.4 64 bit address (no spaces or colons)
	 * @return The production data for the device
	 */
	public ProductionDataEntry getProdDataEntry(String deviceId)
	{
		if(!isDeviceInRepository(deviceId))
			return null;
		CertificateECMQV163 ecmqv163 = repo.get(deviceId);
		return ecmqv163.getProdDataEntry();
	}

	/**
	 * Returns the production data entry for all devices in the repository
	 * 
	 * @return The production data for all devices
	 */
	public List<ProductionDataEntry> getAllProdDataEntries()
	{
		List<CertificateECMQV163> allCerts = getAllCertificates();
		if(allCerts == null)
			return null;
		List<ProductionDataEntry> allPde = new ArrayList<ProductionDataEntry>(allCerts.size());
		for(CertificateECMQV163 c : allCerts){
			// getProdDataEntry returns null for a corrupt certificate, so this list can contain
			// null elements.
			allPde.add(c.getProdDataEntry());
		}
		return allPde;
	}

	/**
	 * Returns the size of the certificate repository
	 * 
	 * @return size of the repository or -1 if repository null
	 */
	public int size(){
		if(repo != null)
			return repo.size();
		else
			return -1;
	}
	
	/**
	 * Loads certificates data from a file to a CertificateRepository object.
	 * Data in each line should be a certificate
	 * 
	 * @param f	The file to read the certificates from
	 * @return	repository with the certificates
	 * @throws IOException
	 */
	public static CertificateECMQV163Repos loadFromFile(File f) throws IOException
	{
		CertificateECMQV163Repos newRepos = new CertificateECMQV163Repos();
		
		BufferedReader br = null;
		try { 
			br = new BufferedReader(new  InputStreamReader(
					new  DataInputStream(new FileInputStream(f))));

			String strLine;
			// For each line read in a certificate 
			while ((strLine = br.readLine()) != null)  {
				CertificateECMQV163 c = CertificateECMQV163.getFromProductionCertificate(strLine);
				if(c != null)
				{
					newRepos.repo.put(c.getEUI64Address(), c);
				}
			}
		}
		finally {
			if(br != null){
				br.close();
			}
		}
		return newRepos;
	}
	
	
	/**
	 * Loads test certificate provisioning header files from all files in a directory
	 * 
	 * @param f	The file directory
	 * @return	List of test certificates in directory
	 * @throws IOException
	 */
	public static CertificateECMQV163Repos loadTestCertsFromDir(File f) throws IOException
	{
		if(!f.exists() || !f.isDirectory())
			return null;
		
		return loadTestCertsFromFiles(f.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				// Only names ending in ".h" are taken; the match is case sensitive.
				return file.getName().endsWith(".h");
			}
		}));
	}

	
	/**
	 * Loads test certificate provisioning data from a list of files
	 * 
	 * @param files		The header files to load the test certificate data from. The name of the files should be the device's MAC address
	 * @return			The test certificates inside a CertificateECMQV163Repos object
	 * @throws IOException
	 */
	public static CertificateECMQV163Repos loadTestCertsFromFiles(File...files) throws IOException
	{
		CertificateECMQV163Repos newRepos = new CertificateECMQV163Repos();

		for(File f : files){
			// Get the mac address for the device, created file name should be mac address.
			CertificateECMQV163 c = CertificateECMQV163.getFromTestCertificateHeaderFile(f);
			if(c != null)
			{
				newRepos.repo.put(c.getEUI64Address(), c);
			}
		}		
		return newRepos;		
	}

}
