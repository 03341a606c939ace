package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Tools;

import java.util.StringTokenizer;

/**
 * <p>
 * MAC 48-bit address-type V2 telegram
 * </p>
 * 
 * @TODO When implementing setters/getters don't forget to update hashCode!
 */
public class Mac48BitAddress extends AbstractAMRAddress {

    /**
     * Six bytes fit inside the ten reserved by AbstractAMRAddress.LENGTH. Inside this class,
     * LENGTH means 6.
     */
    public static int LENGTH = 6;

    private byte[] address = new byte[LENGTH];

    public Mac48BitAddress() {
        this.mkHashCode();
    }

    /**
     * @param b_
     */
    public Mac48BitAddress(byte[] b_) {
        this(b_, 0, true);
    }

    /**
     * @param b_
     * @param pos_
     */
    public Mac48BitAddress(byte[] b_, int pos_) {
        this(b_, pos_, true);
    }

    /**
     * @param b_
     * @param pos_
     * @param forward_
     */
    public Mac48BitAddress(byte[] b_, int pos_, boolean forward_) {
        // The reverse path reads b_[pos_..pos_+5]. Bytes 01..06 become 06 05 04 03
        // 02 01.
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
    public Mac48BitAddress(String address_) {
        try {
            // More than 12 characters is read as delimited text such as 00:11:22:33:44:55 (17
            // characters). Otherwise the string is plain hex. A null string throws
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
     * Example for bytes 01..06: 2, 12, 60, 320, 1950, 13692. A 0xFF byte multiplies by zero.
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
        // This repeats the bound with 6 rather than 10, so direct calls are guarded too.
        boolean res = buffer_ != null && pos_ <= buffer_.length - LENGTH;
        if (res) {
            // Ok, there's room
            System.arraycopy(buffer_, pos_, address, 0, LENGTH);
            boolean gotZero = false;
            boolean gotSome = false;
            // The first four bytes (j <= 3) are searched for a nonzero byte, then a later
            // nonzero byte is sought. Bytes 0x80-0xFF count as nonzero. 00 00 01 00 00
            // 05 passes, while 00 00 00 00 01 01 stops at j = 4. The bytes are copied before this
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
        return AMRAddressType.MAC_48_BIT_ADDRESS;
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
        // Only another Mac48BitAddress can be equal, and the byte arrays are compared directly.
        return o_ instanceof Mac48BitAddress && this.equals((Mac48BitAddress) o_);
    }

    /**
     * @param o_
     * @return true if equal
     */
    public boolean equals(Mac48BitAddress o_) {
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
        // Only the first 6 parsed bytes are taken. The result depends on length alone, not on the
        // validity check.
        byte[] bytes = Tools.hexStringToByteArray(strVal_, true);
        if (bytes.length >= LENGTH) {
            _populateFromBytes(bytes, 0);
            res = true;
        }
        return res;
    }
}
