/*
 * Frame type for outgoing ASDUs that binds AbstractASDUFrame to ASDUOutHeader, so the inherited
 * code writes the destination-address header ahead of the payload.
 */
package com.belrarix.zigbee.asdu;

import com.belrarix.amm.common.IByteSerializable;

import java.nio.ByteBuffer;

public class ASDUOutFrame extends AbstractASDUFrame<ASDUOutHeader>
{

    private static final long serialVersionUID = 4861444730734764041L;

    public ASDUOutFrame(ASDUOutHeader header, IByteSerializable payload)
    {
        super(header, payload);
    }

    public ASDUOutFrame(ASDUOutHeader header, ByteBuffer payload)
    {
        super(header, payload);
    }

    public ASDUOutFrame(ASDUOutHeader header)
    {
        super(header);
    }

    public ASDUOutFrame()
    {
        // Starts with an empty ASDUOutHeader, whose address mode must be set before insertAsBytes
        // runs.
        super(new ASDUOutHeader());
    }


}
