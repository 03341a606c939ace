/*
 * Callback contract for watching UART frames: listeners get raw bytes with a telegram type, or
 * decoded parts with a receive timestamp, each flagged as received or sent.
 */
package com.belrarix.amm.singlegateway.uartconnection;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.resources.TelegramType;

public interface IUartFrameMonitor {
    public interface IUartFrameMonitorListener {
        void newUartFrame(byte frame[], TelegramType type, boolean isRx);
        void newUartFrame(IProtocolPart frame, long rxTimestamp, boolean isRx);
    }
    public void setUartFrameMonitorListener(IUartFrameMonitorListener listener);
    public void setupUartFrameMonitor(boolean isFrameRx);
}
