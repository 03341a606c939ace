/*
 * Splits an accumulated byte stream into M-Bus frames and passes a copy of each frame's bytes to
 * the registered listener, tagged as M-Bus and with the configured direction flag; frames are
 * dropped when no listener is set. doDecode scans the buffer byte by byte and returns false when
 * the last byte read did not complete a frame, so the MINA cumulative decoder keeps the remaining
 * bytes for the next call.
 */
package com.belrarix.amm.singlegateway.mbus;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.mbus.resources.MbusPhyField;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MbusDecoder extends CumulativeProtocolDecoder implements IUartFrameMonitor {
	private static Logger log = LoggerFactory.getLogger(MbusDecoder.class);
	
	static final int LENGTH_OFFSET = 1;

	private IUartFrameMonitorListener listener = null;
	
	/**
	 * Direction flag reported with every frame; it defaults to received.
	 */
	private boolean isFrameRx = true;
	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		boolean success = false;
		int inPos = in.position();
		int startPos = -1;
		int endPos = -1;
		MbusPhyField startField = MbusPhyField.Unknown; 

		if (in.hasArray()) {
			byte[] inBytes = in.array();
			log.trace("Received frame for deframing: " + Tools.toHexString(inBytes));

			log.trace("Buffer position: " + in.position());
			log.trace("Buffer limit: " + in.limit());

			success = true;
			// success is cleared for each byte and set again only when that byte completes a
			// frame, so after the loop it tells whether the last byte ended a frame; inPos follows
			// the position just past the last complete frame.
			while (in.hasRemaining()) {
				int bufPos = in.position();
				byte inByte = in.get();
				success = false;

				MbusPhyField field = MbusPhyField.valueOf(inByte);

				// Outside a frame, a single-byte field is a whole frame on its own.
				if ((startPos == -1) && (field.isSingleByte() == true)) {
					decodeFrame(Arrays.copyOfRange(inBytes, bufPos, bufPos + 1), out);
					inPos = in.position();
                    success = true;
					continue;
				}

				if ((startPos == -1) && (field.isStartByte() == true)) {
					startPos = bufPos;
					startField = field;
					endPos = startPos + startField.getHeaderLength() + startField.getTrailerLength(); 
				}
				
				// The byte right after a long-frame start holds the data length, read unsigned:
				// with the start at 10 and a length byte of 0x20, endPos grows by 32.
				if ((startField == MbusPhyField.STX_LONG) && ((startPos == (bufPos - LENGTH_OFFSET)))) {
					endPos += Tools.uByteToInt(inByte);
				}
				
				// Inside a long frame only the byte at endPos - 1 may close it, so end-marker
				// values inside the data do not end the frame early.
				if ((startField == MbusPhyField.STX_LONG) && ((endPos - 1) != bufPos)) {
					continue;
				}

				if ((startPos != -1) && (true == field.isEndByte())) {
					decodeFrame(Arrays.copyOfRange(inBytes, startPos, bufPos + 1), out);
					
                    inPos = in.position();
                    startPos = -1;
                    endPos = -1;
                    success = true;
				}
			}
			
			// Go back to just past the last complete frame so the unfinished bytes stay buffered
			// and are rescanned when more data arrives.
			if (success == false) {
				in.position(inPos);
			}
		}
		else {
			log.error("No data to decode");
		}

		return success;
	}

	private void decodeFrame(byte[] mbusData, ProtocolDecoderOutput out) {
		if (null != listener) {
			listener.newUartFrame(mbusData, TelegramType.MBus, isFrameRx);
		}

		if (null != out) {
			// TODO Not implemented yet
			log.trace("decoder output currently not supported!");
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
