/*
 * Sends a ZCL configure reporting request for one attribute to one device, identified by EUI64
 * address, endpoint and profile, and waits for a matching successful response. telegramToTransmit
 * nests a ConfigureReportingRecord in a ZclFrame, the frame in a Generic Data Out message, and
 * that message in a SmartAMM telegram. getReceiveFilter accepts only responses from the same
 * source address that carry Success status for the same attribute id.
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
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.protocol.zigbee.zcl.ConfigureReportingRecord;
import com.belrarix.protocol.zigbee.zcl.ConfigureReportingResponseRecord;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

public class StepConfigureReporting extends SequenceStepBase {

	/**
	 * Static, so all instances share this counter and it advances each time a request is built.
	 */
	private static int zclTransSeqNo = 0x2a;
	private EUI64Address addr;
	private BelrarixEndpoint endpoint;
	private ProfileIDs profileId;
	private ZclAttribute attr;
	private ManufacturerCode mfgCode;
	private int maxReportingInterval;
    /**
     * Defaults to false and must be set before the telegram is built to take effect.
     */
    private boolean sendDirect = false;

	public StepConfigureReporting(EUI64Address addr, BelrarixEndpoint endpoint, ProfileIDs profileId,
								  ZclAttribute attr, ManufacturerCode mfgCode, int maxReportingInterval) {
		super("Configure reporting", "");
		this.addr = addr;
		this.endpoint = endpoint;
		this.profileId = profileId;
		this.attr = attr;
		this.mfgCode = mfgCode;
		this.maxReportingInterval = maxReportingInterval;
	}

    public void setSendDirect(boolean sendDirect){
        this.sendDirect = sendDirect;
    }

	@Override
	public IProtocolPart telegramToTransmit() throws SequenceException {
		ConfigureReportingRecord confReportReq = new ConfigureReportingRecord();
        confReportReq.setAttribute(attr);
        confReportReq.setReportingDirection(ZclReportingDirection.AttributeReported);
        // The minimum interval and reportable change are fixed at 0, and only the maximum interval
        // comes from the caller.
        confReportReq.setMinReportingInterval(0);
        confReportReq.setMaxReportingInterval(maxReportingInterval);
        confReportReq.setReportableChange(0L);
        confReportReq.setDirection(ZclFrameControl.Direction.client2server);

        ZclFrame zclFrame = new ZclFrame();
        // Post-increment: the first request built by any instance carries 0x2a, the next one 0x2b,
        // and so on.
        zclFrame.setTransactionSeqNo(zclTransSeqNo++);
        try {
            zclFrame.setPayload(confReportReq);
        } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
        }
        zclFrame.setManufacturerCode(mfgCode);

        GenericDataOutMessage dataOut = new GenericDataOutMessage();
        dataOut.setIsGenericDataOutDirect(sendDirect);
        dataOut.setDestinationEUIAddress(addr);
        dataOut.setBelrarixDestinationEndPoint(endpoint);
        dataOut.setProfileId(profileId);
        dataOut.setBelrarixSourceEndPoint(BelrarixEndpoint.DP_Generic_EP);
        TxOptions txOptions = new TxOptions();
        // An APS acknowledgement is requested, and security is enabled only for the Smart Energy
        // profile.
        txOptions.setApsAck(true);
        txOptions.setSecEnabled(profileId.equals(ProfileIDs.SmartEnergy));
        dataOut.setTxOptions(txOptions);


        try{
            dataOut.setZclPayload(zclFrame);
        } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
        }

        SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
        tg.setSmartAMMPayload(dataOut);
        return tg;
	}

	@Override
	public ProtocolPartFilter getReceiveFilter() {
		ProtocolPartFilter myFilter = new ProtocolPartFilter("Bind Response Filter");
		// The attribute id is encoded as two bytes so it can be compared with the ATTRIBUTE_ID
		// field of the response record.
		byte[] attrId = Tools.intToBytes(attr.value(), 2, false);
		// All three field conditions must match: source address equal to the target EUI, Success
		// status, and the same attribute id.
		myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, addr.toByteArray(false));
		myFilter.addFieldValueToFilter(ConfigureReportingResponseRecord.FieldId.STATUS, ZclStatus.Success.value());
		myFilter.addFieldValueToFilter(ConfigureReportingResponseRecord.FieldId.ATTRIBUTE_ID, attrId);
		return myFilter;
	}
}
