/*
 * Carries the single status byte the modem returns to confirm an outgoing inter-PAN data message,
 * kept as an int and mappable to a ZigbeeStatus.
 */
package com.belrarix.zigbee.modem.interpan;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class InterPANDataOutConfirmMessage extends AbstractZigBeeModemMessage {

	private static final long serialVersionUID = 3738724114263967778L;
	
	private int status;


	@Override
	protected int _byteCount() {
		return 1;
	}

	@Override
	protected boolean _insertAsBytes(byte[] buffer, int fromPos) {
		// Written as one byte, so only statuses 0 to 255 round-trip through _setFromBytes.
		System.arraycopy(Tools.intToBytes(getStatus(), 1, true), 0, buffer, fromPos, 1);
		++fromPos;
		
		return true;
	}

	@Override
	protected boolean _setFromBytes(byte[] buffer, int fromPos) {
		// Read unsigned, e.g. 0x80 gives 128.
		setStatus(Tools.uByteToInt(buffer[fromPos++]));
		
		return true;
	}

	@Override
	public ZigBeeModemMessageType getType() {
		return ZigBeeModemMessageType.InterPANDataOutConfirm;
	}
	
	public ZigbeeStatus getZigbeeStatus() {
		return ZigbeeStatus.typeof(status);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
