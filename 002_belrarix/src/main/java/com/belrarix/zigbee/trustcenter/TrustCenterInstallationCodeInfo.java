/*
 * Encodes the installation code part of an authorization request as a length-prefixed byte field,
 * or as a single zero byte when authorization is revoked. byteCount() gives the size that
 * insertAsBytes() will write, so callers size the buffer from it first. setFromBytes() reads the
 * same layout back.
 */
package com.belrarix.zigbee.trustcenter;

import com.belrarix.amm.common.IByteSerializable;

/**
 * An installation code for authorizing devices
 */
public class TrustCenterInstallationCodeInfo implements IByteSerializable {

    private static final long serialVersionUID = -4660048070691170328L;

    private boolean revokeAuthorization;

    private byte[] installationCode;

    /**
     * Leaves revoke false and the code null, which encodes as the two bytes 1, 0.
     */
    public TrustCenterInstallationCodeInfo() {

    }

    public TrustCenterInstallationCodeInfo(boolean revoke) {
        this(revoke, null);
    }

    /**
     * The array is stored as given, not copied.
     */
    public TrustCenterInstallationCodeInfo(boolean revoke, byte[] installationCode) {
        super();
        this.revokeAuthorization = revoke;
        this.installationCode = installationCode;
    }

    /**
     * @return the revokeAuthorization
     */
    public boolean isRevokeAuthorization() {
        return this.revokeAuthorization;
    }

    /**
     * @return the installationCode
     */
    public byte[] getInstallationCode() {
        return this.installationCode;
    }

    /**
     * Set's the revoke authorization for the device.
     *
     * @param revoke the revokeAuthorization to set
     */
    public void setRevokeAuthorization(boolean revoke) {
        this.revokeAuthorization = revoke;
    }

    @Override
    public int byteCount() {
        // Revoke always takes 1 byte and a missing or empty code takes 2. Otherwise the size is
        // the length byte plus the code, so a 16-byte code gives 17.
        return this.revokeAuthorization ? 1 : (this.installationCode == null || this.installationCode.length == 0 ? 2 : 1 + this.installationCode.length);
    }

    @Override
    public boolean insertAsBytes(byte[] dst, int offset) {
        if (this.revokeAuthorization) {
            // Revoke overrides any stored code, which is not written.
            dst[offset] = 0;
        } else {
            if (this.installationCode == null || this.installationCode.length == 0) {
                // A missing code is sent as a one-byte code of value 0, so a zero first byte only
                // ever means revoke when setFromBytes reads it.
                dst[offset++] = 1; //1 byte of install code
                dst[offset] = 0;
            } else {
                // The caller must provide at least byteCount() bytes in dst from offset.
                dst[offset++] = (byte) this.installationCode.length; //Length of the installation code
                System.arraycopy(this.installationCode, 0, dst, offset, this.installationCode.length);
            }
        }
        return true;
    }

    @Override
    public boolean setFromBytes(byte[] source, int offset) {
        this.revokeAuthorization = false;
        // A zero length byte means revoke, and the previously stored code is left unchanged in
        // that case.
        if (source[offset] == 0) {
            this.revokeAuthorization = true;
            return true;
        } else {
            // Reading back the two bytes 1, 0 gives a one-element code containing 0 rather than
            // null, with revoke false.
            byte length = source[offset++];
            this.installationCode = new byte[length];
            for (int i = 0; i < length; i++) {
                this.installationCode[i] = source[offset++];
            }
            return true;
        }
    }

}
