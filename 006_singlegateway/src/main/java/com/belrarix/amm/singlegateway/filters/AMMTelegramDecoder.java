package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;
import com.belrarix.amm.transport.TelegramDecoderBuffer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.TelegramType;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This is the telegram deframing filter.
 */
public class AMMTelegramDecoder extends CumulativeProtocolDecoder implements IUartFrameMonitor {
	/**
	 * Shared by every instance; only used for trace output of each decoded telegram.
	 */
	private static Logger log = LoggerFactory.getLogger(AMMTelegramDecoder.class);
	/**
	 * Holds parse state between findNextTelegram calls, so one decoder instance belongs to one
	 * session's byte stream.
	 */
	private com.belrarix.amm.transport.TelegramDecoderBuffer telegramDecoder;

	private IUartFrameMonitorListener listener = null;
	/**
	 * Direction flag passed to the monitor listener; true until setupUartFrameMonitor changes it.
	 */
	private boolean isFrameRx=true;

	public AMMTelegramDecoder() {
		super();
		
		telegramDecoder = new com.belrarix.amm.transport.TelegramDecoderBuffer();

	}
	/**
	 * Synchronized because telegramDecoder is re-initialised and walked on every call. Returning
	 * true tells MINA to call again while data remains; false keeps the unconsumed bytes and waits
	 * for more.
	 */
	@Override
	protected synchronized boolean doDecode(IoSession session, IoBuffer buffer, ProtocolDecoderOutput output) throws Exception {
		buffer.hasArray();

		byte buf[]=buffer.array() ;
		
		// offset and size are the buffer's position and limit, so both are absolute indices into
		// the backing array, not a length.
		int offset = buffer.position();
		int size = buffer.limit();

		boolean initResult= telegramDecoder.init(buf, offset, size);

		boolean functionResult = initResult;

		if (initResult==true)
		{
			TelegramDecoderBuffer.DecodeResult result = telegramDecoder.findNextTelegram();

			// Emits every complete telegram in this chunk before returning.
			while (result.result() == com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult.Ok)
			{
				log.trace(result.telegram().toString());
				// The listener sees the frame before it is handed downstream.
				monitorFrame(result.telegram());
				// Pass the object to the next filter unit.
				output.write(new SmartAMMTelegramProtocol(result.telegram()));
				result = telegramDecoder.findNextTelegram();
			}
			// Bytes of an unfinished telegram stay behind the new position, where the cumulative
			// buffer keeps them and prepends the next received data.
			if  (result.result() == com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult.EndOfBuffer)
			{
				// The whole buffer has been consumed.
				buffer.position(buffer.limit());
			}else if (telegramDecoder.position() > offset ){

				// The incoming buffer has more data than what is a complete telegram. There are remaining data. Let the decoder decide about what to do with the remaining data
				buffer.position(telegramDecoder.position());
			}
			
			// Report to the Mina framework (the calling thread) the function result in buffer handling.
			functionResult = (result.result() != com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult.BufferLengthError) && (result.result() != com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult.TelegramFragmentedError);
		}

		

		return functionResult;
	}
	
	/**
	 * Does nothing without a listener. Every frame is reported as SmartAMM_v3_v4 with the current
	 * direction flag.
	 */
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
