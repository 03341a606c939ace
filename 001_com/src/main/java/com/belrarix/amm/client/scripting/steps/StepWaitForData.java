/*
 * Step that waits for generic data from a single source address. It overrides only the receive
 * filter, which matches on the source address. It sets the timeout from its argument and allows no
 * retransmissions.
 */
package com.belrarix.amm.client.scripting.steps;

import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.zigbee.EUI64Address;

public class StepWaitForData extends StepGenericBase {

	private EUI64Address srcAddress;
	public StepWaitForData(EUI64Address srcAddress,
			int timeoutInterval) {
		super("Wait for data",
				"Wait for generic data in from " + srcAddress);
		this.srcAddress = srcAddress;
		
		setTimeoutInterval(timeoutInterval);
		setMaxRetransmissions(0);
	}
	
	@Override
	public ProtocolPartFilter getReceiveFilter() {
		ProtocolPartFilter myFilter = new ProtocolPartFilter(
				"Wait for generic data in");

		// Only the source address is checked, so any generic data from that device matches,
		// whatever its cluster or content.
		myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS,
				srcAddress.toByteArray(false));
		return myFilter;
	}
}
