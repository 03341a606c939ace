/*
 * Adds UART data and ACK frame transmission to the telegram transmitter, plus simulating a gateway
 * announce from flag bytes and a power-cycle flag.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.amm.singlegateway.uartconnection.UartAckFrame;
import com.belrarix.amm.singlegateway.uartconnection.UartDataFrame;

public interface IUartTransmitter extends ITelegramTransmitter {
	public boolean transmitUartDataFrame(UartDataFrame dataFrame);
	public boolean transmitUartAckFrame(UartAckFrame ackFrame);
	public boolean simulateGatewayAnnounce(byte[] mgtfcFlags, boolean powerCycle);
}
