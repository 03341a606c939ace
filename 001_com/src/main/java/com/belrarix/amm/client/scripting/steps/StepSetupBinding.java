/*
 * Asks a remote device to bind or unbind a cluster from its own endpoint to an endpoint on the
 * gateway. A ZDP Bind_req or Unbind_req is placed in a GenericDataOutMessage addressed to the
 * remote device, with APS ack on and security off, and wrapped in a SmartAMM telegram. The receive
 * filter waits for the matching Bind_rsp or Unbind_rsp from that device with a Success status.
 */
package com.belrarix.amm.client.scripting.steps;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceStepBase;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zdp.ZDPBindEntry;
import com.belrarix.protocol.zigbee.zdp.ZDPStatusResponse;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

public class StepSetupBinding extends SequenceStepBase {

	/**
	 * Static, so all instances share one counter, starting at 42. Each telegramToTransmit call
	 * takes the current value and then increments it.
	 */
	private static int transactionSeqNo = 42;
	
	/**
	 * Selects Bind_req/Bind_rsp when true and Unbind_req/Unbind_rsp when false, in both the
	 * request and the filter.
	 */
	private boolean bind;
	
	private EUI64Address gwAddr;
	private EUI64Address remoteAddr;
	private BelrarixEndpoint remoteEndpoint;
	private ZclClusterId clusterId;
	private BelrarixEndpoint gwEndpoint = 
			BelrarixEndpoint.DP_StdBackend_EP;
	/**
	 * Passed unchanged to setIsGenericDataOutDirect on each transmitted message.
	 */
	private boolean sendDirect = false;
	
	public StepSetupBinding(boolean bind,
			EUI64Address gwAddr, EUI64Address remoteAddr,
			BelrarixEndpoint remoteEndpoint, ZclClusterId clusterId) {
		
		super("Setup binding", "Sets up a binding from the remote device to the GW");
		
		this.bind = bind;
		this.gwAddr = gwAddr;
		this.remoteAddr = remoteAddr;
		this.remoteEndpoint = remoteEndpoint;
		this.clusterId = clusterId;
	}
	public void setGWEndpoint(BelrarixEndpoint gwEndpoint) {
		this.gwEndpoint = gwEndpoint;
	}
	
	public void setSendDirect(boolean sendDirect) {
		this.sendDirect = sendDirect;
	}
	@Override
	public IProtocolPart telegramToTransmit() throws SequenceException {
		
		ZDPBindEntry bindReq = new ZDPBindEntry(
				bind ? ZDPMessageTypes.Bind_req : ZDPMessageTypes.Unbind_req
				, true);
		
		bindReq.setClusterID(clusterId.value());
		// The binding points at the gateway, while the message itself is addressed to remoteAddr,
		// the device whose binding is being set.
		bindReq.setDestinationEUIAddress(gwAddr);
		bindReq.setBelrarixDestinationEndPoint(gwEndpoint);
		bindReq.setBelrarixSourceEndPoint(remoteEndpoint);
		bindReq.setSourceAddress(remoteAddr);
		bindReq.setTransactionSequenceNo(transactionSeqNo++);
		
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setIsGenericDataOutDirect(sendDirect);
		dataOut.setDestinationEUIAddress(remoteAddr);
		TxOptions txOptions = new TxOptions();
		txOptions.setApsAck(true);
		txOptions.setSecEnabled(false);
		dataOut.setTxOptions(txOptions);
		
		try {
			dataOut.setZdpPayload(bindReq);
		} catch (ProtocolPartException ex) {
			throw new SequenceException(ex);
		}
		
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		return tg;
	}
	
	@Override
	public ProtocolPartFilter getReceiveFilter() {
		ProtocolPartFilter myFilter = new ProtocolPartFilter(
				"Bind Response Filter");

		// The response cluster id is converted to a two-byte array so it can be compared as raw
		// bytes. The source address below uses the same toByteArray(false) form.
		byte[] zdpClusterId = Tools.intToBytes(bind ? 
				ZDPMessageTypes.Bind_rsp.intValue() : 
					ZDPMessageTypes.Unbind_rsp.intValue(), 2, false);
		
		myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, 
				zdpClusterId);
		myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS,
				remoteAddr.toByteArray(false));

		// An error status in the response does not match, so such a response does not complete the
		// step.
		myFilter.addFieldValueToFilter(ZDPStatusResponse.FieldId.STATUS,
				ZigbeeStatus.Success.value());

		return myFilter;
	}
}
