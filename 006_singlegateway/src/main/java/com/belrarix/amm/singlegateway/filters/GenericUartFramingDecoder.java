package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.TelegramType;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cumulative decoder for [version 0x00, TgNo, LL, LH, LRC, payload, CRC low, CRC high]. A
 * candidate must pass the inner SmartAMM length check and the CRC; bytes skipped before an
 * accepted frame go to the listener only and are dropped.
 */
public class GenericUartFramingDecoder extends CumulativeProtocolDecoder implements IUartFrameMonitor {

   final static int HEADER_SIZE = 5;    // [Version, TgNo, LL, LH, LRC]
   final static int FOOTER_SIZE = 2;    // [CRC1, CRC2]
   final static int LENGTH_OFFSET = 2;  // Length low byte at offset 2.
   /**
    * Offset 9 from the frame start holds the SmartAMM length low byte, offset 10 its high byte.
    */
   final static int SMARTAMM_LENGTH_OFFSET = 7 + LENGTH_OFFSET;  // SmartAMM payload length field
   private static Logger log = LoggerFactory.getLogger(GenericUartFramingDecoder.class);
   private IUartFrameMonitor.IUartFrameMonitorListener listener = null;
   private boolean isFrameRx = true;

   public GenericUartFramingDecoder() {

   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setUartFrameMonitorListener
    * (com.belrarix
    * .amm.singlegateway.uartconnection.IUartFrameMonitor.IUartFrameMonitorListener)
    */
   @Override
   public void setUartFrameMonitorListener(IUartFrameMonitorListener listener) {
      this.listener = listener;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setupUartFrameMonitor
    * (boolean)
    */
   @Override
   public void setupUartFrameMonitor(boolean isForRx) {
      isFrameRx = isForRx;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * org.apache.mina.filter.codec.CumulativeProtocolDecoder#doDecode(org.apache.mina.core
    * .session.IoSession, org.apache.mina.core.buffer.IoBuffer,
    * org.apache.mina.filter.codec.ProtocolDecoderOutput)
    */
   @Override
   protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {

      // Unconsumed data starts here; the buffer rewinds to it when no frame completes, so the
      // cumulative decoder keeps those bytes for the next read.
      int startPos = in.position();
      // The processing of this protocol is done by cycling over all read bytes, to find
      // potential start of frame and end of frame markers. end-of-frame might be "wrong".
      int frameStart  = -1;
      int frameEnd    = -1;
      int frameLength = -1;

      int smartAmmPayloadLength = 0;
      int crc = 0;

      // This decoder can only handle arrays => if data is not in an array
      // it should first be converted into an array by calling buffer.array
      // alternatively rewritten to do something else.
      if (in.hasArray()) {

         final byte[] array = in.array();

         if (log.isTraceEnabled()) {
            log.trace("Received frame for deframing: " + Tools.toHexString(Arrays.copyOfRange(array, startPos, in.limit() )));
            log.trace("Buffer position: " + in.position());
            log.trace("Buffer limit: " + in.limit());
         }

         // Scan the remaining bytes for frames.
         boolean decodedOneFrame = true;
         while (in.hasRemaining()) {
            // pos is before this byte.

            int pos = in.position();
            byte bi = in.get();
            decodedOneFrame = false;

            if (-1 == frameStart) {
               // Any 0x00 byte, the protocol version GenericUartFramingEncoder writes, opens a
               // candidate frame.
               if (0x0 == Tools.uByteToInt(bi)) {
                  frameStart = pos;

                  // Prepare variables
                  frameLength = -1;
                  frameEnd = -1;
               }
            }

            if (-1 != frameStart) {
               if (frameStart == pos - GenericUartFramingDecoder.LENGTH_OFFSET) {
                  frameLength = Tools.uByteToInt(bi);
               }
            }

            if (-1 != frameStart) {
               if (frameStart == pos - GenericUartFramingDecoder.LENGTH_OFFSET - 1) {
                  // Two bytes in a LL LH (little-endian) order.
                  frameLength += 256 * Tools.uByteToInt(bi);
                  // Index of the CRC low byte, after the 5-byte header and the payload: start 0
                  // with length 20 puts the CRC at 25 and 26.
                  frameEnd = frameStart + frameLength + 4 + 1;
               }
            }

            if (-1 != frameStart) {
               if (frameStart == pos - GenericUartFramingDecoder.SMARTAMM_LENGTH_OFFSET) {
                  smartAmmPayloadLength = Tools.uByteToInt(bi);
               }
            }

            if (-1 != frameStart) {
               if (frameStart == pos - GenericUartFramingDecoder.SMARTAMM_LENGTH_OFFSET - 1) {
                  // The inner length must equal the frame length minus 7, so a frame length of 20
                  // requires 13.
                  smartAmmPayloadLength += 256 * Tools.uByteToInt(bi);

                  // Check if the length of the payload containes in the SmartAMM
                  // telegram corresponds to the length of the generic UART framed
                  // frame.
                  if (frameLength - 4 - 3 != smartAmmPayloadLength) {
                     // Lengths disagree; rescan from the byte after the frame start.
                     in.position(frameStart + 1);
                     frameStart = -1;
                     frameEnd   = -1;
                  }
               }
            }

            // frameEnd is set only once both length bytes have been read.
            if (-1 != frameEnd ) {
               if (frameEnd == pos) {
                  // Low byte of the received CRC
                  crc = Tools.uByteToInt(bi);
               }

               // CRC16 seeded with 0 covers header and payload, frameLength + 5 bytes, and is
               // compared with the little-endian value from the two trailing bytes.
               if (frameEnd + 1 == pos) {

                  // Check CRC over header and payload
                  int computedCrc = ChecksumUtility.computeCrc16(0, Arrays.copyOfRange(array, frameStart, frameStart + frameLength + 4 + 1), 0, frameLength + 4 + 1);
                  crc += 256 * Tools.uByteToInt(bi);

                  // On a match, bytes from startPos up to frameStart go to the listener only, the
                  // frame with both CRC bytes is decoded, and startPos moves past it so a later
                  // rewind keeps it consumed.
                  if (computedCrc == crc) {
                     // Found a frame!
                     // Need to check if there is a frame stubb before frame

                     // Where the Stubb would be found.
                     if (frameStart > startPos) {
                        // We have a stubb, but since we cannot handle it, it must be trashed.
                        decodeFrame(Arrays.copyOfRange(array, startPos, frameStart), null);
                     }

                     // We have the frame and a valid CRC, so we decode
                     // a frame.
                     decodeFrame(Arrays.copyOfRange(array, frameStart, frameEnd + 2 /*From is include, End is exclusive*/), out);

                     // Prepare for next frame.
                     startPos = in.position();
                     frameStart = -1;
                     frameEnd   = -1;
                     decodedOneFrame = true;
                  } else {
                     // If CRC didn't work, this might be the start of frame, to
                     // save scanning for next frame end, we re-scan the data if required.
                     in.position(frameStart+1);
                     // Prepare for next frame.
                     frameStart = -1;
                     frameEnd   = -1;
                  }
               }
            }
         }
         if (!decodedOneFrame) {
            // No complete frame; restore the position.
            in.position(startPos);
         }
         return decodedOneFrame;
      } else {
         // A buffer without a backing array is left untouched and nothing is decoded.
         log.error("No data to decode");
         return false;
      }
   }

   /**
    * The listener sees every extracted range, stubs included; out is null for stubs. The telegram
    * is parsed from offset 5, past the header, and dropped silently if setFromBytes rejects it.
    */
   private void decodeFrame(final byte[] array, ProtocolDecoderOutput out) {

      // First monitor the extracted data frame
      if (null != listener) {
         listener.newUartFrame(array, TelegramType.GenericUartFrame, isFrameRx);
      }

      if (null != out) {
         SmartAMMTelegram tg = new SmartAMMTelegram();
         if (tg.setFromBytes(array, GenericUartFramingDecoder.HEADER_SIZE)) {
            // Create a new object with the payload interpretation set
            // otherwise the parser might fail.
            SmartAMMTelegramProtocol frame = new SmartAMMTelegramProtocol(tg,
                  new Object[] { IProtocolPart.PayloadInterpretation.NextLevel });
            out.write(frame);
         }
      }
   }
}
