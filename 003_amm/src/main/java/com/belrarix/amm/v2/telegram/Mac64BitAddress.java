package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Tools;

import java.util.StringTokenizer;

/**
 * <p>
 * MAC 64-bit address-type V2 telegram
 * </p>
 * 
 * @TODO When implementing setters/getters don't forget to update hashCode.
 */
public class Mac64BitAddress extends AbstractAMRAddress {

    /**
     * Length of an address
     */
    public static int LENGTH = 8;

    /**
     * Eight bytes fit inside the ten reserved by AbstractAMRAddress.LENGTH. Inside this class,
     * LENGTH means 8.
     */
    private byte[] address = new byte[LENGTH];

    public Mac64BitAddress() {
        this.mkHashCode();
    }

    /**
     * @param b_
     */
    public Mac64BitAddress(byte[] b_) {
        this(b_, 0, true);
    }

    /**
     * @param b_
     * @param pos_
     */
    public Mac64BitAddress(byte[] b_, int pos_) {
        this(b_, pos_, true);
    }

    /**
     * @param b_
     * @param pos_
     * @param forward_
     */
    public Mac64BitAddress(byte[] b_, int pos_, boolean forward_) {
        // The reverse path reads b_[pos_..pos_ + 7] in reverse. Bytes 01..08 become 08 07 06 05
        // 04 03 02 01.
        if (forward_) {
            System.arraycopy(b_, pos_, address, 0, LENGTH);
        }
        else {
            for (int i = 0; i < LENGTH; i++) {
                address[i] = b_[pos_ + (LENGTH - i) - 1];
            }
        }
        this.mkHashCode();
    }

    /**
     * @param address_
     */
    public Mac64BitAddress(String address_) {
        try {
            // More than 16 characters is read as delimited text such as 00:11:22:33:44:55:66:77
            // (23 characters). Otherwise the string is plain hex. A null string throws
            // NullPointerException.
            if (address_.length() > LENGTH * 2) {
                StringTokenizer st = new StringTokenizer(address_, ".:");
                int i = 0;
                while (st.hasMoreTokens() && i < LENGTH) {
                    String t = st.nextToken();
                    address[i++] = Tools.fromHexString(t);
                }
            }
            else {
                address = Tools.hexStringToByteArray(address_);
            }
        }
        catch (NumberFormatException e) {
            address = new byte[LENGTH];
        }
        this.mkHashCode();
    }

    /**
     * Example for bytes 01..08: 2, 12, 60, 320, 1950, 13692, 109592, 986400. A 0xFF byte
     * multiplies by zero.
     */
    private void mkHashCode() {
        hashCode = 0;
        if (address != null) {
            for (byte b : address) {
                hashCode += b;
                hashCode *= (b + 1);
            }
        }
    }

    private int hashCode;

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#_hashCode()
     */
    @Override
    protected int _hashCode() {
        if (hashCode == 0) {
            mkHashCode();
        }
        return hashCode;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#_populateFromBytes(byte[],
     *      int)
     */
    @Override
    protected boolean _populateFromBytes(byte[] buffer_, int pos_) {
        // This repeats the bound with 8 rather than 10, so direct calls are guarded too.
        boolean res = buffer_ != null && pos_ <= buffer_.length - LENGTH;
        if (res) {
            // Ok, there's room
            System.arraycopy(buffer_, pos_, address, 0, LENGTH);
            boolean gotZero = false;
            boolean gotSome = false;
            // The first five bytes (j <= 4) are searched for a nonzero byte, then a later
            // nonzero byte is sought. Bytes 0x80-0xFF count as nonzero. If none of the
            // first five is nonzero, the loop stops at j = 5. The bytes are copied before this
            // check, so a rejected address still replaces the stored one.
            for (int j = 0; j < address.length; j++) {
                if ((j <= LENGTH / 2) && !gotZero) {
                    gotZero = (address[j] != 0);
                }
                else if (gotZero) {
                    if (!gotSome) {
                        gotSome = (address[j] != 0);
                    }
                }
                else {
                    break;
                }
            }
            // Valid only if a nonzero byte is found in the first half and
            // another one after it
            res = gotSome & gotZero;
            this.mkHashCode();
        }

        return res;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#getType()
     */
    @Override
    public AMRAddressType getType() {
        return AMRAddressType.MAC_64_BIT_ADDRESS;
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#_insertBytes(byte[],
     *      int)
     */
    @Override
    protected byte[] _insertBytes(byte[] buffer_, int pos_) {
        System.arraycopy(address, 0, buffer_, pos_, address.length);
        return buffer_;
    }

    @Override
    public boolean equals(Object o_) {
        // Only another Mac64BitAddress can be equal, and the byte arrays are compared directly.
        return o_ instanceof Mac64BitAddress && this.equals((Mac64BitAddress) o_);
    }

    /**
     * @param o_
     * @return true if equal
     */
    public boolean equals(Mac64BitAddress o_) {
        // A null argument throws NullPointerException.
        return Tools.equalArrays(o_.address, this.address);
    }

    /**
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#toString()
     */
    @Override
    public String toString() {
        return Tools.toHexString(address, ":");
    }

    /**
     * @return the address as a human readable String. Delimited with something
     *         that no parser would mind
     */
    @Override
    public String toHexStr() {
        return Tools.toHexString(address, "");
    }

    /**
     * @param strVal_
     * @see com.belrarix.amm.v2.telegram.AbstractAMRAddress#setFromString(String)
     */
    @Override
    public boolean setFromString(String strVal_) {
        boolean res = false;
        // Exactly 8 parsed bytes are needed. They replace the address without the check that
        // _populateFromBytes applies.
        byte[] bytes = Tools.hexStringToByteArray(strVal_, true);
        if (bytes.length == LENGTH) {
            address = bytes;
            this.mkHashCode();
            res = true;
        }
        return res;
    }
}
