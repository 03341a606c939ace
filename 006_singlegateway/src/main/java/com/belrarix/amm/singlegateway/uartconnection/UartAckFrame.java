/*
 * Holds one acknowledgement sequence number for a UART frame and renders it as text.
 */
package com.belrarix.amm.singlegateway.uartconnection;

public class UartAckFrame
{
    //-----------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------

    private int ackSeqNo;
    
    //-----------------------------------------------------------------------
    // Access methods
    //-----------------------------------------------------------------------

    public UartAckFrame() {
        
    }
    
    /**
     * Delegates to the setter so both ways of setting the value store it the same way.
     */
    public UartAckFrame(int ackSeqNo) {
        setAckSeqNo(ackSeqNo);
    }
    
    public void setAckSeqNo(int ackSeqNo) {
        this.ackSeqNo = ackSeqNo;
    }

    /**
     * Stays 0 when the no-argument constructor is used and no value is set.
     */
    public int getAckSeqNo() {
        return ackSeqNo;
    }

    //-----------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------

    @Override
    public String toString()
    {
        // For example, a sequence number of 7 gives "ackSeqNo: 7".
        return "ackSeqNo: " + ackSeqNo;
    }

}
