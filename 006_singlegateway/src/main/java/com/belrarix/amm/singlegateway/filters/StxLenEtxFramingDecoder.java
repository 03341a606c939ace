package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.amm.resources.SmartAMMUartFraming;
import com.belrarix.protocol.amm.resources.TelegramType;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cumulative decoder for [STX, length, payload, ETX] with a one-byte length and no checksum. A
 * candidate needs a matching inner SmartAMM length and ETX at the computed position; skipped bytes
 * before an accepted frame go to the listener only.
 */
public class StxLenEtxFramingDecoder extends CumulativeProtocolDecoder implements IUartFrameMonitor {

   final static int FRAMING_SIZE = 3;   // STX, length, ETX
   final static int PAYLOAD_OFFSET = 2;
   final static int LENGTH_OFFSET = PAYLOAD_OFFSET - 1;  // Three bytes framing, Length byte in position 1
   /**
    * Offset 6 from STX holds the SmartAMM length, which must equal the frame length minus 6:
    * length 20 requires 14.
    */
   final static int SMARTAMM_LENGTH_OFFSET = PAYLOAD_OFFSET + 4;  // SmartAMM payload length field
   private static Logger log = LoggerFactory.getLogger(StxLenEtxFramingDecoder.class);
   private IUartFrameMonitor.IUartFrameMonitorListener listener = null;

   private boolean isFrameRx = true;

   public StxLenEtxFramingDecoder() {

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
      // bytes are kept for the next read.
      int startPos = in.position();
      // The processing of this protocol is done by cycling over all read bytes, to find
      // potential start of frame and end of frame markers. end-of-frame might be "wrong".
      int frameStart  = -1;
      int frameEnd    = -1;
      int frameLength = -1;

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

            final int pos = in.position();
            final byte bi = in.get();
            decodedOneFrame = false;

            // We need to catch the next frame start.
            final SmartAMMUartFraming amm = SmartAMMUartFraming.valueOf(bi);

            if ((-1 == frameStart) &&
                  (amm == SmartAMMUartFraming.STX)) {

               frameStart = pos;
               // Prepare variables
               frameLength = -1;  // Length received
               frameEnd = -1;     // Where frame ends
            }

            if (-1 != frameStart) {
               // After start we can locate the length byte.
               if (frameStart == pos - StxLenEtxFramingDecoder.LENGTH_OFFSET) {
                  // One bytes in a L format.
                  frameLength = Tools.uByteToInt(bi);
                  // From packet length we can calculate potential end of packet.
                  frameEnd = frameStart + frameLength + StxLenEtxFramingDecoder.FRAMING_SIZE;
               }
            }

            //If we have a potential start of frame, we keep track of length of the decoded data
            // and confirm if the frame is valid (has not been truncated)

            if (-1 != frameStart) {
               if (frameStart == pos - StxLenEtxFramingDecoder.SMARTAMM_LENGTH_OFFSET) {
                  final int smartAmmLength = Tools.uByteToInt(bi);
                  if (frameLength - StxLenEtxFramingDecoder.SMARTAMM_LENGTH_OFFSET != smartAmmLength) {
                     // Lengths disagree; rescan from the byte after the frame start.
                     in.position(frameStart + 1);
                     frameStart = -1;
                     frameEnd   = -1;
                  }
               }
            }

            // frameEnd is one past the ETX: STX at 0 with length 10 expects ETX at 12 and gives
            // frameEnd 13. While frameEnd is -1 this never matches.
            if (frameEnd - 1 == pos) {
               if (amm == SmartAMMUartFraming.ETX) {
                  //Found a frame!
                  // Need to check if there is a framing stubb before frame

                  // Where the stubb would be found.
                  if (frameStart > startPos) {
                     // We have a frame stubb before the start of data frame
                     // Stubb is from array(startPos to frameStart).
                     decodeFrame(Arrays.copyOfRange(array, startPos, frameStart), null);
                  }

                  // The range holds STX, length, payload and ETX.
                  decodeFrame(Arrays.copyOfRange(array, frameStart, frameEnd /*First parameter is includ end is exclsuive*/), out);

                  // Prepare for next frame.
                  frameStart = -1;
                  frameEnd   = -1;
                  // Moving startPos past the frame keeps it consumed if a later rewind happens.
                  startPos = in.position();
                  decodedOneFrame = true;

               } else {
                  // If no ETX was found, this might not be the start of frame, so
                  // re-scan the data from the byte after the start.
                  in.position(frameStart+1);
                  frameStart = -1;
                  frameEnd   = -1;
               }
            }
         }
         // Reset on every byte, so true only if the last byte scanned completed a frame; trailing
         // bytes rewind to just after that frame.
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
    * The listener sees each extracted range; out is null for stubs. The telegram is parsed from
    * offset 2 and written as a plain SmartAMMTelegram; a rejected parse is dropped silently.
    */
   private void decodeFrame(final byte[] array, ProtocolDecoderOutput out) {

      // First monitor the extracted data frame
      if (null != listener) {
         listener.newUartFrame(array, TelegramType.SmartAMM_v3_UartFrame, isFrameRx);
      }

      if (null != out) {
         SmartAMMTelegram tg = new SmartAMMTelegram();
         if (tg.setFromBytes(array, PAYLOAD_OFFSET)) {
            out.write(tg);
         }
      }
   }
}
