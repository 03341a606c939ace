/*
 * Frames each outgoing SmartAMM telegram as STX (0x02), a one-byte length, the telegram bytes and
 * ETX (0x03), with no checksum. The finished frame goes to the optional monitor listener, tagged
 * as a SmartAMM v3 UART frame, before the buffer is flipped and written. Null or other message
 * types are logged and dropped without output.
 */
package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.amm.resources.TelegramType;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StxLenEtxFramingEncoder implements ProtocolEncoder, IUartFrameMonitor {

   final static int FRAMING_SIZE = 3;   // STX, length, ETX
   private static Logger log = LoggerFactory.getLogger(StxLenEtxFramingEncoder.class);

   // Frame Monitoring variables
   private IUartFrameMonitor.IUartFrameMonitorListener listener = null;
   private boolean isFrameRx = true;

   /*
    * (non-Javadoc)
    *
    * @see
    * org.apache.mina.filter.codec.ProtocolEncoder#dispose(org.apache.mina.core.session
    * .IoSession)
    */
   @Override
   public void dispose(IoSession session) throws Exception {

   }

   /*
    * (non-Javadoc)
    *
    * @see
    * org.apache.mina.filter.codec.ProtocolEncoder#encode(org.apache.mina.core.session
    * .IoSession, java.lang.Object,
    * org.apache.mina.filter.codec.ProtocolEncoderOutput)
    */
   @Override
   public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {

      byte[] smartAmmTelegramBytes;

      if ((message != null) && (message instanceof SmartAMMTelegram)) {
         SmartAMMTelegram tg = SmartAMMTelegram.class.cast(message);
         smartAmmTelegramBytes = tg.getBytes();
         // Three framing bytes surround the telegram, so a 5-byte telegram yields an 8-byte frame:
         // 02 05, five data bytes, 03.
         IoBuffer buff = IoBuffer.allocate(smartAmmTelegramBytes.length + StxLenEtxFramingEncoder.FRAMING_SIZE);
         buff.put((byte)2); // add stx
         // The length takes one byte, so the cast keeps only its low eight bits; lengths up to 255
         // are sent unchanged.
         buff.put((byte)smartAmmTelegramBytes.length); // add length

         buff.put(smartAmmTelegramBytes);

         buff.put((byte)3); // add etx
         log.trace("Sent frame: " + Tools.toHexString(buff.array()));

         // Monitor the UART frame
         monitorFrame(buff.array());

         // Flip sets the limit just past the ETX and moves the position back to the STX before the
         // write.
         buff.flip();
         out.write(buff);
      } else {
         log.error("Failed to frame SmartAMMTelegram");
      }
   }

   /**
    * Called before the flip, so the listener receives the backing array holding the complete
    * frame.
    */
   private void monitorFrame(byte[] bytes) {

      if (null != listener) {
         listener.newUartFrame(bytes, TelegramType.SmartAMM_v3_UartFrame, isFrameRx);
      }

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

}
