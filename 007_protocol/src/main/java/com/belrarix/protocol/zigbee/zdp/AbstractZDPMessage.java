package com.belrarix.protocol.zigbee.zdp;

import java.util.Arrays;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP frame, the APS payload of a message to or from a device's ZDO endpoint (ZigBee
 * specification): the transaction sequence number, then the fields of the message type, which is
 * the APS cluster id. Built as it is, it is the frame of a message type that has no part of its
 * own, its data kept raw.
 */
public class AbstractZDPMessage extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a ZDP frame. */
	public enum FieldId implements IFieldId {
		TRANSACTION_SEQUENCE_NO, DATA
	}

	private final ZDPMessageTypes messageType;

	/**
	 * @param isRequest false for the response to a request type
	 */
	public AbstractZDPMessage(ZDPMessageTypes messageType, boolean isRequest) {
		this(messageType, isRequest, new ZDPMessageTypes[0]);
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}

	/**
	 * @param layouts the message types the subclass lays out
	 * @throws IllegalArgumentException for another message type
	 */
	protected AbstractZDPMessage(ZDPMessageTypes messageType, boolean isRequest, ZDPMessageTypes... layouts) {
		super("ZDP " + messageType(messageType, isRequest));
		this.messageType = messageType(messageType, isRequest);
		if (layouts.length > 0 && !Arrays.asList(layouts).contains(this.messageType)) {
			throw new IllegalArgumentException("No " + getClass().getSimpleName() + " for " + this.messageType);
		}
		field(FieldId.TRANSACTION_SEQUENCE_NO, "Transaction sequence number", 1, Format.UNSIGNED);
	}

	/**
	 * @return the type, or the type of its response when it is a request type and isRequest is
	 *         false
	 */
	static ZDPMessageTypes messageType(ZDPMessageTypes type, boolean isRequest) {
		if (type == null) {
			return ZDPMessageTypes.Unknown;
		}
		return isRequest || type == ZDPMessageTypes.Unknown ? type : ZDPMessageTypes.typeof(type.intValue() | 0x8000);
	}

	/**
	 * @return the message type, the APS cluster the frame goes with
	 */
	public ZDPMessageTypes getZdpMessageType() {
		return messageType;
	}

	public void setTransactionSequenceNo(int transactionSequenceNo) {
		setLong(FieldId.TRANSACTION_SEQUENCE_NO, transactionSequenceNo);
	}
}
