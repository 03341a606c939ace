/*
 * Holds a fixed 48-byte identity certificate read from a byte array. It consists of a 22-byte
 * public reconstruction key, subject and issuer addresses of 8 bytes each, and 10 bytes of profile
 * attribute data. Parsing goes through unmarshall or setFromBytes, and the getters return the
 * parsed parts.
 */
package com.belrarix.zigbee.trustcenter;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.EUI64Address;

/**
 * Representation of a trust center identity certificate
 */
public class TrustCenterIdentifyCert implements IByteSerializable {

    private static final long serialVersionUID = 702551792609801L;

    private byte[] publicReconstrKey; //22 * byte
    private EUI64Address subject;
    private EUI64Address issuer;
    private byte[] profileAttributeData; //10 * byte

    /**
     * @return the publicReconstrKey
     */
    public byte[] getPublicReconstrKey() {
        return this.publicReconstrKey;
    }

    /**
     * @return the subject
     */
    public EUI64Address getSubject() {
        return this.subject;
    }

    /**
     * @return the issuer
     */
    public EUI64Address getIssuer() {
        return this.issuer;
    }

    /**
     * @return the profileAttributeData
     */
    public byte[] getProfileAttributeData() {
        return this.profileAttributeData;
    }

    /**
     * Returns the parsed certificate, or null if setFromBytes reports failure.
     */
    public static TrustCenterIdentifyCert unmarshall(byte[] data, int start) {
        TrustCenterIdentifyCert result = new TrustCenterIdentifyCert();
        return result.setFromBytes(data, start) ? result : null;
    }

    @Override
    public int byteCount() {
        // The size is fixed: 22 + 8 + 8 + 10 = 48 bytes.
        return 48;
    }

    @Override
    public boolean insertAsBytes(byte[] dst, int offset) {
        return false;
    }

    @Override
    public boolean setFromBytes(byte[] source, int offset) {
        // The source must hold 48 bytes from offset. With offset 0, the key occupies bytes 0 to
        // 21.
        this.publicReconstrKey = new byte[22];
        for (int i = 0; i < 22; i++) {
            this.publicReconstrKey[i] = source[offset++];
        }
        // Relative to the starting offset, the subject sits at bytes 22 to 29 and the issuer at 30
        // to 37. The offset is advanced here because it is passed to the address parser by value
        // and cannot be moved by it.
        this.subject = EUI64Address.unmarshall(source, offset, false);
        offset += 8;
        this.issuer = EUI64Address.unmarshall(source, offset, false);
        offset += 8;
        // The profile data fills the last 10 bytes, 38 to 47.
        this.profileAttributeData = new byte[10];
        for (int i = 0; i < 10; i++) {
            this.profileAttributeData[i] = source[offset++];
        }
        return true;
    }
}
