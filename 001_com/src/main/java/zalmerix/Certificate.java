/*
 * Holds the parts of a device certificate as byte arrays. They are parsed either from one
 * concatenated hex string or from a multi-line labelled text. The parts are written back out
 * either as a fixed 69-byte block or by substituting hex text for tags in a caller's template.
 * Both factories fill a private certStruct that the instance keeps. Every getter returns those
 * stored arrays directly rather than copies.
 */
package zalmerix;

import com.belrarix.amm.common.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Handle the structure of the Zalmerix certificate.
 */
public class Certificate {
    
    /**
     * Some fields are set by only one factory. For example, the production parser never assigns a
     * CA public key from the input string.
     */
    private static class certStruct
    {
        public byte[] mac;
        public byte[] authIssuerId;
        public byte[] caPubKey;
        public byte[] keyData;
        public byte[] profileData;
        public byte[] devPrivateKey;
        public byte[] devPublicKey;
        /**
         * An instance initializer, so each certStruct gets its own array. The production parser
         * overwrites it in place when eight more bytes follow the profile data.
         */
        public byte[] devFlashAccessRandomKey = 
            {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
        
    };

    private certStruct certData;
    

    /**
     * Constructor.
     */
    private Certificate(certStruct certData) {
        this.certData = certData;
    }
    
    /**
     * Get the ZigBee address.
     * @return the 8 byte ZigBee address.
     */
    public byte[] getMac() {
        return certData.mac;
    }
    
    /*
     * Get the flash access random key; FF FF FF FF FF FF FF FF unless given in the certificate.
     */
    public byte[] getFlashAccessRandomKey() {
        // Test certificates never change this, so they always report the default value.
        return certData.devFlashAccessRandomKey;
    }

    /**
     * Get whole certificate as byte aray:
     * 
     * Device private key[21]
     * Key data[22]
     * MAC[8]
     * Certificate Authority Issuer identifier[8]
     * Profile data[10]
     *
     * @return the byte array with all certificate data .
     */
    public byte[] getCertificateBytes() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
            // Any missing part yields an empty array rather than a partial block.
            if (certData.devPrivateKey == null || certData.keyData == null || certData.mac == null
                    || certData.authIssuerId == null || certData.profileData == null)
                return new byte[0];
            outputStream.write( certData.devPrivateKey );
            outputStream.write( certData.keyData );
            outputStream.write( certData.mac );
            outputStream.write( certData.authIssuerId );
            outputStream.write( certData.profileData );
            
            // The sizes 21 + 22 + 8 + 8 + 10 add up to 69. A part of another length, for example
            // key data taken from a test certificate line, gives an empty array. The flash access
            // key is never included.
            if (outputStream.size()==69)
                return outputStream.toByteArray();
        }
        catch (IOException e) {}
            
        return new byte[0];
    }
    
    /**
     * Get certificate filled into the given template
     *
     * @return the whole certificate.
     */
    public String getCertificate(String template, boolean createHexArray) {
        
        // replaceFirst replaces only the first occurrence of each tag. A null part is passed on to
        // Tools.toHexString unchanged.
        template = insertByteArrayInTemplate(createHexArray, template, "%MACAddress%", 
            certData.mac);
        template = insertByteArrayInTemplate(createHexArray, template, "%CertAuthIssuerID%", 
            certData.authIssuerId);
        template = insertByteArrayInTemplate(createHexArray, template, "%CertAuthPubKey%", 
            certData.caPubKey);
        template = insertByteArrayInTemplate(createHexArray, template, "%KeyData%", 
            certData.keyData);
        template = insertByteArrayInTemplate(createHexArray, template, "%ProfileData%", 
            certData.profileData);
        template = insertByteArrayInTemplate(createHexArray, template, "%DevicePrivateKey%", 
            certData.devPrivateKey);
        template = insertByteArrayInTemplate(createHexArray, template, "%DevicePublicKey%", 
            certData.devPublicKey);
        return template;
   }
    
    private String insertByteArrayInTemplate(boolean createHexArray, String template,
            String tagName, byte[] array) {
        String res;
        // In array mode the value starts with "0x", and ",0x" is passed to Tools.toHexString as
        // the separator.
        if (createHexArray)
             res = template.replaceFirst(tagName,
                "0x" + Tools.toHexString(array, ",0x"));
        else
            res = template.replaceFirst(tagName, Tools.toHexString(array));
        return res;
    }


    /**
     * Get certificate from production certificate string
     *
     * @return the whole certificate.
     */
    public static Certificate getFromProductionCertificate(String certString) {
        // This value is fixed in code, so every production certificate gets the same CA public key
        // regardless of certString.
        String caPubKeyStr =
            "0202264C5E4CBFA186A6B925B966B5B3A4D7A390344E";
        
        // This is Not part of the certificate.
        String devPublicKeyStr =
            "00000000000000000000000000000000000000000000";

        // Code doesn't do any validity checking.
        certStruct cert = new certStruct();
        int offset=0;
        cert.caPubKey=Tools.hexStringToByteArray(caPubKeyStr);
        cert.devPublicKey=Tools.hexStringToByteArray(devPublicKeyStr);
            
        // Read complete certificate as binary data.
        byte[] certBytes=Tools.hexStringToByteArray(certString);
        
        // The parts are read at offsets 0, 21, 43, 51 and 59, ending at 69. Input shorter than 69
        // bytes makes an arraycopy throw IndexOutOfBoundsException.
        cert.devPrivateKey=new byte[21];
        System.arraycopy(certBytes, offset, cert.devPrivateKey, 0, cert.devPrivateKey.length);
        offset+= cert.devPrivateKey.length;

        cert.keyData=new byte[22];
        System.arraycopy(certBytes, offset, cert.keyData, 0, cert.keyData.length);
        offset+= cert.keyData.length;
        
        cert.mac=new byte[8];
        System.arraycopy(certBytes, offset, cert.mac, 0, cert.mac.length);
        offset+= cert.mac.length;
        
        cert.authIssuerId=new byte[8];
        System.arraycopy(certBytes, offset, cert.authIssuerId, 0, cert.authIssuerId.length);
        offset+= cert.authIssuerId.length;
        
        cert.profileData=new byte[10];
        System.arraycopy(certBytes, offset, cert.profileData, 0, cert.profileData.length);
        offset += cert.profileData.length;
        
        // The flash access key is optional. It is read only when at least 77 bytes are present,
        // and otherwise the default stays.
        if (certBytes.length >= offset + cert.devFlashAccessRandomKey.length) {
            System.arraycopy(certBytes, offset, cert.devFlashAccessRandomKey, 0, cert.devFlashAccessRandomKey.length);
            offset += cert.devFlashAccessRandomKey.length;         
        }

        // Store result.
        return new Certificate(cert);
    }

    /**
     * Get certificate from test certificate string
     *
     * @return the whole certificate.
     */
    public static Certificate getFromTestCertificate(String certificate) {

        certStruct cert = new certStruct();
        String[] lines = certificate.split("\n");
        // split(":")[1] keeps only the text between the first and second colon. A line without a
        // colon throws ArrayIndexOutOfBoundsException.
        cert.caPubKey = Tools.hexStringToByteArray(lines[0].split(":")[1].trim());
        cert.keyData = Tools.hexStringToByteArray(lines[1].split(":")[1].trim());
        byte[] deviceImplicitCertL2 = Tools.hexStringToByteArray(lines[2].trim());
        cert.mac = new byte[8];
        cert.authIssuerId = new byte[8];
        cert.profileData = new byte[10];
        System.arraycopy(deviceImplicitCertL2, 0, cert.mac, 0, 8);
        System.arraycopy(deviceImplicitCertL2, 8, cert.authIssuerId, 0, 8);
        System.arraycopy(deviceImplicitCertL2, 16, cert.profileData, 0, 6);

        byte[] unusedBytes = Tools.hexStringToByteArray(lines[3].trim());
        // The last 4 bytes of the profile data start the next line.
        System.arraycopy(unusedBytes, 0, cert.profileData, 6, 4);

        cert.devPrivateKey = Tools.hexStringToByteArray(lines[5].split(":")[1].trim());
        cert.devPublicKey = Tools.hexStringToByteArray(lines[6].split(":")[1].trim());
        return new Certificate(cert);
    }
}
