package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds [STX, length, payload, 2-byte CRC], the layout ZigBeeModemDecoder reads, from the
 * telegram's payload().
 */
public class ZigBeeModemEncoder implements ProtocolEncoder {

	static final int FRAMING_SIZE = 4; // start char, length, and two bytes for the checksum
	private static Logger log = LoggerFactory.getLogger(ZigBeeModemEncoder.class);

	@Override
	public void dispose(IoSession session) throws Exception {
	}

	@Override
	public void encode(IoSession session, Object msg, ProtocolEncoderOutput out) throws Exception {
		log.trace("encode called with {}", msg);
		if (msg instanceof SmartAMMTelegram) {
			byte[] data = ((SmartAMMTelegram) msg).payload();

			// Prepare the buffer to transmit
			IoBuffer buffer = IoBuffer.allocate(data.length + FRAMING_SIZE);
			// add STX
			buffer.put(StxLenEtxConstants.STX);
			// Add length
			buffer.put(Tools.intToBytes(data.length, 1, true));
			// Add the SmartAMMApp payload
			buffer.put(data);
			// Calculate the CRC and add it to the end of the buffer
			int crc = ChecksumUtility.computeCrc16(buffer.array(), 1, data.length + 1);
			// CRC16 over the length byte and payload, skipping STX, the same range the decoder
			// checks; 10 payload bytes give a 14-byte frame.
			buffer.put(Tools.intToBytes(crc, 2, true));
			// Write to output
			buffer.flip();
			out.write(buffer);
			log.trace("encode transmitting {}", Tools.toHexString(buffer.array()));
		} else {
			// Null and other types are logged and not written.
			log.error("Wrong type of object submitted to the ZigBeeModemEncoder! Type: " + (msg == null ? "none" : msg.getClass().getName()));
		}
	}

}
