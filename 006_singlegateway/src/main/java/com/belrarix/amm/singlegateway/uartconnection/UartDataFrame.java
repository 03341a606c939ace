package com.belrarix.amm.singlegateway.uartconnection;

import com.belrarix.amm.common.Tools;

/**
 * Holds the bytes of a raw data frame for the UART, written by the encoder of the framing mode
 * as they are.
 */
public class UartDataFrame
{
    //-----------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------

    private byte[] data;

    //-----------------------------------------------------------------------
    // Access methods
    //-----------------------------------------------------------------------

    public UartDataFrame(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    //-----------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------

    @Override
    public String toString()
    {
        return "data: " + Tools.toHexString(data);
    }

}
