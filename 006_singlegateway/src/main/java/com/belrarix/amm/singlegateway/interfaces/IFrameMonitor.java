/*
 * Declares a monitor set up with a serial port name and a flag for showing received data, which
 * reports new frame transports to a listener.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.amm.transport.IGenericTelegramTransport;

public interface IFrameMonitor {
	public interface IFrameMonitorListener {
		public void newFrame(IGenericTelegramTransport transport);
	}
	public void setupFrameMonitor(String serialPort, boolean showRxData);
	public void setFrameMonitorListener(IFrameMonitorListener listener);
}
