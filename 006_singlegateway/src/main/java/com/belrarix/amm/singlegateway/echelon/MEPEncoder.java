/*
 * Turns outgoing MEPAppLayer telegrams into raw bytes for a MINA session. Each telegram is
 * converted to an MEPPhyLayer, marshalled to a hex string, decoded to bytes and written as one
 * buffer. After writing, the same bytes go to an optional frame-monitor listener, tagged MEP and
 * marked with the direction set through setupUartFrameMonitor. Other object types are logged and
 * dropped.
 */
package com.belrarix.amm.singlegateway.echelon;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPPhyLayer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MEPEncoder implements ProtocolEncoder, IUartFrameMonitor {

	private static Logger log = LoggerFactory.getLogger(MEPEncoder.class);
	
	private IUartFrameMonitorListener listener = null;
	/**
	 * Direction given to the listener; it stays true until setupUartFrameMonitor sets it.
	 */
	private boolean isFrameRx = true;
	
	public MEPEncoder() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.mina.filter.codec.ProtocolEncoder#encode(org.apache.mina.core.session.IoSession, java.lang.Object, org.apache.mina.filter.codec.ProtocolEncoderOutput)
	 */
	@Override
	public void encode(IoSession session, Object telegram, ProtocolEncoderOutput out) throws Exception {
		// Null or other object types are only logged, so nothing is written to the session for
		// them.
		if (telegram != null && telegram instanceof MEPAppLayer) {
			MEPPhyLayer phy;

			MEPAppLayer app = (MEPAppLayer) telegram;
			phy = app.generateMEPPhyLayer();
			if (phy==null) {
				log.error("Failed to generate MEPPhyLayer telegram from MEPAppLayer.");
				// Throwing aborts this write instead of sending an empty frame.
				throw new ProtocolPartException(ProtocolPartException.ErrorCode.GENERIC_ERROR, "Cannot generate MEPPhyLayer telegram from MEPAppLayer");
			}
			byte[] unmarshalledPhy = Tools.hexStringToByteArray(ProtocolPartSerializer.marshall(phy));			
			// Capacity is the MEP length value plus the 2-byte length prefix, so a length of 10
			// gives 12 bytes; the marshalled bytes must fit this size.
			IoBuffer buffer = IoBuffer.allocate(phy.getLength().intValue() + 2);
			buffer.put(unmarshalledPhy);
			// flip sets the limit to the bytes written and the position to 0, so exactly the frame
			// is sent.
			buffer.flip();
			out.write(buffer);
			// The listener sees the frame only after it was handed to out.write.
			monitorFrame(unmarshalledPhy);
		} else {
			log.error("Telegram is not instance of MEPAppLayer.");			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.mina.filter.codec.ProtocolEncoder#dispose(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void dispose(IoSession session) throws Exception {

	}

	private void monitorFrame(final byte[] frame) {
		// Without a listener, frames are simply not reported.
		if (listener != null)
			listener.newUartFrame(frame,TelegramType.MEP,isFrameRx);
	}

	// Frame monitoring methods
	/*
	 * (non-Javadoc)
	 * @see com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setUartFrameMonitorListener(com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor.IUartFrameMonitorListener)
	 */
	@Override
	public void setUartFrameMonitorListener(IUartFrameMonitorListener listener) {
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * @see com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setupUartFrameMonitor(boolean)
	 */
	@Override
	public void setupUartFrameMonitor(boolean isFrameRx) {
		// Only changes the direction flag that monitorFrame passes to the listener.
		this.isFrameRx = isFrameRx;
	}

}
