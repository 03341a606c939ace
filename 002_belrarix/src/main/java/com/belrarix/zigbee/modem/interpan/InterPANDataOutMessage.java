/*
 * Models the outgoing inter-PAN data message sent to the modem as a request header followed by an
 * enhanced frame, each serialized by its own class. The underscored hooks write or read the two
 * parts back to back, so the header's byteCount fixes where the frame begins; both parts must be
 * set before writing.
 */
package com.belrarix.zigbee.modem.interpan;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class InterPANDataOutMessage extends AbstractZigBeeModemMessage {

	private static final long serialVersionUID = 7543646189266511841L;
	
	private InterPANRequestHeader interPANRequestHeader;
	private InterPANEnhancedFrame interPANEnhancedFrame;

	@Override
	protected int _byteCount() {
		// The addition sits inside the else branch, so a missing header gives 0 even if a frame is
		// set; a header of 12 bytes and a frame of 20 give 32.
		return interPANRequestHeader == null ? 0 : interPANRequestHeader.byteCount()
				+ (interPANEnhancedFrame == null ? 0 : interPANEnhancedFrame.byteCount());
	}

	@Override
	protected boolean _insertAsBytes(byte[] buffer, int fromPos) {
		// Writing needs both parts; the frame goes right after the header, at the offset moved on
		// by the header's byteCount.
		if (interPANRequestHeader == null || interPANEnhancedFrame == null)
			return false;
		
		if (!interPANRequestHeader.insertAsBytes(buffer, fromPos))
			return false;
		fromPos += interPANRequestHeader.byteCount();
		
		if (!interPANEnhancedFrame.insertAsBytes(buffer, fromPos))
			return false;
		fromPos += interPANEnhancedFrame.byteCount();
		
		return true;
	}

	@Override
	protected boolean _setFromBytes(byte[] buffer, int fromPos) {
		// Parsing mirrors writing; a null from either unmarshall fails the call, and the header
		// field may already have been replaced when the frame fails.
		interPANRequestHeader = ByteSerializer.unmarshall(buffer, fromPos, InterPANRequestHeader.class);
		if (null == interPANRequestHeader)
			return false;
		fromPos += interPANRequestHeader.byteCount();

		interPANEnhancedFrame = ByteSerializer.unmarshall(buffer, fromPos, InterPANEnhancedFrame.class);
		if (null == interPANEnhancedFrame)
			return false;
		fromPos += interPANEnhancedFrame.byteCount();
		
		return true;

	}

	@Override
	public ZigBeeModemMessageType getType() {
		return ZigBeeModemMessageType.InterPANDataOut;
	}

	public InterPANRequestHeader getInterPANRequestHeader() {
		return interPANRequestHeader;
	}

	public void setInterPANRequestHeader(
			InterPANRequestHeader interPANRequestHeader) {
		this.interPANRequestHeader = interPANRequestHeader;
	}

	public InterPANEnhancedFrame getInterPANEnhancedFrame() {
		return interPANEnhancedFrame;
	}

	public void setInterPANEnhancedFrame(
			InterPANEnhancedFrame interPANEnhancedFrame) {
		this.interPANEnhancedFrame = interPANEnhancedFrame;
	}
	
}
