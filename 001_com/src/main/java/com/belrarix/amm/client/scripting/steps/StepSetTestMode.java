/*
 * Sequence step that switches a device into TestModeAllowRunApp. It sends a SetTestMode
 * test-application request built by getTestAppReq for the given request type. The step completes
 * on a response carrying the SetTestMode command and a Success status. StepGetDebugLog queues this
 * step ahead of a retried read.
 */
package com.belrarix.amm.client.scripting.steps;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.zigbee.devutil.testapp.SetTestModeReq;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationResponse;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestApplicationCommand;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigbeeStatus;

public class StepSetTestMode extends StepGenericBase {
	
	private StepTestModeReqType requestType;
	private EUI64Address dstAddress;
	
	public StepSetTestMode(EUI64Address dstAddress, 
			StepTestModeReqType requestType) {
		
		super("Set Device in Test Mode", "Sets the device in test mode");
		
		this.requestType = requestType;
		this.dstAddress = dstAddress;
	}
	
	@Override
	public IProtocolPart telegramToTransmit() throws SequenceException {

		SetTestModeReq testModeReq = new SetTestModeReq();
		testModeReq.setTestMode(TestMode.TestModeAllowRunApp);
		
		try {
			return getTestAppReq(dstAddress, requestType, 
					TestApplicationCommand.SetTestMode, testModeReq);
		} catch (ProtocolPartException ex) {
			throw new SequenceException(ex);
		}
	}
	
	@Override
	public ProtocolPartFilter getReceiveFilter() { 
		ProtocolPartFilter myFilter = new 
				ProtocolPartFilter("Set Test Mode Filter");
		// Both the command value and a Success status must match. No source address is added,
		// unlike in the debug log filter.
		myFilter.addFieldValueToFilter(TestApplicationFrame.FieldId.COMMAND, 
				TestApplicationCommand.SetTestMode.value());
		myFilter.addFieldValueToFilter(
				TestApplicationResponse.FieldId.STATUS,
				ZigbeeStatus.Success.value());
		return myFilter;
	}
}
