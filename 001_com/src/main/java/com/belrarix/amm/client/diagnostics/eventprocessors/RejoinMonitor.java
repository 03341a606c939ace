/*
 * Treats every RX event as a rejoin report. It pulls the trust-center update-device part out of
 * the received telegram and records the time, the reported parent address and status, and a
 * running count. If that part cannot be retrieved, a warning is logged and the recorded values
 * stay as they were. The state is shown as a four-column row coloured by the last rejoin time.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterUpdateDeviceMessage;
import com.belrarix.zigbee.trustcenter.TrustCenterDeviceStatus;

import java.awt.Color;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RejoinMonitor extends DefaultEventProcessorRow {
	private static final Logger log = LoggerFactory.getLogger(RejoinMonitor.class);

	private Date lastRejoinTime = null;
	private EUI64Address lastParent = null;
	private TrustCenterDeviceStatus lastStatus = null;
	private int rejoinCnt = 0;

	public RejoinMonitor(DataPointMonitor parent) {
		super(parent);
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case RX:
			try {
				// The catch shows this lookup can throw ProtocolPartException; all fields below
				// are assigned only after it returns, so a failed lookup never leaves a
				// half-updated record.
				TrustCenterUpdateDeviceMessage tc =
						event.source.getProtocolPart(TrustCenterUpdateDeviceMessage.class);
				
				lastRejoinTime = new Date(event.timestamp);
				lastParent = tc.getParentAddress();
				lastStatus = tc.getStatus();
				
				// The count rises only for RX events whose telegram carried the update-device
				// part.
				rejoinCnt++;
				
				dataUpdated();
				
			} catch (ProtocolPartException ex) {
				log.warn("Failed to retrieve TC Update device from received telegram - check configuration");
			}
			break;
		default:
			// Non-RX events change no state but still notify listeners, whereas an RX with a
			// failed lookup does not.
			dataUpdated();
			break;
		}
	}

	@Override
	public void reset() {
		lastRejoinTime = null;
		lastParent = null;
		lastStatus = null;
		rejoinCnt = 0;
		dataUpdated();
	}

	final static String LAST_REJOIN_TIME = "Last Rejoin";
	final static String LAST_PARENT = "Last Parent";
	final static String LAST_STATUS = "Last Status";
	final static String REJOIN_COUNT = "Rejoin Cnt";

	final static String[] columnNames = { LAST_REJOIN_TIME, LAST_PARENT,
			LAST_STATUS, REJOIN_COUNT };

	@Override
	public String getTableName() {
		return "Rejoin Monitor";
	}

	@Override
	public String getProcessorColumnName(int columnIndex) {
		if (columnIndex < getProcessorColumnCount())
			return columnNames[columnIndex];
		return "N/A";
	}

	@Override
	public int getProcessorColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getProcessorValueAt(int columnIndex) {
		String id = getProcessorColumnName(columnIndex);
		
		if (id.equals(LAST_REJOIN_TIME)) {
			return lastRejoinTime;
		}
		if (id.equals(LAST_PARENT)) {
			// The address object itself is returned; how it is rendered is left to the table.
			return lastParent;
		}
		if (id.equals(LAST_STATUS)) {
			return lastStatus;
		}
		if (id.equals(REJOIN_COUNT)) {
			return rejoinCnt;
		}

		return null;
	}
	
	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		// All columns share one colour, derived from the time of the last rejoin.
		return getBackgroundColorFromLastFailure(lastRejoinTime);
	}

}
