package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes [STX, length, payload, 2-byte CRC]; the CRC covers the length byte and payload. At most
 * one frame is taken per call.
 */
public class ZigBeeModemDecoder extends CumulativeProtocolDecoder {

	private static Logger log = LoggerFactory.getLogger(ZigBeeModemDecoder.class);

	@Override
	protected boolean doDecode(IoSession session, IoBuffer ioBuffer, ProtocolDecoderOutput out) throws Exception {
		boolean output = false;
		int startPos = ioBuffer.position();
		int limit = ioBuffer.limit();

		// This decoder can only handle arrays => if data is not in an array
		// it should first be converted into an array by calling buffer.array
		// alternatively rewritten to do something else.
		if (ioBuffer.hasArray()) {

			byte[] buffer = ioBuffer.array();

			log.trace("Received frame for deframing: " + Tools.toHexString(buffer));

			// Loop while there are at least two bytes to do the calculations on
			for (int i = startPos; (i + 1) < limit; i++) {
				// Check if we have the start byte
				if (buffer[i] == StxLenEtxConstants.STX) {
					// Get the lenght of the SmartAMMTelegram
					int length = Tools.uByteToInt(buffer[i + 1]);
					// Check that there is enough bytes in the buffer to build the frame
					int endPos = i + 2 + length;
					// endPos is the first CRC byte, so both CRC bytes must lie before limit: STX
					// at 0 with length 10 needs limit 14 or more. Otherwise the loop stops and
					// waits for more data.
					if ((endPos + 1) < limit) {
						// Get the control sum
						int crc = Tools.getIntFromBytes(buffer, endPos, 2, true);
						// Calculate the checksum for the received data
						int calculatedCRC = ChecksumUtility.computeCrc16(buffer, i + 1, length + 1);
						// Do the checksums match?
						if (calculatedCRC == crc) {
							// Construct the SmartAMMApp Telegram (from the bytes between the start byte and the
							// checksum)
							SmartAMMTelegram smartAmm = new SmartAMMTelegram();
							smartAmm.payload(buffer, i + 2, length);
							// Add to output
							out.write(smartAmm);
							// Move the buffer to the next start
							ioBuffer.position(i + length + 4);
							// Position now sits just past the CRC, at i + length + 4; returning
							// true lets the cumulative decoder call again for the rest.
							output = true;
							log.trace("Framing removed from telegram: " + Tools.toHexString(smartAmm.payload()));
							break;
						} else {
							log.warn("CRC did not match");
						}
					} else {
						log.warn("Length byte (" + length + ") is longer than  (" + (limit - 3) + ")");
						// Return without the buffer position being moved
						break;
					}
				} else {
					log.warn("First byte (" + buffer[i] + ") is not STX (" + StxLenEtxConstants.STX + ")");
				}
				// A non-STX byte, or an STX whose CRC fails, is consumed here so scanning resumes
				// at the next byte.
				ioBuffer.position(i + 1);
			}
		} else {
			log.error("No data to decode");
		}

		return output;
	}

}
