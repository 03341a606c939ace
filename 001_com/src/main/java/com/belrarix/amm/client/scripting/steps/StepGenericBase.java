/*
 * Base for steps that send test application commands. getTestAppReq builds a TestApplicationFrame
 * from a command and a payload. getDevUtilsReq then places that frame in the wrapper selected by
 * StepTestModeReqType and wraps the result in a SmartAMM telegram. Subclasses can also receive the
 * owning sequence and a file logger through setters.
 */
package com.belrarix.amm.client.scripting.steps;

import com.belrarix.amm.client.logging.FileLogger;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SequenceStepBase;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.gatewayApp.GatewayAppMessage;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestApplicationCommand;
import com.belrarix.protocol.zigbee.modem.DevUtilLite;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.TxOptions;

/*
	Base step containing functions to generate the most common request
	 - Generic Dat Out
	 - Generic Dat Out Direct
	 - Test app req with Gw App
	 - Test app req with Dev Util Lite
 */
public abstract class StepGenericBase extends SequenceStepBase {

    /**
     * Chooses the wrapper in getDevUtilsReq. The last two values both use Generic Data Out on the
     * debug cluster and differ only in the direct flag.
     */
    public enum StepTestModeReqType {
        DevUtilsLite,
        GatewayApp,
        GenericDataOut,
        GenericDataOutDirect
    }
    /**
     * Null until setSequenceOfSteps is called.
     */
    protected SequenceOfSteps sequenceOfSteps;
    /**
     * Optional, and null unless a logger is set.
     */
    protected FileLogger fileLogger = null;
    public StepGenericBase(String name, String description) {
        super(name, description);
        // Every step built on this base allows two retransmissions.
        this.setMaxRetransmissions(2);
    }

    public void setSequenceOfSteps(SequenceOfSteps sequenceOfSteps) {
        this.sequenceOfSteps = sequenceOfSteps;
    }

    public void setFileLogger(FileLogger fileLogger) {
        this.fileLogger = fileLogger;
    }

    /**
     * Each of the four enum values produces a telegram, so the exception at the end is reached
     * only when requestType is null.
     */
    private SmartAMMTelegramProtocol getDevUtilsReq(EUI64Address dstAddress, StepTestModeReqType requestType, TestApplicationFrame payload) throws ProtocolPartException {
        Object o = null;

        if (requestType==StepTestModeReqType.DevUtilsLite) {
            o = new DevUtilLite();
            ((DevUtilLite)o).setPayload(payload);
        }
        else
        if (requestType==StepTestModeReqType.GatewayApp) {
            o=new GatewayAppMessage();
            ((GatewayAppMessage)o).setTestAppPayload(payload);
        }
        else
        if (requestType==StepTestModeReqType.GenericDataOut || requestType==StepTestModeReqType.GenericDataOutDirect) {
            // dstAddress is used only by the two Generic Data Out variants, and the DevUtilLite
            // and gateway app wrappers ignore it.
            o=getGenericDataOut(requestType, dstAddress, BelrarixUtilityClusterId.DebugCluster, payload);
        }

        if (o!=null) {
            SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
            tg.setSmartAMMPayload((IProtocolPart) o);

            // Only the gateway app variant is addressed to the gateway app SAP, and the others
            // keep the telegram's default destination.
            if (requestType==StepTestModeReqType.GatewayApp) {
                tg.setDestSAP(GatewaySapId.GwApp);
            }

            return tg;


        }
        throw new ProtocolPartException(ProtocolPartException.ErrorCode.GENERIC_ERROR, "Failed to set smartAMMPayload");

    }


    protected SmartAMMTelegramProtocol getTestAppReq(EUI64Address dstAddress, StepTestModeReqType requestType, TestApplicationCommand cmd, IProtocolPart payload) throws ProtocolPartException {
        TestApplicationFrame req = new TestApplicationFrame(true);
        req.setCommand(cmd);
        req.setPayload(payload, true);

        return getDevUtilsReq(dstAddress, requestType, req);
    }


    /**
     * Addresses the device by EUI and sets the direct flag only for GenericDataOutDirect.
     */
    private GenericDataOutMessage getGenericDataOut(StepTestModeReqType requestType, EUI64Address dstAddress, BelrarixUtilityClusterId clusterId, IProtocolPart payload) throws ProtocolPartException {
        GenericDataOutMessage dataOut = new GenericDataOutMessage();
        dataOut.setIsGenericDataOutDirect(requestType == StepTestModeReqType.GenericDataOutDirect);
        dataOut.setDestinationEUIAddress(dstAddress);

        dataOut.setDevUtilPayload(payload, clusterId);

        dataOut.setBelrarixSourceEndPoint(BelrarixEndpoint.DP_Generic_EP);
        TxOptions txOptions = new TxOptions();
        // APS acknowledgement is turned off for these test requests, and no security option is set
        // here.
        txOptions.setApsAck(false);
        dataOut.setTxOptions(txOptions);
        return dataOut;
    }


}
