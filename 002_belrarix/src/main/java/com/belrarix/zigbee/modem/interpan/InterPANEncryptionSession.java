package com.belrarix.zigbee.modem.interpan;

import com.belrarix.zigbee.crypto.AESCCMEngine;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class InterPANEncryptionSession {

    private static final int MAC_BYTE_LENGTH = 8;

    private static final int SECURITY_CONTROL_BYTE_LENGTH = 1;

    private static final int SECURITY_COUNTER_BYTE_LENGTH = 4;

    private static final int NONCE_BYTE_LENGTH = 13;

    private static final byte SECURITY_VERSION_MASK = 0x07;

    private static final byte AES_ENCRYPTION = 0x01;

    private static final byte INIT_BIT = (byte) 0x80;

    private ByteBuffer localNonce;

    private long outboundSecurityCounter;

    private ByteBuffer remoteNonce;

    private long inboundSecurityCounter;

    private AESCCMEngine ccm;

    private boolean securityCounterEvaluated;

    private boolean initPhase;

    private boolean msgWithInitFlagTransmitted;

    /**
     * Constructor.
     * 
     * @param key the encryption/decryption key.
     * @param localMac The MAC address of the local EUI-64 extended address.
     * @param remoteMac The MAC address of the remote EUI-64 extended address.
     */
    public InterPANEncryptionSession(final byte[] key, final byte[] localMac, final byte[] remoteMac) {
        this(key, localMac, remoteMac, -1);
    }
    
    /**
     * Constructor.
     * 
     * @param key the encryption/decryption key.
     * @param localMac The MAC address of the local EUI-64 extended address.
     * @param remoteMac The MAC address of the remote EUI-64 extended address.
     * @param startCounter The start value for the outbound security counter. If a negative value is specified, a random 
     *                     start value (at least 1, below 100000) is used.
     */
    public InterPANEncryptionSession(final byte[] key, final byte[] localMac, final byte[] remoteMac, int startCounter) {
        super();
        if (key == null || key.length != 16) {
            throw new IllegalArgumentException("Key must be 16 bytes long!");
        }
        if (localMac == null || localMac.length != MAC_BYTE_LENGTH) {
            throw new IllegalArgumentException("Local MAC must be " + MAC_BYTE_LENGTH + " bytes long!");
        }
        if (remoteMac == null || remoteMac.length != MAC_BYTE_LENGTH) {
            throw new IllegalArgumentException("Remote MAC must be " + MAC_BYTE_LENGTH + " bytes long!");
        }
        
        if (startCounter < 0) {
            this.outboundSecurityCounter = Math.max(1L, (long) (Math.random() * 100000));
        } else {
            this.outboundSecurityCounter = startCounter;            
        }
        this.inboundSecurityCounter = -1;
        this.ccm = new AESCCMEngine();
        
        // Strict use of 4 octet mac as default.
        ccm.init(key, SECURITY_COUNTER_BYTE_LENGTH);
        localNonce = createNonce(localMac);
        remoteNonce = createNonce(remoteMac);
        initPhase = true;
        msgWithInitFlagTransmitted = false;
        securityCounterEvaluated = true;
    }

    public long getOutboundSecurityCounter() {
        return outboundSecurityCounter;
    }

    public void setOutboundSecurityCounter(long outboundSecurityCounter) {
        this.outboundSecurityCounter = outboundSecurityCounter;
    }

    public void setInboundSecurityCounter(long inboundSecurityCounter) {
        this.inboundSecurityCounter = inboundSecurityCounter;
    }

    public long getInboundSecurityCounter() {
        return inboundSecurityCounter;
    }

    public void setSecurityCounterEvaluated(boolean securityCounterEvaluated) {
        this.securityCounterEvaluated = securityCounterEvaluated;
    }

    public boolean isSecurityCounterEvaluated() {
        return securityCounterEvaluated;
    }

    public void setUseInitPhase(boolean flag) {
        if (initPhase) {
            initPhase = flag;
        }
    }

    /**
     * Encrypts the specified data.
     * 
     * @param content
     *            data to encrypt
     * @throws InterPANEncryptionException
     * @return The encrypted data.
     */
    public InterPANEncryptionResult encrypt(final byte[] content) throws InterPANEncryptionException {
        return encrypt(ByteBuffer.wrap(content));
    }

    /**
     * Encrypts the specified data.
     * 
     * @param content
     *            The array containing the data to be encrypted.
     * @param offset
     *            The offset of the data to be encrypted.
     * @param length
     *            The length of the data to be encrypted.
     * @return The encrypted data.
     */
    public InterPANEncryptionResult encrypt(final byte[] content, final int offset, final int length)
        throws InterPANEncryptionException {
        return encrypt(ByteBuffer.wrap(content, offset, length));
    }

    /**
     * Encrypts the specified data.
     * 
     * @param buffer
     *            data to encrypt
     * @return The encrypted data.
     */
    public InterPANEncryptionResult encrypt(final ByteBuffer buffer) throws InterPANEncryptionException {

        byte sc;
        // Should initPhase be used?
        if (initPhase) {
            // Uses init flag in security control field
            sc = INIT_BIT | AES_ENCRYPTION;
            msgWithInitFlagTransmitted = true;
        } else {
            // No init flag in security control
            sc = AES_ENCRYPTION;
        }

        updateNonce(localNonce, outboundSecurityCounter, sc);
        byte[] bytes;
        if (buffer.remaining() < buffer.capacity()) {
            bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        } else {
            bytes = buffer.array();
        }
        byte[] encrypted;
        try {
            encrypted = ccm.encrypt(bytes, 0, localNonce.array());
        } catch (Exception e) {
            throw new InterPANEncryptionException("See nested exception for detailed information about the error", e);
        }

        ByteBuffer encryptedMessage = ByteBuffer.allocate(SECURITY_CONTROL_BYTE_LENGTH
            + SECURITY_COUNTER_BYTE_LENGTH + encrypted.length);
        encryptedMessage.put(sc);
        writeUnsignedInteger(outboundSecurityCounter, encryptedMessage, SECURITY_COUNTER_BYTE_LENGTH);
        encryptedMessage.put(encrypted);
        encryptedMessage.flip();
        
        // Increase message security counter for next usage
        return new InterPANEncryptionResult(outboundSecurityCounter++, encryptedMessage);
    }

    /**
     * Decrypts the specified content.
     * 
     * @param interpanData
     *            The buffer containing the ZigBee InterPAN data.
     * @return The decryption result.
     * @throws InterPANEncryptionException
     */
    public InterPANDecryptionResult decrypt(final byte[] interpanData) throws InterPANEncryptionException {
        return decrypt(interpanData, 0, interpanData.length);
    }

    /**
     * Decrypts the specified content.
     * 
     * @param interpanData
     *            The buffer containing the ZigBee InterPAN data.
     * @param offset
     *            The offset of the ZigBee InterPAN data
     * @param length
     *            The length of the ZigBee InterPAN data
     * @return The decryption result.
     * @throws InterPANEncryptionException
     */
    public InterPANDecryptionResult decrypt(byte[] interpanData, int offset, int length)
        throws InterPANEncryptionException {
        if (interpanData == null || length < 5 || interpanData.length < offset + 5) {
            throw new IllegalArgumentException("interpanData must be at least 5 bytes long!!");
        }
        ByteBuffer buffer = ByteBuffer.wrap(interpanData, offset, length);
        byte securityControl = buffer.get();

        // Verify that AES is used
        if ((securityControl & SECURITY_VERSION_MASK) != AES_ENCRYPTION) {
            throw new InterPANEncryptionException("Content is not encrypted using AES!");
        }

        long securityCounter = readUnsignedInteger(buffer, SECURITY_COUNTER_BYTE_LENGTH);
        // Return Decrypted result
        return decrypt(securityControl, securityCounter, buffer);
    }

    /**
     * Decrypts the specified content.
     * 
     * @param securityCounter
     *            The security counter in the ZigBee InterPAN data
     * @param content
     *            The content of the ZigBee InterPAN data
     * @param offset
     *            The offset of the ZigBee InterPAN data
     * @param length
     *            The length of the ZigBee InterPAN data
     * @return The decryption result.
     * @throws InterPANEncryptionException
     */
    public InterPANDecryptionResult decrypt(final long securityCounter, final byte[] content, int offset, int length)
        throws InterPANEncryptionException {
        return decrypt(securityCounter, ByteBuffer.wrap(content, offset, length));
    }

    /**
     * Decrypts the specified content.
     * 
     * @param securityCounter
     *            The security counter in the ZigBee InterPAN data
     * @param buffer
     *            The content of the ZigBee InterPAN data
     * @return The decryption result.
     * @throws InterPANEncryptionException
     */
    public InterPANDecryptionResult decrypt(final long securityCounter, final ByteBuffer buffer)
        throws InterPANEncryptionException {
        return decrypt(AES_ENCRYPTION, securityCounter, buffer);
    }

    private InterPANDecryptionResult decrypt(final byte securityControl, final long securityCounter,
        final ByteBuffer buffer) throws InterPANEncryptionException {
        if (securityCounterEvaluated && securityCounter <= inboundSecurityCounter) {
            throw new InterPANEncryptionException("Invalid security counter from remote; must be above "
                + inboundSecurityCounter + " (was: " + securityCounter + ")");
        }

        updateNonce(remoteNonce, securityCounter, securityControl);

        byte[] decrypted;
        if (buffer.remaining() > 0) {
            try {
                decrypted = ccm.decrypt(
                    Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit()),
                    0,
                    remoteNonce.array());
            } catch (Exception e) {
                throw new InterPANEncryptionException("See nested exception for detailed information about the error",
                    e);
            }
        } else {
            throw new InterPANEncryptionException("Content contains no authentication data!");
        }

        // Store the inbound counter.
        inboundSecurityCounter = securityCounter;

        // Change security counter at the end of the init phase
        if (initPhase) {
            if (msgWithInitFlagTransmitted) {
                outboundSecurityCounter = inboundSecurityCounter + outboundSecurityCounter;
                initPhase = false;
            }
        }
        // Return result
        return new InterPANDecryptionResult(securityCounter, ByteBuffer.wrap(decrypted));
    }

    private static ByteBuffer createNonce(byte[] mac) {
        ByteBuffer nonce = ByteBuffer.allocate(NONCE_BYTE_LENGTH);
        nonce.put(mac);
        return nonce;
    }

    private static void updateNonce(ByteBuffer nonce, long secCount, byte sc) {
        nonce.position(MAC_BYTE_LENGTH);
        nonce.put(sc);
        writeUnsignedInteger(secCount, nonce, SECURITY_COUNTER_BYTE_LENGTH);
    }

    private static final void writeUnsignedInteger(final long value, final ByteBuffer buffer, final int maxOctets) {
        long tmp = value;
        int bytes = maxOctets;
        if (buffer.remaining() < maxOctets) {
            bytes = buffer.remaining();
        }
        int shiftBits = 0;
        final int limit = bytes + buffer.position();
        for (int i = buffer.position(); i < limit; i++) {
            buffer.put((byte) (tmp >> shiftBits & 0xff));
            shiftBits += 8;
        }
    }

    /**
     * Reads bytes from the buffer starting at the position and returns the value as a long.
     * 
     * @param buffer
     *            buffer containing the data
     * @param octets
     *            maximum amount of octets to read.
     * @return The value of the unsigned bytes.
     */
    public static long readUnsignedInteger(final ByteBuffer buffer, final int octets) {
        int shiftBits = 0;
        long tmp = 0;
        int bytes = octets;
        if (buffer.remaining() < octets) {
            bytes = buffer.remaining();
        }
        final int limit = bytes + buffer.position();
        for (int i = buffer.position(); i < limit; i++) {
            byte b = buffer.get(i);
            // create unsigned value
            tmp = tmp + (((b >= 0) ? b : 256L + b) << shiftBits);
            shiftBits += 8;
        }
        buffer.position(limit);
        return tmp;
    }
}
