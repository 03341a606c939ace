package com.belrarix.amm.singlegateway.echelon;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.interfaces.IUartTransmitter;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPAppLayerType;
import com.belrarix.protocol.echelon.MEPPhyLayer;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.zigbee.EUI64Address;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits the UART byte stream into MEP frames, each a 2-byte length field followed by that many
 * bytes, and reports every frame to an optional monitor listener.
 */
public class MEPDecoder extends CumulativeProtocolDecoder implements IUartFrameMonitor
{
	static final int LENGTH_SIZE = 2;
	static final int TIMEOUT = 500;
	
	private static Logger log = LoggerFactory.getLogger(MEPDecoder.class);
	private IUartTransmitter myUartTransmitter;
	private IUartFrameMonitorListener listener = null;
	
	private boolean isFrameRx = true; // Default
	private String rxTxText = ""; // Only used for debug log text
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss:SSS");

	private int lastLimit = 0;
	private long lastIOTime = 0L;

	/**
	 * Construction announces the gateway: with the serial number from the key session context if
	 * one is set, else with an all-FF EUI64 and the flag false.
	 */
	public MEPDecoder(IUartTransmitter myUartTransmitter) {
		super();
		this.myUartTransmitter = myUartTransmitter;
		if (this.myUartTransmitter != null) {
			String serialNo = null;
			
			ProtocolPartContext ctx = EchelonKeys.getKeySessionContext();
			if (ctx!=null) {
				serialNo = (String) ctx.getParam(ProtocolPartContext.ContextKey.SERIAL_NO);
			}
			
			if (serialNo != null) {
				myUartTransmitter.simulateGatewayAnnounce(Tools.hexStringToByteArray(serialNo), true);
			} else {
				// Use serial no. = FFFFFFFFFFFFFFFF as default
				byte[] ffffffffffffffff = EUI64Address.unmarshall("FFFFFFFFFFFFFFFF", true).toByteArray(true);
				myUartTransmitter.simulateGatewayAnnounce(ffffffffffffffff, false);
			}
	
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.mina.filter.codec.CumulativeProtocolDecoder#doDecode(org.apache.mina.core.session.IoSession, org.apache.mina.core.buffer.IoBuffer, org.apache.mina.filter.codec.ProtocolDecoderOutput)
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		byte[] data;
		if (in.hasArray()) {
			data = in.array();

			log.trace("Received {} frame for deframing: "+Tools.toHexString(data, in.position(), in.limit()), rxTxText);
			synchronized (timestampFormat) {
				log.trace("Last IO time: {}", timestampFormat.format(new Date(session.getLastIoTime())));
			}
			// Bytes left over from an incomplete pass that saw no completing data for more than
			// TIMEOUT (500 ms) are reported as invalid and skipped, so the stream resynchronises.
			// E.g. lastLimit 6 (leftover bytes), position 0, 600 ms later: bytes 0..5 are dropped.
			if (session.getLastIoTime()-lastIOTime > TIMEOUT && lastLimit>0) {
				byte[] invalidData = Arrays.copyOfRange(data, in.position(), in.position()+lastLimit);
				log.debug("Timing out invalid data: {}. Setting position to {}",Tools.toHexString(invalidData),in.position()+lastLimit);
				invalidFrame(invalidData);
				in.position(in.position()+lastLimit);
			}
		} else {
			log.error("No data to decode");
			return false;
		}
		int startPos;
		int endPos;
		int messageLen;
		boolean foundFrame = true;
		
		// Loop the entire buffer
		while (foundFrame && in.hasRemaining()) {
			// startPos and endPos index the backing array directly, as do the copies taken from
			// data.
			startPos = in.position();
			endPos = -1;
			log.trace(rxTxText+" Buffer position: "+in.position());
			log.trace(rxTxText+" Buffer limit: "+in.limit());
			// Frame length is the MEP length field value + 2 bytes for the length field itself
			messageLen = -1;
			if (in.limit()-in.position() >= 2) {
				byte[] length = new byte[2];
				in.get(length);
				messageLen = Tools.getIntFromBytes(length, 0, 2, true);
			}
			if (messageLen >= 0) {
				// E.g. a length value of 5 at startPos 0 gives a 7-byte frame and endPos 7.
				endPos = messageLen + 2 + startPos;
			}
			// endPos is only <= 0 when the length could not yet be read; rewinding to startPos
			// makes the length field be read again once more bytes arrive.
			if (endPos <= 0 || in.limit()-in.position()<messageLen) {
				// Message boundaries are not detected yet. 
				foundFrame = false;
				in.position(startPos);
				
			} else {
				// Message boundaries found. Decode frame.
				decodeFrame(Arrays.copyOfRange(data, startPos, endPos), out);
				in.position(endPos);
				foundFrame = true;
			}
		}
		
		// The leftover byte count and time are kept only while a frame is incomplete, so the timeout measures
		// stalled data only.
		if (!foundFrame) {
			lastLimit = in.limit() - in.position();
			lastIOTime = session.getLastIoTime();
		} else {
			lastLimit = 0;
			lastIOTime = 0L;
		}
		
		// If we found a frame it will be decoded. If no frame was found, return
		// false. In that case the buffer will not be cleared and we will get more data.
		return foundFrame; 
	}
	
	private void decodeFrame(final byte[] frame, ProtocolDecoderOutput out) {
		ProtocolPartContext ctx = EchelonKeys.getKeySessionContext();
		
		if (ctx==null) {
			// Use default context if no key session context is found
			ctx = ProtocolPartContext.getNowContext();
		}
		
		// The listener sees every framed frame, including ones later dropped for a missing trailer
		// or bad digest.
		if (listener != null)
			listener.newUartFrame(frame,TelegramType.MEP,isFrameRx);
		// Only unmarshal and pass the telegram on if there is an output
		if (out != null) {
			log.debug("Unmarshalling: "+Tools.toHexString(frame));
			// The monitor direction is used as the uplink flag, so RX frames are unmarshalled as
			// uplink.
			MEPPhyLayer mepPhy = (MEPPhyLayer) ProtocolPartSerializer.unmarshall(Tools.toHexString(frame),MEPPhyLayer.class,ctx,/*forUplink=*/isFrameRx);
			// Sanity check that telegram has a digest; alerts need no digest
			boolean hasDigest = mepPhy.isAlert() || mepPhy.getTrailer() != null;
			
			// Frames without a trailer, or with an invalid digest, are dropped with only a debug
			// log.
			if (!hasDigest) {			
				log.debug("Frame has no trailer!");
			} else if (!mepPhy.isAlert() && !mepPhy.getTrailer().isDigestValid()) {
				log.debug("Invalid digest");
			} else {
				// Pass an MEPAppLayer telegram on
				MEPAppLayer mep = new MEPAppLayer();
				// An alert stays an alert whatever the direction; otherwise RX gives a request and
				// TX a response.
				if (mepPhy.isAlert()) {
					mep.setType(MEPAppLayerType.isAlert);
				} else if (isFrameRx) {
					mep.setType(MEPAppLayerType.isRequest);
				} else {
					mep.setType(MEPAppLayerType.isResponse);
				}
				mep.setPayload(mepPhy.getSinglePayload());
				out.write(mep);
			}
		}
	}

	
	private void invalidFrame(final byte[] frame) {
		if (listener != null)
			listener.newUartFrame(frame,TelegramType.Unknown,isFrameRx);
	}
	
	// Frame monitoring methods
	/*
	 * (non-Javadoc)
	 * @see com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setUartFrameMonitorListener(com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor.IUartFrameMonitorListener)
	 */
	@Override
	public void setUartFrameMonitorListener(IUartFrameMonitorListener listener) {
		this.listener = listener;
	}

	/*
	 * (non-Javadoc)
	 * @see com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor#setupUartFrameMonitor(boolean)
	 */
	@Override
	public void setupUartFrameMonitor(boolean isFrameRx) {
		// Sets the direction used for unmarshalling, the app-layer type and the monitor reports.
		this.isFrameRx = isFrameRx;
		this.rxTxText = isFrameRx ? "RX" : "TX";
	}

}
