package com.belrarix.amm.singlegateway.filters;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Framing bytes, offsets and lengths shared by the Ext KMP deframer and the byte stuffing helpers.
 */
public class ExtKMPConstants {
	/**
	 * These five values are the bytes byteStuff escapes; any of them inside a payload must never
	 * appear unescaped on the wire.
	 */
	static final byte StartByteRequest = (byte) 0x80;
	static final byte StartByteResponse = (byte) 0x40;
	static final byte StopByte = (byte) 0x0D;
	static final byte UnknownSpecialByte = (byte) 0x06;
	static final byte EscapeByte = (byte) 0x1B;
	
	static final byte CID_Default = (byte) 0x1E;
	static final byte SUB_Comm = (byte) 0x03;
	static final byte SUB_Notification = (byte) 0x01;
	
	static final byte Ctrl_ACK_Mask = (byte) 0x01;
	static final byte Ctrl_NACK_NoAplTimeout = (byte) 0x00;
	static final byte Ctrl_ACK_NoAplTimeout = (byte) 0x01;
	
	static final byte EXTFeatureExt = (byte) 0xFE;
	static final byte EXTRevOne = (byte) 0x01;
	static final int AddrRFInMeter = 0x0001;
	static final int AddrAlarmAdvisory = 0xFE00;
	static final int AddrBackend = 0x0001;
	static final int AddrZigBeeModule = 0x0300;
	static final int AddrLength = 2;
	static final int CRCLength = 2;
	static final int CRCxor = 0x0000;
	
	static final int EXTFeatureOffset = 0;
	static final int EXTFeatureLength = 1;
	/**
	 * 8 bytes cover offsets 0 to 7, up to and including the control byte.
	 */
	static final int ExtAddrFormatLength = 8;
	/**
	 * Offsets are into the unstuffed payload with the EXT feature byte at 0: seq 6, ctrl 7, CID 8,
	 * SUB 9, SUB data from 10.
	 */
	static final int SeqNoOffset = 6;
	static final int CtrlOffset = 7;
	static final int CIDOffset = 8;
	static final int ParametersOffset = CIDOffset + 1;
	static final int SubComOffset = ParametersOffset + 0;
	static final int SubParamDataOffset = ParametersOffset + 1;
	
	/**
	 * 11 = CID offset 8 + 1 CID byte + 2 CRC bytes.
	 */
	static final int ExtFramingCIDLength = 11;
	static final int ExtFramingAckLength = ExtFramingCIDLength - 1;
	/**
	 * 12 bytes reach the SUB byte and CRC; the decoder needs more than this, i.e. at least one SUB
	 * data byte.
	 */
	static final int ExtFramingSubComLength = ExtFramingCIDLength + 1; // SUB = 1 | CID = 1 | ExtAddrFormat = var
	/**
	 * 13 = 11 content bytes plus the start and stop bytes.
	 */
	static final int ExtFramingCIDLengthInclStartStop = 1 + ExtFramingCIDLength + 1; // 1 byte for start byte + 1 byte for stop byte + content is CID + ExtAddressing
	
	static final int KMPCmdOffset = 1;
	static final byte AddressMeter = 0x3F; // Address for KMP register read is meter (0b0011 1111).
	static final byte KMPGetRegisters = 0x10;
	static final int KMPGetRegisterCountOffset = 2;
	
	static final int RegisterIdMeterNumber1 = 51;
	static final int RegisterIdMeterNumber2 = 52;
	static final int RegisterIdRTC = 1047;
	
	static final byte ExtKMPUnitRtc = 0x35;
	static final byte ExtKMPSizeRtc = 0x08;
	static final byte ExtKMPSiExRtc = 0x00;
	static final byte ExtKMPUnitMeterNumber = 0x00;
	static final byte ExtKMPSizeMeterNumber = 0x04;
	static final byte ExtKMPSiExMeterNumber = 0x00;
	
	static final int NotificationDataLength = 11;
	static final int PriorityOffset = 0;
	static final int VendorOffset = 1;
	static final int VersionOffset = 2;
	static final int DeviceTypeHiOffset = 2;
	static final int DeviceTypeLoOffset = 3;
	static final int DeviceIdOffset = 5;
	static final int IeeeAddrOffset = 3;
	
	/**
	 * Upper nibble of the shared byte, e.g. 0x23 gives version 2; getDeviceTypeHi returns the
	 * lower nibble, 3.
	 */
	static final int getNotificationVersion(byte versionTypeHiByte) {
		return (versionTypeHiByte & 0xF0) >> 4;
	}
	
	static final int getDeviceTypeHi(byte versionTypeHiByte) {
		return (versionTypeHiByte & 0x0F);
	}
	
	public enum NotificationPriority {
		SignOnPriority,
		EvtNotificationPriority,
		Unknown
	}
		
	/**
	 * Only 0x00 and 0x01 are recognised; every other value maps to Unknown.
	 */
	static final NotificationPriority getNotificationPriority(byte priorityByte) {
		NotificationPriority priority = NotificationPriority.Unknown;
		switch(priorityByte) {
		case 0x00:
			priority = NotificationPriority.SignOnPriority;
			break;
			
		case 0x01:
			priority =	NotificationPriority.EvtNotificationPriority;
			break;
			
		default:
			break;
		}
		return priority;
	}
	
	/**
	 * Perform framing overhead byte stuffing. If a special byte is spotted on the input stream
	 * then that special byte is replaced by an EscapeByte followed by the original special byte bitwise inverted.
	 * This allows framing of messages with a leading start byte and ending with a stop byte without the chance
	 * for a "parse error" on the rx.
	 * 
	 * iNPUT	Escaped chunk on-the-wire
	 * START	0x1B 0x7F
	 * STOP		0x1B 0xF2
	 * ESCAPE	0x1B 0xE4
	 * 
	 * The array parameter passed in should contain the payload to protect from the incidences
	 * of special bytes. It is assumed a payload starts at array[0].
	 */
	public static final byte[] byteStuff(byte[] payload)
	{
		// Worst case every byte is escaped, so twice the input length always suffices. An empty
		// payload gives an empty array.
		ByteBuffer protectedByteBuffer = ByteBuffer.allocate(payload.length * 2);

		byte currentByte;
		// Evaluate all input bytes and escape special bytes by their bitwise inversion.
		for( int ii = 0; ii < payload.length; ii ++ )
		{
			currentByte = payload[ii];
			
			if( 	currentByte == StartByteRequest
			|| 	currentByte == StartByteResponse
			|| 	currentByte == StopByte
			|| 	currentByte == UnknownSpecialByte
			|| 	currentByte == EscapeByte )
			{
				protectedByteBuffer.put(EscapeByte);// Add EscapeByte
				// The inverted values (0x7F, 0xBF, 0xF2, 0xF9, 0xE4) are none of the special
				// bytes, so the output never holds an unescaped special byte.
				protectedByteBuffer.put((byte) ~currentByte);// Add inverted special byte

			}
			else
			{
				protectedByteBuffer.put(currentByte);// Add un-escaped byte
			}
		}


		// Trim to the bytes actually written.
		return  Arrays.copyOf(protectedByteBuffer.array(),protectedByteBuffer.position());
	}

	/**
	 * Reverses the byte stuffing of the data between the StartByte and StopByte. The start and
	 * stop bytes must already have been stripped off.
	 *
	 * When an EscapeByte is found, the following byte is read and its bitwise inversion is
	 * stored. An EscapeByte at the very end of the data is dropped.
	 */
	public static final byte[] byteUnstuff(byte[] dataForUnstuffing )
	{
		// Output is never longer than the input, since an escape pair shrinks to one byte.
		ByteBuffer dataBytesUnstuffed =  ByteBuffer.allocate(dataForUnstuffing.length);

		for( int ii = 0; ii < dataForUnstuffing.length; ii ++ )
		{
			// An Escape byte means the following byte is the bitwise inversion of a special byte.
			if( dataForUnstuffing[ii] == EscapeByte)
			{
				ii++;
				if (ii >= dataForUnstuffing.length)
					break;
				// Any byte after an escape is inverted, whether or not it was a special byte.
				dataBytesUnstuffed.put((byte) ~dataForUnstuffing[ii]);
			}
			else
			{
				// Continue running string.
				dataBytesUnstuffed.put(dataForUnstuffing[ii]);
			}
		}

		return Arrays.copyOf(dataBytesUnstuffed.array(),dataBytesUnstuffed.position());
	}
}
