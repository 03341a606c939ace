/*
 * Frame type for incoming ASDUs that binds AbstractASDUFrame to ASDUInHeader; all parsing and
 * payload handling is inherited.
 */
package com.belrarix.zigbee.asdu;

import com.belrarix.amm.common.IByteSerializable;

import java.nio.ByteBuffer;

public class ASDUInFrame extends AbstractASDUFrame<ASDUInHeader>
{

    private static final long serialVersionUID = 2696693186288890485L;

    public ASDUInFrame(ASDUInHeader header, IByteSerializable payload)
    {
        super(header, payload);
    }

    public ASDUInFrame(ASDUInHeader header, ByteBuffer payload)
    {
        super(header, payload);
    }

    public ASDUInFrame(ASDUInHeader header)
    {
        super(header);
    }

    public ASDUInFrame()
    {
        // Starts with an empty ASDUInHeader so that setFromBytes has a header to fill.
        this(new ASDUInHeader());
    }


}
