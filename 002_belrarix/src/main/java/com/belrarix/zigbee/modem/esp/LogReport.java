/*
 * Holds a log entry delivered in an ESP backend log-data message: a meter EUI-64 address, a
 * four-byte timestamp, an endpoint, a cluster id and a ZCL frame. _setFromBytes reads these in
 * that fixed order at fixed offsets and succeeds only if the trailing ZCL frame parses; the
 * setters let an entry be built by hand.
 */
package com.belrarix.zigbee.modem.esp;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.zcl.ZclFrame;

public class LogReport extends AbstractZigBeeModemMessage {

	private static final long serialVersionUID = 2218877706677439069L;

	private EUI64Address meterAddress;
	private long timestamp;
	private int endpointId;
	private int clusterId;
	private ZclFrame zclFrame;
	
	
	public int getClusterId() {
		return clusterId;
	}

	public void setClusterId(int clusterId) {
		this.clusterId = clusterId;
	}

	public int getEndpointId() {
		return endpointId;
	}

	public void setEndpointId(int endpointId) {
		this.endpointId = endpointId;
	}

	public EUI64Address getMeterAddress() {
		return meterAddress;
	}

	public void setMeterAddress(EUI64Address meterAddress) {
		this.meterAddress = meterAddress;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ZclFrame getZclFrame() {
		return zclFrame;
	}

	public void setZclFrame(ZclFrame zclFrame) {
		this.zclFrame = zclFrame;
	}

	
	@Override
	public int _byteCount() {
		// 15 is the fixed header: 8 address bytes, 4 timestamp bytes, 1 endpoint byte and 2
		// cluster bytes, plus the frame's own length when a frame is set.
		return 15 + (zclFrame != null ? zclFrame.byteCount() : 0);
	}

	@Override
	public boolean _setFromBytes(byte[] buffer, int fromPos) {
		meterAddress = EUI64Address.unmarshall(buffer, fromPos, false);
		fromPos += 8;

		// Only four bytes are read even though the field is a long.
		timestamp = Tools.getLongFromBytes(buffer, fromPos, 4, false);
		fromPos += 4;

		endpointId = Tools.uByteToInt(buffer[fromPos]);
		fromPos += 1;
		
		clusterId = Tools.getIntFromBytes(buffer, fromPos, 2, false);
		fromPos += 2;
		
		// The ZCL frame starts 15 bytes after the original fromPos; if unmarshall returns null the
		// whole parse fails, while the header fields above stay overwritten.
		zclFrame = ByteSerializer.unmarshall(buffer, fromPos, ZclFrame.class);
		
		return (zclFrame != null);
	}

	@Override
	public boolean _insertAsBytes(byte[] buffer, int fromPos) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ZigBeeModemMessageType getType() {
		return ZigBeeModemMessageType.ESPBackendLogData;
	}
	

	
}
