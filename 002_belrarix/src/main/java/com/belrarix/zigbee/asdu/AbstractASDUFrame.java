/*
 * Pairs an ASDU header with a payload buffer and keeps the header's data length in step with the
 * payload. Parsing lets the header decode itself and then wraps the announced number of bytes
 * after it as the payload. Writing refreshes the data length, lets the header write itself and
 * then copies the payload after it. getPayload(Class) reparses the stored bytes into a typed
 * payload object.
 */
package com.belrarix.zigbee.asdu;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.IByteSerializable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractASDUFrame<T extends AbstractASDUHeader> implements IByteSerializable
{
    private static final long serialVersionUID = 1423457474302182308L;
    private static Logger log = LoggerFactory.getLogger(AbstractASDUFrame.class);

    private T header;
    private ByteBuffer payload;

    public AbstractASDUFrame()
    {
    }

    public AbstractASDUFrame(T header)
    {
        this.header = header;
    }

    public AbstractASDUFrame(T header, ByteBuffer payload)
    {
        this.header = header;
        this.payload = payload;
    }

    public AbstractASDUFrame(T header, IByteSerializable payload)
    {
        this.header = header;
        setPayload(payload);
    }

    public T getHeader()
    {
        return header;
    }

    public void setHeader(T header)
    {
        this.header = header;
    }

    public ByteBuffer getPayload()
    {
        return payload;
    }

    public void setPayload(ByteBuffer payload)
    {
        this.payload = payload;
        // The data length follows the payload only when a header exists; otherwise insertAsBytes
        // refreshes it later.
        if (this.payload != null && this.header != null) {
            header.setDataLength(this.payload.remaining());
	}
    }

    public boolean setPayload(IByteSerializable payload)
    {
        if (payload == null)
            return false;
        byte[] bytes = ByteSerializer.marshall(payload);
        if (bytes == null)
            return false;
        setPayload(ByteBuffer.wrap(bytes));
        return true;
    }

    /**
     * Creates the target type reflectively, so the type needs a no-argument constructor. Any
     * failure, including a false setFromBytes, gives null. It reads the array starting at the
     * buffer's position, which is the absolute index for buffers made by ByteBuffer.wrap.
     */
    public <V extends IByteSerializable> V getPayload(Class<? super V> pdu)
    {
        if (payload == null)
        {
            return null;
        }
        try
        {
            @SuppressWarnings("unchecked")
            V asdu = (V) pdu.newInstance();
            if (asdu.setFromBytes(payload.array(), payload.position()))
                return asdu;
            return null;
        }
        catch (Exception e)
        {
            log.error("{} in getPayload: {}", e.getClass().getSimpleName(), e.getMessage());
            log.debug("{}", e);
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public int byteCount()
    {
        int byteCount = header == null ? 0 : header.byteCount();
        // A header that reports zero bytes makes the whole frame count as zero, payload included.
        return byteCount == 0 ? 0 : byteCount + (payload == null ? 0 : payload.remaining());
    }

    @Override
    public boolean setFromBytes(byte[] bytes, int offset)
    {
        boolean result = false;
        // Example: a 22-byte header at offset 0 that announces 5 data bytes needs an array of at
        // least 27 bytes. A data length of zero is rejected. The header must be non-null.
        if (header.setFromBytes(bytes, offset) && (header.getDataLength() > 0)
                && (header.getDataLength() <= bytes.length - offset - header.byteCount()))
        {
            result = true;
            int byteCount = header.byteCount();
            payload = ByteBuffer.wrap(bytes, offset += byteCount, header.getDataLength());
        }
        return result;
    }

    @Override
    public synchronized boolean insertAsBytes(byte[] bytes, int offset)
    {
        if (header == null)
            return false;
        // The length is refreshed before the header is written, so the length byte matches the
        // payload that is copied.
        header.setDataLength(payload != null ? payload.remaining() : 0);
        if (!header.insertAsBytes(bytes, offset))
            return false;
        if (payload != null)
        {
            // Restoring the position lets the same frame be written again.
            int pos = payload.position();
            payload.get(bytes, offset + header.byteCount(), header.getDataLength());
            payload.position(pos);
        }
        return true;
    }

}
