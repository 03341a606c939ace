package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.singlegateway.uartconnection.UartAckFrame;
import com.belrarix.amm.singlegateway.uartconnection.UartDataFrame;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.kmp.KMPPhyLayer;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps outgoing telegrams, KMP responses and acks into Ext.KMP frames: one header byte, the
 * byte-stuffed body, then 0x0D. Each built frame is also reported to the monitor listener when one
 * is set.
 */
public class ExtKMPEncoder implements ProtocolEncoder, IUartFrameMonitor {

	/**
	 * Written as the request sequence byte and increased once per telegram; the byte cast makes
	 * the value on the wire wrap every 256 telegrams.
	 */
	private int seqNo = 42;

	private static Logger log = LoggerFactory.getLogger(ExtKMPEncoder.class);

	// Frame Monitoring variables
	private IUartFrameMonitor.IUartFrameMonitorListener listener = null;
	private boolean isFrameRx = true;

	public ExtKMPEncoder() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.mina.filter.codec.ProtocolEncoder#dispose(org.apache.mina
	 * .core.session.IoSession)
	 */
	@Override
	public void dispose(IoSession session) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setUartFrameMonitorListener
	 * (com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor.
	 * IUartFrameMonitorListener)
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
	public void setupUartFrameMonitor(boolean isFrameRx) {
		this.isFrameRx = isFrameRx;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.mina.filter.codec.ProtocolEncoder#encode(org.apache.mina.core
	 * .session.IoSession, java.lang.Object,
	 * org.apache.mina.filter.codec.ProtocolEncoderOutput)
	 */
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		byte[] bytes = null;
		boolean isRequest = true;

		// A null message is logged and dropped; nothing is written or reported.
		if (message == null) {
			log.error("Cannot send null data");
			return;
		}

		// Add Ext.KMP header and footer
		if (message instanceof SmartAMMTelegram) {
			SmartAMMTelegram telegram = (SmartAMMTelegram) message;
			log.debug("Ext KMP encoding SmartAMM Telegram: " + telegram);
			bytes = encodeCommData(telegram.getBytes());
			isRequest = true;
		} else if (message instanceof UartDataFrame) {
			UartDataFrame frame = (UartDataFrame) message;
			log.trace("Sending KMP response: " + Tools.toHexString(frame.getData()));
			bytes = encodeKMPRsp(frame.getData());
			isRequest = false;
		} else if (message instanceof UartAckFrame) {
			UartAckFrame frame = (UartAckFrame) message;
			log.trace("Ext KMP encoding Uart Ack Frame: " + frame);
			bytes = encodeAckData(frame.getAckSeqNo());
			isRequest = false;
		} else {
			log.error("Unknown data, cannot Ext KMP encode");
			return;
		}

		// prepare it
		IoBuffer data = IoBuffer.allocate(bytes.length + 1 + 1);
		// append header (request 128, response 64)
		if (isRequest) {
			data.put((byte) 0x80);
		} else {
			data.put((byte) 0x40);
		}

		// append payload
		data.put(bytes);
		// append footer
		data.put((byte) 0x0D);

		log.trace("Sent frame: " + Tools.toHexString(data.array()));
		// all done, flip and send away
		data.flip();

		// With no output the frame is still built and reported to the listener, just not sent.
		if (null != out) {
			out.write(data);
		}

		// Monitor the UART frame
		if (null != listener) {
			// The listener gets the frame reparsed as a KMPPhyLayer from the whole array, header
			// and footer bytes included.
			KMPPhyLayer kmpPhy = ByteSerializer.unmarshall(data.array(), 0, KMPPhyLayer.class,
					new Object[] { Boolean.valueOf(true), Boolean.valueOf(true) });
			listener.newUartFrame(kmpPhy, System.currentTimeMillis(), isFrameRx);
		}
	}

	/**
	 * Request body: two start bytes, two 2-byte addresses, sequence byte, ack byte, two exchange
	 * bytes, payload and a CRC16 over everything before it, so 12 bytes plus the payload before
	 * stuffing.
	 */
	private byte[] encodeCommData(byte[] commData) {
		// Reserve memory for the frame
		ByteBuffer buffer = ByteBuffer.allocate(12 + commData.length);

		// Construct the KMPPhyLayer part (see KMP Specification).
		buffer.put((byte) 0xFE);
		buffer.put((byte) 0x01);

		// my address - fixed to CPU - could be any value here
		buffer.put(Tools.intToBytes(0x0300, 2, true));
		buffer.put(Tools.intToBytes(0x0001, 2, true)); // Development address

		// seqno LSB sequence
		buffer.put((byte)seqNo);
		// Incremented after use, so the next request carries the following sequence byte.
		seqNo++;

		// ack MSB sequence (for this one does not matter, not expecting ack from module)
        buffer.put((byte)0);

		// add the Kmp0Exchange fields
        buffer.put((byte)0x1E);
        buffer.put((byte)0x03);

        // add application payload here
        buffer.put(commData);

        // Add the 2-byte CRC
        buffer.put(Tools.intToBytes(ChecksumUtility.computeCrc16(0, buffer.array(), 0, buffer.position()), 2, true));

		// Transform buffer into array and byte stuff it
		return ExtKMPConstants.byteStuff(buffer.array());
	}

	/**
	 * Ack body is a fixed 10 bytes: 2 start, 4 address, stream byte, ack byte and 2 CRC. Only the
	 * low eight bits of kmpStream are sent.
	 */
	private byte[] encodeAckData(int kmpStream) {
		// Reserve memory for the frame
		ByteBuffer buffer = ByteBuffer.allocate(10);

		// Construct the KMPPhyLayer part (see KMP Specification).
		buffer.put((byte) 0xFE);
		buffer.put((byte) 0x01);

		// my address - fixed to CPU - could be any value here
		buffer.put(Tools.intToBytes(0x0300, 2, true));
		buffer.put(Tools.intToBytes(0xFE00, 2, true)); // Development address

		// stream LSB sequence
		buffer.put((byte)(kmpStream & 0xFF));

		// ack MSB sequence (for this one does not matter, not expecting ack from module)
		buffer.put((byte)1);

		// Add the 2-byte CRC
		buffer.put(Tools.intToBytes(ChecksumUtility.computeCrc16(0, buffer.array(), 0, buffer.position()), 2, true));

		// Transform buffer into array and byte stuff it
		return ExtKMPConstants.byteStuff(buffer.array());
	}

	/**
	 * The response bytes pass through unchanged; only a CRC16 seeded with 0 over them is appended
	 * before stuffing.
	 */
	private byte[] encodeKMPRsp(byte[] data) {
		ByteBuffer buffer = ByteBuffer.allocate(2 + data.length);
		buffer.put(data);
		buffer.put(Tools.intToBytes(ChecksumUtility.computeCrc16(0, buffer.array(), 0, buffer.position()), 2, true));
		log.trace("Response for byte stuffing: " + Tools.toHexString(buffer.array()));
		return ExtKMPConstants.byteStuff(buffer.array());
	}
}
