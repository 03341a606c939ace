/*
 * Models the modem's inbound inter-PAN data message as a response header followed by an enhanced
 * frame, each serialized by its own class. The underscored hooks write or read the two parts back
 * to back, so the header's byteCount fixes where the frame begins; both parts must be set before
 * writing.
 */
package com.belrarix.zigbee.modem.interpan;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class InterPANDataInMessage extends AbstractZigBeeModemMessage {

	private static final long serialVersionUID = 7543646189266511844L;
	
	private InterPANResponseHeader interPANResponseHeader;
	private InterPANEnhancedFrame interPANEnhancedFrame;

	@Override
	protected int _byteCount() {
		// The addition sits inside the else branch, so a missing header gives 0 even if a frame is
		// set; a 10-byte header with no frame gives 10.
		return interPANResponseHeader == null ? 0 : interPANResponseHeader.byteCount()
				+ (interPANEnhancedFrame == null ? 0 : interPANEnhancedFrame.byteCount());
	}

	@Override
	protected boolean _insertAsBytes(byte[] buffer, int fromPos) {
		// Writing needs both parts; the frame goes right after the header, at the offset moved on
		// by the header's byteCount.
		if (interPANResponseHeader == null || interPANEnhancedFrame == null)
			return false;
		
		if (!interPANResponseHeader.insertAsBytes(buffer, fromPos))
			return false;
		fromPos += interPANResponseHeader.byteCount();
		
		if (!interPANEnhancedFrame.insertAsBytes(buffer, fromPos))
			return false;
		fromPos += interPANEnhancedFrame.byteCount();
		
		return true;
	}

	@Override
	protected boolean _setFromBytes(byte[] buffer, int fromPos) {
		// Parsing mirrors writing; a null from either unmarshall fails the call, and the header
		// field may already have been replaced when the frame fails.
		interPANResponseHeader = ByteSerializer.unmarshall(buffer, fromPos, InterPANResponseHeader.class);
		if (null == interPANResponseHeader)
			return false;
		fromPos += interPANResponseHeader.byteCount();

		interPANEnhancedFrame = ByteSerializer.unmarshall(buffer, fromPos, InterPANEnhancedFrame.class);
		if (null == interPANEnhancedFrame)
			return false;
		fromPos += interPANEnhancedFrame.byteCount();
		
		return true;
	}

	@Override
	public ZigBeeModemMessageType getType() {
		return ZigBeeModemMessageType.InterpanDataIn;
	}

	public InterPANResponseHeader getInterPANResponseHeader() {
		return interPANResponseHeader;
	}

	public void setInterPANResponseHeader(
			InterPANResponseHeader interPANResponseHeader) {
		this.interPANResponseHeader = interPANResponseHeader;
	}

	public InterPANEnhancedFrame getInterPANEnhancedFrame() {
		return interPANEnhancedFrame;
	}

	public void setInterPANEnhancedFrame(
			InterPANEnhancedFrame interPANEnhancedFrame) {
		this.interPANEnhancedFrame = interPANEnhancedFrame;
	}


}
