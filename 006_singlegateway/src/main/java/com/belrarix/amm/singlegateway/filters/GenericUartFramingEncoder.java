/*
 * Wraps each outgoing SmartAMM telegram in a generic UART frame. The frame is a five-byte header
 * (version, telegram number, little-endian length and an XOR check byte), then the telegram bytes,
 * then a CRC-16 over header and telegram, low byte first. A per-instance counter is written into
 * each header and advanced after the frame is built, so every frame from this encoder takes the
 * next number. The frame goes to the optional monitor listener before the buffer is flipped and
 * written; any other message is logged and dropped.
 */
package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.ChecksumUtility;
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

public class GenericUartFramingEncoder implements ProtocolEncoder, IUartFrameMonitor {

   final static int HEADER_SIZE = 5;   // [Version, TgNo, LL, LH, LRC]
   final static int FOOTER_SIZE = 2;   // [CRC1, CRC2]
   /**
    * Seven bytes are added around the telegram, so a 10-byte telegram gives a 17-byte frame.
    */
   final static int FRAMING_SIZE = HEADER_SIZE + FOOTER_SIZE;
   final static byte  protocolVersion = 0;
   private static Logger log = LoggerFactory.getLogger(GenericUartFramingEncoder.class);

   // Frame Monitoring variables
   private IUartFrameMonitor.IUartFrameMonitorListener listener = null;
   private boolean isFrameRx = true;

   /**
    * Telegram number for the next header; as a byte, its bit pattern cycles from 0x00 to 0xFF and
    * then back to 0x00.
    */
   private byte tgNo = 0;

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

      log.trace("HEP");

      byte[] smartAmmTelegramBytes;
      if ((message != null) && (message instanceof SmartAMMTelegram)) {
         SmartAMMTelegram tg = SmartAMMTelegram.class.cast(message);
         smartAmmTelegramBytes = tg.getBytes();
         IoBuffer buff = IoBuffer.allocate(smartAmmTelegramBytes.length + GenericUartFramingEncoder.FRAMING_SIZE);

         // Construct start header
         buff.put(protocolVersion);          // protocol version 0
         buff.put(tgNo);                           // telegram no 0-255
         // The length goes low byte first, then high byte, the LL LH order named in the header
         // layout; for example, 300 bytes is sent as 0x2C then 0x01.
         buff.put((byte)smartAmmTelegramBytes.length);       // add length to framing
         buff.put((byte)(smartAmmTelegramBytes.length / 256));

         //Compute LRC0 for header
         int lrc = ((protocolVersion ^ tgNo) ^ smartAmmTelegramBytes.length) ^ smartAmmTelegramBytes.length / 256;
         // The byte cast keeps the low eight bits, which equal the XOR of the four header bytes;
         // with tgNo 0 and length 300 that is 0x2C ^ 0x01 = 0x2D.
         buff.put((byte)lrc);

         //Add the data bytes.
         buff.put(smartAmmTelegramBytes);

         // Compute CRC over header and data
         int crc = ChecksumUtility.computeCrc16(0, buff.array(), 0, HEADER_SIZE + smartAmmTelegramBytes.length);

         // Add CRC here and handle footer
         buff.put((byte)crc);
         // The CRC covers the five header bytes and the telegram but not itself, and is stored low
         // byte then high byte.
         buff.put((byte)(crc / 256));

         // Update tgNo.
         tgNo++;

         log.error("Sent frame: " + Tools.toHexString(buff.array()));
         log.error("CRC:" + crc);
         monitorFrame(buff.array());
         // Flip so the write starts at the version byte and ends after the CRC.
         buff.flip();
         out.write(buff);
      } else {
         // Null or non-telegram messages end here; nothing is written and tgNo is not advanced.
         log.error("Failed to frame SmartAMMTelegram");
      }
   }

   private void monitorFrame(byte[] bytes) {

      if (null != listener) {
         listener.newUartFrame(bytes, TelegramType.GenericUartFrame, isFrameRx);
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
