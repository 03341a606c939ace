/*
 * Turns outgoing telegram objects into MINA buffers for the UART link. encode accepts only
 * AbstractTelegramEncapsulation instances, copies their NotDecrypted bytes into a newly allocated
 * buffer and passes it to the encoder output, then reports the frame to the monitor listener if
 * one is set. The listener and the direction flag come from the IUartFrameMonitor setters and are
 * read on each encode. Any other object, null included, is logged as an error and produces no
 * output.
 */
package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;
import com.belrarix.protocol.amm.resources.TelegramType;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMMTelegramEncoder implements ProtocolEncoder, IUartFrameMonitor {
	private static Logger log = LoggerFactory.getLogger(AMMTelegramEncoder.class);
	/**
	 * Null until setUartFrameMonitorListener is called; while it is null, monitorFrame does
	 * nothing.
	 */
	private IUartFrameMonitorListener listener = null;
	/**
	 * Passed unchanged to the listener as the direction flag; it stays true until
	 * setupUartFrameMonitor changes it.
	 */
	private boolean isFrameRx=true;

	/**
	 * Nothing to release, because the encoder keeps no per-session state.
	 */
	@Override
	public void dispose(IoSession session) throws Exception {
		
	}
	@Override
	public void encode(IoSession ses, Object obj, ProtocolEncoderOutput out) throws Exception {
		
		// Serializes the telegram into a buffer for transmission.
		log.trace("encode called with {}" , obj);
		
		// A null obj also fails this test, and the log message then shows "none" instead of a
		// class name.
		if( !(obj instanceof AbstractTelegramEncapsulation ))
		{
			log.error("Wrong type of object submitted to the AMMTelegramEncoder! Type: " + (obj==null ? "none" : obj.getClass().getName()));
		}
		else
		{
			
			AbstractTelegramEncapsulation<?> telegram = AbstractTelegramEncapsulation.class.cast(obj);
	
			byte[] txTelegram = telegram.getBytes(AbstractTelegramEncapsulation.EncryptionSerializationReq.NotDecrypted);
			
			log.trace("encode transmitting {}" , Tools.toHexString(txTelegram));
			
			// The buffer size comes from getLength rather than txTelegram.length, so getLength
			// must be at least the serialized byte count for the put below to fit.
			IoBuffer buffer = IoBuffer.allocate(telegram.getLength());
			
			buffer.put(txTelegram);
			
			// flip sets the limit to the bytes written and the position to zero, so the output
			// reads the telegram from its first byte.
			buffer.flip();
			
			out.write(buffer);
			
			// Called after out.write, so the frame is already queued when the listener sees it.
			monitorFrame(telegram);
		}
	}
	
	private void monitorFrame(AbstractTelegramEncapsulation<?> telegram) {
		if ((null != listener) && (null != telegram)) {
			listener.newUartFrame(telegram.getBytes(), TelegramType.SmartAMM_v3_v4, isFrameRx);
		}
	}
	
	@Override
	public void setUartFrameMonitorListener(IUartFrameMonitorListener listener) {
		this.listener = listener;		
	}

	@Override
	public void setupUartFrameMonitor(boolean isFrameRx) {
		this.isFrameRx = isFrameRx;		
	}	
}
