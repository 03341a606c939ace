package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Tools;

/**
 * <p>
 * Abstract superclass for AMR-Telegram addresses.
 * </p>
 * 
 */
public abstract class AbstractAMRAddress {

    /**
     * Length in bytes of all AMRAddress-types
     */
    public static final int LENGTH = 10;

    /**
     * Insert address into a byte-buffer
     * 
     * @param buffer_
     * @param pos_
     * @return copy into <code>buffer_</code>
     */
    public byte[] insertBytes(byte[] buffer_, int pos_) {
        // Every address type reserves LENGTH (10) bytes, so the whole slot must fit even when a
        // subtype writes fewer. For example, a 48-bit MAC writes 6 bytes at pos_, but pos_ + 10
        // must still be within the buffer. A null or short buffer is returned unchanged.
        if (buffer_ == null || buffer_.length < pos_ + LENGTH) {
            return buffer_;
        }
        return _insertBytes(buffer_, pos_);
    }

    /**
     * Populate address from a byte-buffer
     * 
     * @param buffer_
     * @param pos_
     * @return true if successfully populated, otherwise false
     */
    public boolean populateFromBytes(byte[] buffer_, int pos_) {
        // This is the same 10-byte bound as insertBytes, so the subtype never sees a buffer too
        // short for the slot.
        if (buffer_ == null || buffer_.length < pos_ + LENGTH) {
            return false;
        }

        return _populateFromBytes(buffer_, pos_);
    }

    /**
     * Internal method for populating address from a byte-buffer
     * 
     * @param buffer_
     * @param pos_
     * @return true if successfully populated, otherwise false
     */
    protected abstract boolean _populateFromBytes(byte[] buffer_, int pos_);

    /**
     * Internal method for inserting address as a byte-buffer
     * 
     * @param buffer_
     * @param pos_
     * @return the populated buffer
     */
    protected abstract byte[] _insertBytes(byte[] buffer_, int pos_);

    /**
     * For subtypes that supports setting address from a String representation
     * 
     * @param strVal_
     */
    public abstract boolean setFromString(String strVal_);

    /**
     * @return The address-type
     */
    public abstract AMRAddressType getType();

    /**
     * @return byte-buffer with this Address
     */
    public byte[] getAsBytes() {
        // Bytes past the subtype's own length stay zero. A 48-bit MAC fills 0-5 and leaves 6-9 as
        // zero.
        return insertBytes(new byte[LENGTH], 0);
    }

    /**
     * @return This Address represented as Hex-String
     */
    public abstract String toHexStr();

    @Override
    public boolean equals(Object o_) {
        return (o_ != null && o_ instanceof AbstractAMRAddress) && equals((AbstractAMRAddress) o_);
    }

    /**
     * @param o_
     * @return true if this Address corresponds with o_, otherwise false
     */
    public boolean equals(AbstractAMRAddress o_) {
        // Only the 10-byte encodings are compared. The address type is not part of the bytes.
        return (o_ != null && Tools.equalArrays(this.getAsBytes(), o_.getAsBytes()));
    }

    @Override
    public int hashCode() {
        return _hashCode();
    }

    /**
     * Internal method for getting a Java hashcode
     * 
     * @return a hashcode
     */
    protected abstract int _hashCode();

    /**
     * Factory for Address-types
     * 
     * @param type
     * @return a new Address-object of the type <code>type</code>
     */
    public static AbstractAMRAddress getNewOfSameType(AbstractAMRAddress type) {
        if (type == null) {
            return null;
        }
        return AbstractAMRAddress.getNewFromType(type.getType());
    }

    /**
     * Factory for Address-types
     * 
     * @param type
     * @return a new Address-object of the type <code>type</code>
     */
    public static AbstractAMRAddress getNewFromType(AMRAddressType type) {
        AbstractAMRAddress res = null;
        // A null type throws NullPointerException from the switch. A type with no case returns
        // null.
        switch (type) {
        case MAC_48_BIT_ADDRESS:
            res = new Mac48BitAddress();
            break;
        case MAC_64_BIT_ADDRESS:
            res = new Mac64BitAddress();
            break;
        case IP_V_4_SOCKET_ADDRESS:
            res = new IPv4AMRAddress();
            break;
        }
        return res;
    }

    /**
     * Factory for Address-types
     * 
     * @param typeByte
     * @return a new Address-object of the type <code>type</code>
     */
    public static AbstractAMRAddress getFromByte(byte typeByte) {
        return AbstractAMRAddress.getNewFromType(AMRAddressType.getAddressType(typeByte));
    }
}
