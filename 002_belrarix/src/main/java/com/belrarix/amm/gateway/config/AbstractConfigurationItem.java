/*
 * Serializes a gateway configuration item as one type byte followed by a body that the subclass
 * defines. byteCount adds that leading byte to the subclass's count. insertAsBytes writes the type
 * byte and then delegates. setFromBytes rejects a payload whose first byte maps to a different
 * type, then delegates with the offset moved past that byte.
 */
package com.belrarix.amm.gateway.config;

import com.belrarix.amm.common.IByteSerializable;

public abstract class AbstractConfigurationItem implements IByteSerializable {
    private static final long serialVersionUID = -9054112259936330212L;

    public abstract GatewayConfigType getType();
    protected abstract boolean _insertAsBytes(byte[] payload, int offset);
    protected abstract boolean _setFromBytes(byte[] payload, int offset);
    protected abstract int _byteCount();

    public int byteCount() {
        return 1 + _byteCount();
    }

    @Override
    public boolean insertAsBytes(byte[] payload, int offset) {
        payload[offset++] = this.getType().value();                 // Config item type
        return _insertAsBytes(payload, offset);
    }

    @Override
    public boolean setFromBytes(byte[] payload, int offset) {
        if (!getType().equals(GatewayConfigType.typeof(payload[offset++])))
            return false;

        return _setFromBytes(payload, offset);
    }
}
