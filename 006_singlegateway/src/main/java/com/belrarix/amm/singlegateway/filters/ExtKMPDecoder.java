/*
 * Deframes bytes received on the UART and acts on each frame. doDecode scans the accumulated
 * buffer for a start byte followed by a stop byte, reports the raw frame to the monitor listener
 * if one is set, and hands the bytes between them to decodeFrame. decodeFrame unstuffs and
 * CRC-checks them, then sends extended frames to decodeExtKMPFrame and meter-addressed KMP
 * requests to decodeKMPFrame. Extended frames yield SmartAMM telegrams written to the output, or
 * notifications that make the transmitter announce a device or send a gateway ping. KMP register
 * reads are answered through the same transmitter.
 */
package com.belrarix.amm.singlegateway.filters;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.interfaces.IUartTransmitter;
import com.belrarix.amm.singlegateway.uartconnection.IUartFrameMonitor;
import com.belrarix.amm.singlegateway.uartconnection.UartAckFrame;
import com.belrarix.amm.singlegateway.uartconnection.UartDataFrame;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.gateway.resources.PingMessageType;
import com.belrarix.protocol.kmp.KMPPhyLayer;

import java.util.Arrays;
import java.util.Calendar;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// This filter deframes KMP framed data received on the UART.
/// A frame runs from a start byte to a stop byte. Its content is byte stuffed and ends with a CRC16.
/// Frames starting with the EXT feature byte carry extended addressing, a sequence number,
/// a control byte, the CID and a SUB command followed by its data.
/// Frames starting with the meter address are KMP requests.
public class ExtKMPDecoder extends CumulativeProtocolDecoder implements IUartFrameMonitor {
	private static Logger log = LoggerFactory.getLogger(ExtKMPDecoder.class);
	private IUartFrameMonitorListener listener = null;
	private boolean isFrameRx=true;
	/**
	 * May be null. Each method that transmits checks it first, and while it is null, KMP requests
	 * are accepted without a reply.
	 */
	private IUartTransmitter myUartTransmitter;
	/**
	 * When true, no ACK is sent for extended frames and KMP register requests count as handled
	 * without a reply.
	 */
	private boolean disableAck = false;
	
	/**
	 * ACKs are enabled by default.
	 */
	public ExtKMPDecoder(IUartTransmitter myUartTransmitter ) {
		this( myUartTransmitter,false);
	}
	
	public ExtKMPDecoder(IUartTransmitter myUartTransmitter , boolean disableAck) {
		this.myUartTransmitter = myUartTransmitter;
		this.disableAck = disableAck;
	}
	
	@Override
	public void setUartFrameMonitorListener(IUartFrameMonitorListener listener) {
		this.listener = listener;		
	}
	@Override
	public void setupUartFrameMonitor(boolean isFrameRx) {
		this.isFrameRx = isFrameRx;		
	}
	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput output) throws Exception {
		// A frame started with the request start byte asks for an ACK. The ACK is sent once the
		// frame has been handled successfully, unless ACKs are disabled.
		boolean retVal = false;
		boolean ackRequestedToBeTransmitted = false;
		// Taken once, before scanning, so the monitor timestamp is the time doDecode was called,
		// not the time the stop byte was parsed.
		long rxTimeInMilliseconds = System.currentTimeMillis();
		// Kept so the buffer can be rewound when no complete frame is found;
		// CumulativeProtocolDecoder then keeps the unread bytes and calls again when more data
		// arrives.
		int originalBufferStartPosition = in.position();
		int startPosition = -1;

		if( in.hasArray())
		{
			// The frame slices below index this backing array directly with buffer positions.
			final byte[] byteArray = in.array();
			log.trace("Received frame for deframing: " + Tools.toHexString(byteArray));
			log.trace("Buffer position: "+in.position());
			log.trace("Buffer limit: "+in.limit());
			while( in.hasRemaining())
			{
				byte rxData = in.get();

				// A later start byte seen before any stop byte restarts the frame and resets the
				// ACK flag. For example, 80 11 40 22 0D gives a frame starting at the 40, with no
				// ACK requested.
				if(rxData == ExtKMPConstants.StartByteRequest || rxData == ExtKMPConstants.StartByteResponse) {
					// Found start of frame
					startPosition = in.position() - 1;
					ackRequestedToBeTransmitted = false;
					if (rxData==  ExtKMPConstants.StartByteRequest) {
						// Request to transmit an ACK.
						ackRequestedToBeTransmitted = true;
					}
				}

				// A stop byte seen before any start byte is skipped like other leading noise, and
				// those bytes are consumed once a frame is completed.
				if( startPosition != -1 && rxData == ExtKMPConstants.StopByte)
				{
					// End of framing found
					int endPosition = in.position();
					// Returning true tells CumulativeProtocolDecoder that a frame was consumed,
					// and it calls doDecode again while bytes remain, so each call handles at most
					// one frame.
					retVal=true;
					
					// Provide layer 1 KMP to listeners for monitoring purposes
					if (null != listener) {
						// The monitor copy includes the start and stop bytes, because endPosition
						// already points one past the stop byte.
						byte[] frame = Arrays.copyOfRange(byteArray, startPosition, endPosition);
						KMPPhyLayer kmpPhyLayer = KMPPhyLayer.class.cast(ByteSerializer.unmarshall(frame, 0, KMPPhyLayer.class, true, true));
						listener.newUartFrame(kmpPhyLayer, rxTimeInMilliseconds, isFrameRx);
					}
					
					// Strips the start and stop bytes: a start at index 3 and a stop at index 9
					// give endPosition 10 and content indexes 4 to 8. The frame is consumed
					// whatever decodeFrame returns.
					decodeFrame(Arrays.copyOfRange(byteArray, startPosition + 1, endPosition - 1), output, ackRequestedToBeTransmitted);					
					break;
				}
			}

			// Rewinding also drops any start position found in this call, so the next call rescans
			// from the same place.
			if (retVal == false) {
				// No complete frame yet; wait for more data.
				in.position(originalBufferStartPosition);
			}
		}
		else
		{
			// Nothing is consumed here and false is returned.
			log.error("No data to decode");
		}

		return retVal;

	}
	
	private boolean decodeFrame(byte[] framePayload, ProtocolDecoderOutput output, boolean ackRequestedToBeTransmitted)
	{
		boolean retVal = false;

		// remove additional encoding from payload
		byte[] payload = ExtKMPConstants.byteUnstuff(framePayload);
		final int payloadLength = payload.length;

		log.trace("Unstuffed frame: " + Tools.toHexString(payload));

		// Payloads shorter than the CRC skip this check. The CRC covers every unstuffed byte
		// except the last two, and a mismatch is only logged, so decoding goes on.
		if (payloadLength >= ExtKMPConstants.CRCLength) {
			// Calculate CRC
			int computedCrc = ChecksumUtility.computeCrc16(0, payload, 0,payload.length - ExtKMPConstants.CRCLength);
			int frameCrc = Tools.getIntFromBytes(payload, payload.length - ExtKMPConstants.CRCLength, ExtKMPConstants.CRCLength, true);
			if (computedCrc != frameCrc) {
				log.warn("Invalid CRC. CRC in frame is: 0x"+Integer.toHexString(frameCrc)+" but derived CRC is: 0x"+Integer.toHexString(computedCrc)+". Frame not discarded!");
			}
		}

		// At least four bytes are needed (the feature byte, the two CRC bytes and one more), so a
		// three-byte payload is discarded.
		if( payloadLength <= ExtKMPConstants.EXTFeatureLength + ExtKMPConstants.CRCLength)
		{
			// Not enough data for the feature byte and the CRC.
			log.warn("Not enough data to contain EXT byte. Discarding data frame : "+Tools.toHexString(payload));
		}
		else
		{
			final byte extFeaturesByte = payload[ExtKMPConstants.EXTFeatureOffset];

			// The first byte picks the route: the EXT feature byte means extended addressing, and
			// the meter address means a plain KMP request.
			if (extFeaturesByte == ExtKMPConstants.EXTFeatureExt) {
				retVal = decodeExtKMPFrame(payload, output, ackRequestedToBeTransmitted);
			}
			else if( payload[0] == ExtKMPConstants.AddressMeter)
			{
				// KMP Data frame
				retVal=decodeKMPFrame(payload, ackRequestedToBeTransmitted );
			}
			else
			{
				log.warn("This is not Ext KMP data. Discarding data frame : "+Tools.toHexString(payload));
			}
		}

		return retVal;
	}
	
	
	private boolean decodeKMPFrame(byte[] frame, boolean ackRequestedToBeTransmitted) 
	{
		// With ACKs disabled or no transmitter, no reply can be sent, so the request counts as
		// handled. Whether a reply is sent does not depend on ackRequestedToBeTransmitted.
		if (disableAck || (null == myUartTransmitter)){
			return true;
		}
		byte[] responseFrame;
		boolean retval=false;
		
		// Reading frame[1] relies on decodeFrame having already required at least four bytes.
		if( frame[ExtKMPConstants.KMPCmdOffset] == ExtKMPConstants.KMPGetRegisters) {
			log.trace("Received a KMP Get Register Request:" +Tools.toHexString(frame));
			responseFrame = KMPGetRegisterGenerateResponse(frame);
			if ( null == responseFrame) {
				responseFrame = new byte[] {0};
			}
			myUartTransmitter.transmitUartDataFrame(new UartDataFrame(responseFrame));
			// Only get-register requests return true; other KMP commands get no answer and are not
			// reported as handled.
			retval=true;
		}
		
		return retval;
	}

	/**
	 * Joins ba1 then ba2; if either is null, the other array itself is returned.
	 */
	private byte[] mergeArrays(byte[] ba1, byte[] ba2) {
		if(null == ba1) {
			return ba2;
		}
		
		if(null == ba2)  {
			return ba1;
		}
		
		byte[] result = new byte[ba1.length + ba2.length]; 

		System.arraycopy(ba1, 0, result, 0, ba1.length); 
		System.arraycopy(ba2, 0, result, ba1.length, ba2.length); 
		
		return result;		
	}
	
	/**
	 * Builds a reply that starts with the meter address and the command, then adds one block for
	 * each known register id. Unknown ids are skipped but still use up one count and two bytes.
	 * For example, count 2 with ids 1047 and 51 gives 2 + 13 + 9 = 24 bytes.
	 */
	private byte[] KMPGetRegisterGenerateResponse(byte[] frame) {
		byte[] response = {ExtKMPConstants.AddressMeter, ExtKMPConstants.KMPGetRegisters};
		byte[] payloadRegisterId;
		int kmpRegisterId;
		
		// The count is a signed byte, so values from 0x80 up are negative and add no register
		// blocks.
		int kmpRegisterCount = frame[ExtKMPConstants.KMPGetRegisterCountOffset];
		int payloadOffset = ExtKMPConstants.KMPGetRegisterCountOffset + 1;
		
		log.trace("KMP Get Register Request. Register count:"+kmpRegisterCount);

		// Stops when the count runs out or when the next two-byte id would reach into the trailing
		// CRC. For a 9-byte frame, ids are read at offsets 3 and 5, and the loop stops at 7.
		while (kmpRegisterCount > 0 && payloadOffset + 2 <= frame.length - ExtKMPConstants.CRCLength) {
			// Extract register from data accompanying request
			kmpRegisterId = Tools.getIntFromBytes(frame, payloadOffset, 2, true);
			log.trace("KMP Get Register Request. Register: "+kmpRegisterId);
			if (ExtKMPConstants.RegisterIdRTC == kmpRegisterId) {
				// Provide RTC response
				log.debug("KMP Get Register Response: RTC");
				
				// Set to 3 when daylight saving time is active
				int timezoneByteSize=2;
				
				Calendar c = Calendar.getInstance();
				
				// When DST is active, the calendar is moved back by the DST offset so the time
				// bytes hold standard time, and the timezone-size byte becomes 3.
				int offsetDst = c.get(Calendar.DST_OFFSET);
				if (0 != offsetDst) {
					timezoneByteSize=3;
					c.add(Calendar.MILLISECOND, -offsetDst);
					c.set(Calendar.DST_OFFSET, 0);
				}

				// The leading zeros are overwritten with the register id below, and the year is
				// sent as years since 2000.
				payloadRegisterId = new byte[] {0x00,0x00, 					// Register Id
						ExtKMPConstants.ExtKMPUnitRtc,  // Unit
						ExtKMPConstants.ExtKMPSizeRtc,				// size
						ExtKMPConstants.ExtKMPSiExRtc,				// SiEx
						(byte) timezoneByteSize,
						(byte) c.get(Calendar.DAY_OF_WEEK),  // Day Of Week (1 = sunday)
						(byte) c.get(Calendar.SECOND),
						(byte) c.get(Calendar.MINUTE),
						(byte) c.get(Calendar.HOUR_OF_DAY),
						(byte) c.get(Calendar.DAY_OF_MONTH),
						(byte) (c.get(Calendar.MONTH) + 1),
						(byte) (c.get(Calendar.YEAR) - 2000)
				};
				
				Tools.insertIntAsBytes(kmpRegisterId, payloadRegisterId, 0, 2, true);

				response = mergeArrays(response, payloadRegisterId);
				
			}else if ( (ExtKMPConstants.RegisterIdMeterNumber1 == kmpRegisterId) || (ExtKMPConstants.RegisterIdMeterNumber2 == kmpRegisterId)) {
				// Provide Meter Number response
				log.debug("KMP Get Register Response: MeterNumber ("+kmpRegisterId+")");
				// Four zero bytes hold the meter number. Only register 51 gets a value, so
				// register 52 is answered with zeros.
				payloadRegisterId = new byte[] {0x00,0x00, 							// Register Id
						ExtKMPConstants.ExtKMPUnitMeterNumber,  				// Unit
						ExtKMPConstants.ExtKMPSizeMeterNumber,					// size
						ExtKMPConstants.ExtKMPSiExMeterNumber,					// SiEx
						0,0,0,0,												
				};
				
				
				if (ExtKMPConstants.RegisterIdMeterNumber1 == kmpRegisterId) {
					// Written at index 5, right after the id, unit, size and SiEx bytes, over
					// ExtKMPSizeMeterNumber (4) bytes.
					Tools.insertLongAsBytes(12345678L, payloadRegisterId, 5, ExtKMPConstants.ExtKMPSizeMeterNumber, true);
				}
				
				Tools.insertIntAsBytes(kmpRegisterId, payloadRegisterId, 0, 2, true);				

				response = mergeArrays(response, payloadRegisterId);
			}
			
			--kmpRegisterCount;
			payloadOffset += 2;
		}
		return response;
	}
		
	/**
	 * Checks the frame in steps of increasing length: more than 8 bytes for addressing, sequence
	 * and control, more than 11 for the CID, and more than 12 for a SUB command with data. It then
	 * sends the SUB data to its handler and, if needed, ACKs the sequence number.
	 */
	private boolean decodeExtKMPFrame(byte[] frame, ProtocolDecoderOutput output, boolean ackRequestedToBeTransmitted)
	{
		boolean retVal = false;
		final int frameLength = frame.length;

		// At this point we must be down to the KMP extended payload packet.

		/////////////////////////////////
		// Handle the address format
		////////////////////////////////

		if( frameLength <= ExtKMPConstants.ExtAddrFormatLength)
		{
			// This means there is not enough data.
			log.warn("Not enough data to contain Extended Addressing. Discarding data frame : "+Tools.toHexString(frame));
			return false;
		}

		///////////////////////////////
		// CRC has been already processed.
		///////////////////////////////////

		//////////////////////////////////
		// Handle the seq number
		/////////////////////////////////

		int seqNumber = Tools.uByteToInt(frame[ExtKMPConstants.SeqNoOffset]);
		log.trace("Frame has seq no [" + seqNumber + "]");

		/////////////////////////////////
		// Handle the version number and the ACK/NACK Rx Action field
		////////////////////////////////

		byte versionAndRxAction = frame[ExtKMPConstants.CtrlOffset];

		// The ACK bit is only logged; the frame is processed the same way either way.
		if(( versionAndRxAction & ExtKMPConstants.Ctrl_ACK_Mask ) == ExtKMPConstants.Ctrl_ACK_Mask )
		{
			log.trace("Frame is ACK frame");
		}

		if( frameLength <= ExtKMPConstants.ExtFramingCIDLength)
		{
			log.warn("Not enough data to contain CID byte. Discarding data frame : "+Tools.toHexString(frame));
			return false;
		}

		if( frame[ExtKMPConstants.CIDOffset] != ExtKMPConstants.CID_Default )
		{
			log.warn("Invalid CID byte: ["+Tools.toHexByte(frame[ExtKMPConstants.CIDOffset])+"]. Discarding data frame : "+Tools.toHexString(frame));
			return false;
		}

		////////////////////////////////////
		// Handle the SUBCOM parsing if
		// the command byte is present!
		///////////////////////////////////

		if( frameLength <= ExtKMPConstants.ExtFramingSubComLength)
		{
			log.warn("Not enough data to contain SUB command and data. Discarding data frame : "+Tools.toHexString(frame));
			return false;
		}

		byte command = frame[ExtKMPConstants.SubComOffset];
		// SUB data runs from offset 10 up to, but not including, the two CRC bytes, so a 13-byte
		// frame gives one data byte.
		byte[] frameData = Arrays.copyOfRange(frame, ExtKMPConstants.SubParamDataOffset, frameLength - ExtKMPConstants.CRCLength);
		
		switch(command) 
		{
		case ExtKMPConstants.SUB_Comm:
			retVal = handleSubCommData( frameData, output); 
			
			break;
		case ExtKMPConstants.SUB_Notification:
			retVal = handleNotificationData(frameData, frame[ExtKMPConstants.SeqNoOffset], output);
			break;
		default:
			log.warn("Unknown SUB command: ["+Tools.toHexByte(command)+"]. Discarding data frame : "+Tools.toHexString(frame));
			break;
		}

		// An ACK is sent only for frames that opened with the request start byte and whose SUB
		// handler succeeded; it echoes the frame's sequence number.
		if (ackRequestedToBeTransmitted && !disableAck && retVal && myUartTransmitter != null) {
			myUartTransmitter.transmitUartAckFrame(new UartAckFrame(seqNumber));
		}
			
		return retVal;
	}

	private boolean handleSubCommData(byte[] frame, ProtocolDecoderOutput output) {
		boolean retVal = false;
		int telegramOffset = 0;
		
		if (null == output) {
			log.error("Invalid ProtocolDecoderOutput");
			return retVal;
		}
		
		// The data may hold several SmartAMM telegrams back to back, each written to the output as
		// it is parsed. A failure after valid telegrams returns false even though the earlier ones
		// were already sent on.
		while (telegramOffset < frame.length) {
			SmartAMMTelegram telegram = SmartAMMTelegram.class.cast(ByteSerializer.unmarshall(frame, telegramOffset, SmartAMMTelegram.class));
			if( telegram == null || output == null)
			{
				log.warn("Failed to unmarshall SmartAMM telegram from offset "+telegramOffset+" in comm data : "+Tools.toHexString(frame));
				return false;
			}else{
				log.debug("Sending SmartAMM telegram to backend: "+Tools.toHexString(telegram.getBytes()));
				output.write(telegram);
				retVal = true;
				telegramOffset += telegram.byteCount();		
			}				
		}
		return retVal;
	}
	
	private boolean handleNotificationData(byte[] frame, byte seqNo, ProtocolDecoderOutput output) {
		boolean retVal = false;

		// Eleven bytes are needed. The IEEE address runs from offset 3 to the end, so an 11-byte
		// notification gives an 8-byte address.
		if(frame.length < ExtKMPConstants.NotificationDataLength) {
			// Being here means there is not enough data to be an Notification frame.
			log.warn("Not enough data to constitute Notification Data. Discarding notification data : "+Tools.toHexString(frame));
		} else 
		{
			byte priorityByte = frame[ExtKMPConstants.PriorityOffset];
			ExtKMPConstants.NotificationPriority priority  = ExtKMPConstants.getNotificationPriority(priorityByte);
			log.trace("Notification Priority Field: ["+Tools.toHexByte(priorityByte) + "] = ["+priority+"]");
			byte vendorByte = frame[ExtKMPConstants.VendorOffset];
			log.trace("Notification Vendor Field: ["+Tools.toHexByte(vendorByte) + "]");
			byte versionDeviceTypeByte = frame[ExtKMPConstants.VersionOffset];
			log.trace("Notification Version: "+ExtKMPConstants.getNotificationVersion(versionDeviceTypeByte));
			log.trace("Notification Device Type Hi: "+ExtKMPConstants.getDeviceTypeHi(versionDeviceTypeByte));
			byte[] ieeeAddr = Arrays.copyOfRange(frame, ExtKMPConstants.IeeeAddrOffset, frame.length);
			log.trace("Device IEEE Address: "+Tools.toHexString(ieeeAddr));
			
			// Without a transmitter, a sign-on notification falls through to the warning branch,
			// because the priority test below does not match either.
			if (priority == ExtKMPConstants.NotificationPriority.SignOnPriority && (null != myUartTransmitter)) {
				// Simulate a gateway announce for the device
				retVal = myUartTransmitter.simulateGatewayAnnounce(ieeeAddr, false);
			}else if (priority == ExtKMPConstants.NotificationPriority.EvtNotificationPriority) {
				// Send GW ping
				log.trace("Send GW ping to trigger indirect cache");
				retVal = sendGwPing();
			}else{
				log.warn("The priority ["+priorityByte+"] is not expected. Ignoring notification");
			}						
		}
		return retVal;
	}
			
	/**
	 * Builds a one-byte ping from the UART WAN admin SAP to the gateway application SAP and sends
	 * it through the transmitter; returns false when there is no transmitter.
	 */
	private boolean sendGwPing() {
		SmartAMMTelegram pingTelegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		pingTelegram.sourceSAP(GatewaySapId.UartWanAdmin.valueInt());
		pingTelegram.destinationSAP(GatewaySapId.GwApp.valueInt());
		pingTelegram.payload(new byte[] {PingMessageType.Ping.value()});
		if (null != myUartTransmitter) {
			SmartAMMTelegramProtocol pingTelegramProtocol = new SmartAMMTelegramProtocol(pingTelegram);
			return myUartTransmitter.transmitTelegram(pingTelegramProtocol);
		}
		return false;
	}
}
