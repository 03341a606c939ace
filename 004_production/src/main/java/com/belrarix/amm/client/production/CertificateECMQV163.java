package com.belrarix.amm.client.production;

import com.belrarix.amm.common.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds one ECMQV 163 certificate split into its fields, plus the CA public key, the device public
 * key and an optional flash access random key. The constructor is private, so instances come only
 * from the static factories below. The getters return the internal arrays without copying, so
 * changing a returned array changes this certificate.
 */
public class CertificateECMQV163 implements Comparable<CertificateECMQV163> {
	
	/**
	 * Compared with the hex rendering of the 8 byte issuer field in getCertificateType; an issuer
	 * matching neither id counts as Unknown.
	 */
	private static final String productionCertIssuerId = "0022080000000001";
	private static final String testCertIssuerId =   "5445535453454341";
	private CertStruct certData;
	
	public enum CertificateType { Production, Test, Unknown, None };

	private CertificateECMQV163(CertStruct ci){
		this.certData = ci;
	}

	protected CertificateECMQV163(CertificateECMQV163 cert){
		this(cert.certData);
	}

	/**
	 * Returns the device's EUI64
	 */
	public byte[] getEUI64() {
		return certData.eui64;
	}

	/**
	 * Returns the device's EUI64 address string
	 */
	public String getEUI64Address() {
		return Tools.get64bitIdAsString(getEUI64());
	}

	/**
	 * Returns the device's flash access random key
	 * 
	 * @return	The flash access random key or null if not set
	 */
	public byte[] getFlashAccessRandomKey() {
		return certData.devFlashAccessRandomKey;
	}

	/**
	 * Returns the certificate content as a byte array
	 * 
	 * @return The certificate bytes or null if the certificate is corrupt
	 */
	public byte[] getCertificateBytes() {
		try {
			// The write order must match the read order in getCertStructFromBytes so that these
			// bytes parse back into the same fields.
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			if(certData.devPrivateKey == null || certData.keyData == null || certData.eui64 == null
					|| certData.authIssuerId == null || certData.profileData == null) {
				return null;
			}
			c.write(certData.devPrivateKey);
			c.write(certData.keyData);
			c.write(certData.eui64);
			c.write(certData.authIssuerId);
			c.write(certData.profileData);
			// 21 + 22 + 8 + 8 + 10 = 69; any field of another length makes the certificate count
			// as corrupt.
			if(c.size() != 69) {
				return null;
			}
			return c.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public byte[] getCertAuthIssuerId() {
		return certData.authIssuerId;
	}
	public byte[] getCertDevPrivateKey() {
		return certData.devPrivateKey;
	}
	public byte[] getCertProfileData() {
		return certData.profileData;	
	}
	public byte[] getCertAuthPublicKey() {
		return certData.caPubKey;
	}
	public byte[] getDevicePublicKey() {
		return certData.devPublicKey;
	}
	public CertificateType getCertificateType() {
		// An empty hex string means the issuer field holds no bytes, which is reported as None.
		String authIssuer = Tools.toHexString(getCertAuthIssuerId());
		if(authIssuer.isEmpty())
			return CertificateType.None;
		else if(authIssuer.equals(productionCertIssuerId))
			return CertificateType.Production;
		else if(authIssuer.equals(testCertIssuerId))
			return CertificateType.Test;
		else 
			return CertificateType.Unknown;
	}

	/**
	 * Returns the certificate as an ProductionDataEntry object
	 * 
	 * @return THe data in a ProductionDataEntry object or null if corrupt certificate
	 */
	public ProductionDataEntry getProdDataEntry() {
		ProductionDataEntry pde = new ProductionDataEntry();
		// Without an EUI64 there is no device id, so no entry is built.
		if(certData.eui64 == null)
			return null;
		pde.setDeviceId(getEUI64Address());
		byte[] certBytes = getCertificateBytes();
		if(certBytes == null)
			return null;
		pde.setCertificateECMQV163(certBytes);
		// The CA key and the flash key are optional and stay unset on the entry when absent.
		if(certData.caPubKey != null)
			pde.setCertificateECMQV163CertAuthPubKey(certData.caPubKey);
		if(certData.devFlashAccessRandomKey!=null)
			pde.setFlashKey64bit(certData.devFlashAccessRandomKey);
		return pde;
	}

	/**
	 * Writes the Certificate for a device in a desired format
	 * 
	 * Example template:
	 * 
	//	certAuthIssuerID = {%CertAuthIssuerID%}
	//	
	//	certAuthPublicKey = {%CertAuthPubKey%}
	//	
	//	devKeyData = {%KeyData%}
	//	
	//	devImplicitCertData = {%ProfileData%}
	//	
	//	devPrivateKey = {%DevicePrivateKey%}
	//	
	//	devPublicKey = {%DevicePublicKey%}
	//	
	//	devEUI64 = {%MACAddress%}
	 * 
	 * @param template String setting the text structure, where the relevant token will be replaced with the relevant value. Tokens:
	 * 				%MACAddress%, %CertAuthIssuerID%, %CertAuthPubKey%, %KeyData%, %ProfileData%, %DevicePrivateKey%, %DevicePublicKey%.
	 *
	 * @param padZeros	If true the byte array will be represented as comma separated bytes in hex representation with 0x prefix. If false 
	 * 			byte arrays are represented as hex strings.
	 * 				
	 * 
	 * @return String template filled with the producton data
	 */
	public String getCertificate(String template, boolean padZeros)
	{
		// Each token is replaced only at its first occurrence, so a token used twice in the
		// template keeps its second copy.
		String retStr = template;
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%MACAddress%", certData.eui64);
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%CertAuthIssuerID%", certData.authIssuerId);
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%CertAuthPubKey%", certData.caPubKey);
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%KeyData%", certData.keyData);
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%ProfileData%", certData.profileData);
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%DevicePrivateKey%", certData.devPrivateKey);
		retStr = insertByteArrayInTemplate(padZeros,retStr, "%DevicePublicKey%", certData.devPublicKey);
		return retStr;
	}
	
	/**
	 * Inserts a byte array into the template on the first occurence of the replacement string
	 * 
	 * @param padZeros	If true the bytes are written as comma separated hex values with 0x prefix
	 * @param template	Template string
	 * @param rep	Replacement string to replace first occurence in template
	 * @param bytes		Bytes to insert at first occurence
	 * 
	 * @return Template with the bytes inserted at replacement string
	 */
	
	private String insertByteArrayInTemplate(boolean padZeros,String template, String rep, byte[] bytes) 
	{
		String retStr = "";
		if(padZeros)
			retStr = template.replaceFirst(rep, "0x" + Tools.toHexString(bytes, ",0x"));
		else
			retStr = template.replaceFirst(rep, Tools.toHexString(bytes));
		return retStr;
	}

	
	/**
	 * Returns a certificate object filled with the data from ProductionDataEntry object
	 *  
	 * @param pde		ProductionDataEntry to extract certificate data from
	 * @return			Populated certificate object
	 */
	public static CertificateECMQV163 getFromProdDataEntry(ProductionDataEntry pde) {
		// Returns null for a null entry, a certificate that is not exactly 69 bytes, or a missing
		// CA public key. The flash key may be null, and the device public key is never set here.
		if(pde == null)
			return null;
		byte[] certBytes = pde.getCertificateECMQV163();
		CertStruct ci = getCertStructFromBytes(certBytes);
		if(ci == null)
			return null;
		byte[] caPubKeyBytes = pde.getCertificateECMQV163CertAuthPubKey();
		if(caPubKeyBytes == null)
			return null;
		ci.caPubKey = caPubKeyBytes;
		
		ci.devFlashAccessRandomKey = pde.getFlashKey64bit();

		return new CertificateECMQV163(ci);
	}
	
	private	static CertStruct getCertStructFromBytes(byte[] certBytes) {
		CertStruct ci = new CertStruct();
		int	offset = 0;

		// Byte array must be 69 bytes =  21 + 22 + 8 + 8 + 10 where [private key + key data + eui64 + auth issuer id + profile data]
		if(certBytes == null || certBytes.length != 69)
			return null;
		ci.devPrivateKey = new byte[21];
		// Each field starts where the previous one ended: offsets 0, 21, 43, 51 and 59, ending at
		// 69.
		System.arraycopy(certBytes, offset, ci.devPrivateKey, 0, ci.devPrivateKey.length); 
		offset += ci.devPrivateKey.length;
		ci.keyData = new byte[22];
		System.arraycopy(certBytes, offset, ci.keyData, 0, ci.keyData.length); 
		offset += ci.keyData.length;
		ci.eui64 = new byte[8];
		System.arraycopy(certBytes, offset, ci.eui64, 0, ci.eui64.length);
		offset += ci.eui64.length;
		ci.authIssuerId = new byte[8];
		System.arraycopy(certBytes, offset, ci.authIssuerId, 0, ci.authIssuerId.length);
		offset += ci.authIssuerId.length;
		ci.profileData = new byte[10];
		System.arraycopy(certBytes, offset, ci.profileData, 0, ci.profileData.length);
		offset += ci.profileData.length;
		
		return ci;
	} 
	
	/**
	 * Parses one hex line from a production file; the CA and device public keys are not part of
	 * the line, so fixed values are used.
	 */
	public static CertificateECMQV163 getFromProductionCertificate(String certLine){
		CertStruct ci = new CertStruct();
		int offset = 0;
		// Not part of the certificate line, so fixed values are used
		ci.caPubKey = Tools.hexStringToByteArray("0202264C5E4CBFA186A6B925B966B5B3A4D7A390344E");
		ci.devPublicKey = Tools.hexStringToByteArray("00000000000000000000000000000000000000000000");		
		byte[] certData = Tools.hexStringToByteArray(certLine);
		// 69 certificate bytes, optionally followed by an 8 byte flash access random key
		if(certData == null || certData.length < 69)
			return null;
		ci.devPrivateKey = new byte[21];
		System.arraycopy(certData, offset, ci.devPrivateKey, 0, ci.devPrivateKey.length); 
		offset += ci.devPrivateKey.length;
		ci.keyData = new byte[22];
		System.arraycopy(certData, offset, ci.keyData, 0, ci.keyData.length); 
		offset += ci.keyData.length;
		ci.eui64 = new byte[8];
		System.arraycopy(certData, offset, ci.eui64, 0, ci.eui64.length);
		offset += ci.eui64.length;
		ci.authIssuerId = new byte[8];
		System.arraycopy(certData, offset, ci.authIssuerId, 0, ci.authIssuerId.length);
		offset += ci.authIssuerId.length;
		ci.profileData = new byte[10];
		System.arraycopy(certData, offset, ci.profileData, 0, ci.profileData.length);
		offset += ci.profileData.length;
		// The flash key is read only when a full 8 bytes follow the certificate. A line of 69 to
		// 76 bytes has no key; from 77 bytes on, bytes 69 to 76 are the key and anything after
		// them is ignored.
		if(certData.length >= offset + 8){
			ci.devFlashAccessRandomKey = new byte[8];
			System.arraycopy(certData, offset, ci.devFlashAccessRandomKey, 0, ci.devFlashAccessRandomKey.length);
			offset += ci.devFlashAccessRandomKey.length;
		}
		
		return new CertificateECMQV163(ci);
	}
	
	/**
	 * The file name must be the device's 64 bit id in hex, because it becomes the EUI64. A missing
	 * path or a directory gives null. The reader is closed even if parsing throws.
	 */
	public static CertificateECMQV163 getFromTestCertificateHeaderFile(File f) throws IOException{
		CertificateECMQV163 newCert = null;
		if(!f.exists() || !f.isFile())
			return null;
		// File name is UID
		String uid = Tools.get64bitIdAsString(Tools.hexStringToByteArray(f.getName(), true));
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
	 
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
	 
			while (line != null) {
				sb.append(line);
				// Lines are rejoined with "\n" because the String overload splits on it again.
				sb.append("\n");
				line = br.readLine();
			}
			newCert = getFromTestCertificateHeaderFile(sb.toString(), uid);
		} finally {
			if(br != null){
				br.close();
			}
		}
		return newCert;		
	}
	
	/**
	 * Parses #define lines of a C header. A value whose name is never found stays null.
	 */
	public static CertificateECMQV163 getFromTestCertificateHeaderFile(String data, String uid){
		CertStruct ci = new CertStruct();
		ci.eui64 = Tools.get64bitIdAsBytes(uid);
		String[] dataLines = data.split("\n");
		// Find the relevant lines for each value and remove the define names
		for(int i = 0; i < dataLines.length; i++){
			// "#define" is removed first so that only the name and the value remain to match on.
			String l = dataLines[i].replace("#define", "");
			if(l.contains("gCertAuthIssuerID_c")){
				ci.authIssuerId =  Tools.hexStringToByteArray(l.replace("gCertAuthIssuerID_c", ""), true);
				continue;
			}
			if(l.contains("gCertAuthPubKey_c")){
				ci.caPubKey =  Tools.hexStringToByteArray(l.replace("gCertAuthPubKey_c", ""), true);
				continue;
			}
			if(l.contains("gDevicePrivateKey_c")){
				ci.devPrivateKey =  Tools.hexStringToByteArray(l.replace("gDevicePrivateKey_c", ""), true);
				continue;
			}
			if(l.contains("gDevicePublicKey_c")){
				ci.devPublicKey =  Tools.hexStringToByteArray(l.replace("gDevicePublicKey_c", ""), true);
				continue;
			}
			if(l.contains("gDeviceImplicitCert_c")){
				// The implicit certificate spans this line and the next two. Both i++ move the
				// loop past them, so they are not checked again as separate lines.
				if(dataLines.length > (i + 2)) {
					l =  (dataLines[i++] + dataLines[i++] + dataLines[i]).replace("#define", "");
					l = l.replace("gDeviceImplicitCert_c", "");
					l = l.replace("gMACAddress_c", "");
					l = l.replace("gCertAuthIssuerID_c", "");
					byte[] keyImplicitCertData = Tools.hexStringToByteArray(l, true);
					// 32 bytes are split into 22 bytes of key data and 10 bytes of profile data;
					// any other length leaves both null.
					if(keyImplicitCertData != null && keyImplicitCertData.length == 32) {
						ci.keyData = Arrays.copyOfRange(keyImplicitCertData, 0, 22);
						ci.profileData = Arrays.copyOfRange(keyImplicitCertData, ci.keyData.length, ci.keyData.length + 10);
					}
				}
				continue;
			}
		}
		return new CertificateECMQV163(ci);
	}

	public static CertificateECMQV163 getFromTestCertificate(String data){
		CertStruct ci = new CertStruct();
		
		String[] dataLines = data.split("\n");
		ci.caPubKey = Tools.hexStringToByteArray(dataLines[0].split(":")[1].trim());
		ci.keyData = Tools.hexStringToByteArray(dataLines[1].split(":")[1].trim());
		byte[] implData = Tools.hexStringToByteArray(dataLines[2].trim());
		ci.eui64 = new byte[8];
		ci.authIssuerId = new byte[8];
		ci.profileData = new byte[10];
		
		System.arraycopy(implData, 0, ci.eui64, 0, 8);
		System.arraycopy(implData, 8, ci.authIssuerId, 0, 8);
		System.arraycopy(implData, 16, ci.profileData, 0, 6);
		
		implData = Tools.hexStringToByteArray(dataLines[3].trim());
		System.arraycopy(implData, 0, ci.profileData, 6, 4);
		
		ci.devPrivateKey = Tools.hexStringToByteArray(dataLines[5].split(":")[1].trim());
		ci.devPublicKey = Tools.hexStringToByteArray(dataLines[6].split(":")[1].trim());
		return new CertificateECMQV163(ci);
	}


	/**
	 * Compares certificates based on device EUI64
	 */
	@Override
	public int compareTo(CertificateECMQV163 o) {
		if(o == null || o.certData == null || certData == null) 
			return -1;
		
		// Orders by the EUI64 value; the repository relies on this when it sorts certificates.
		return Long.compare(Tools.get64bitIdAsLong(certData.eui64), Tools.get64bitIdAsLong(o.certData.eui64));
	}
	
	/**
	 * Plain field holder with no length checks of its own; the factories decide which fields get
	 * filled.
	 */
	private static class CertStruct {
		public byte[] eui64;
		public byte[] authIssuerId;
		public byte[] caPubKey;
		public byte[] keyData;
		public byte[] profileData;
		public byte[] devPrivateKey;
		public byte[] devPublicKey;
		public byte[] devFlashAccessRandomKey = null;
	}
}
