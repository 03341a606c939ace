/*
 * Reads the trust center table into a map from EUI64 address to network address. The sequence
 * first asks the device at network address 0000 for its EUI and records it, then requests table
 * entries in pages of four. Each full page appends another paging step at the next offset, and a
 * short or empty page ends the paging. The sequence wraps itself in a GenericSequenceTask, so run
 * blocks until the executer reports completion, and both step classes write into the enclosing
 * instance's shared tcMap.
 */
package com.belrarix.amm.client.scripting.sequence;

import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SequenceStepBase;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryResponse;
import com.belrarix.protocol.zigbee.trustcenter.resources.TrustCenterTableEntry;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrRequest;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrResponse;
import com.belrarix.protocol.zigbee.zdp.ZDPStatusResponse;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;
import com.belrarix.protocol.zigbee.zdp.resources.ZDPRequestType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadTrustCenterSequence extends SequenceOfSteps implements Runnable {

    private GenericSequenceTask sequenceTask;
    private Map<EUI64Address, ZigBeeNetworkAddress> tcMap;

    public ReadTrustCenterSequence(){
        setName("Read Trust Center");
        setDescription("Reads out all the entries in the Trust Center");

        // Order matters: the TC's own entry is recorded before paging starts at offset 0 with a
        // page size of 4.
        add(new GetTCEui());
        add(new GetTCEntryStep(4, 0));
        tcMap = new HashMap<>();
        sequenceTask = new GenericSequenceTask(this);
    }

    /**
     * Returns the live map, not a copy, and it fills while the sequence runs.
     */
    public Map<EUI64Address, ZigBeeNetworkAddress> getTrustCenterEntriesList()
    {
        return tcMap;
    }

    /**
     * Clears both the map and the task's status so the instance can run again. Without the status
     * reset, the task's wait loop would return at once.
     */
    public void resetTrustCenterEntriesList()
    {
        tcMap.clear();
        sequenceTask.reset();
    }

    public void run(){

        sequenceTask.run();
    }

    /**
     * Runs synchronously on the calling thread. Returns null for any final status other than
     * Completed, and also when no executer was set, because the status then stays null.
     */
    public static Map<EUI64Address, ZigBeeNetworkAddress> getTrustCenterEntries() {
        ReadTrustCenterSequence sequence = new ReadTrustCenterSequence();

        sequence.run();

        if(sequence.sequenceTask.getCompletionStatus()==ISequenceRunner.SequenceRunEvent.Completed)
        {
            return sequence.getTrustCenterEntriesList();
        }
        else
        {
            return null;
        }
    }

    class GetTCEntryStep extends SequenceStepBase {
        /**
         * Page size, meaning how many entries each request asks for.
         */
        private int numberOfEntries;
        /**
         * Offset of the first entry this request asks for.
         */
        private int entryNumber;

        protected GetTCEntryStep(int numberOfEntries, int entryNumber) {
            super("Get Trust Center Entry", "Get " + numberOfEntries + " entries from offset " + entryNumber);
            this.numberOfEntries = numberOfEntries;
            this.entryNumber = entryNumber;
        }

        @Override
        public IProtocolPart telegramToTransmit() throws SequenceException {
            TrustCenterGetEntryRequest req = new TrustCenterGetEntryRequest();
            req.setNumberOfEntries(numberOfEntries);
            req.setEntryNumber(entryNumber);

            SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
            tg.setSmartAMMPayload(req);
            return tg;
        }

        @Override
        public ProtocolPartFilter getReceiveFilter() {
            ProtocolPartFilter myFilter = new ProtocolPartFilter("TC Get Entry Rsp Filter");
            myFilter.addProtocolPartClassToFilter(TrustCenterGetEntryResponse.class);
            return myFilter;
        }

        @Override
        public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws
                SequenceException {
            try {
                // The map is keyed by EUI, so a duplicate EUI overwrites the earlier network
                // address.
                List<IProtocolPart> tcEntries = filter.getProtocolParts(TrustCenterTableEntry.class);
                if (tcEntries != null && !tcEntries.isEmpty()) {
                    for (IProtocolPart entry : tcEntries) {
                        if (entry instanceof TrustCenterTableEntry) {
                            TrustCenterTableEntry tcEntry = (TrustCenterTableEntry) entry;
                            tcMap.put(tcEntry.getMacAddress(), tcEntry.getNwkAddress());
                        } else {
                            // A part of any other type fails the step, and entries already stored
                            // stay in the map.
                            throw new SequenceException("Got invalid protocol part. Excepted a TrustCenterTableEntry");
                        }
                    }
                    // A full page means more entries may follow, so the next page is queued at
                    // offset entryNumber + numberOfEntries. For example, step (4, 0) receiving 4
                    // entries queues (4, 4), while receiving 3 ends the paging.
                    if (tcEntries.size() == numberOfEntries) {
                        ReadTrustCenterSequence.this.appendDynamicStep(
                                new GetTCEntryStep(numberOfEntries, numberOfEntries + entryNumber));
                    }
                }
            } catch (ProtocolPartException ex) {
                throw new SequenceException(ex);
            }
        }
    }

    /**
     * Asks the device at network address 0000 for its IEEE address with a ZDP IEEE address request
     * sent inside a Generic Data Out message.
     */
    public class GetTCEui extends SequenceStepBase {

        private ZigBeeNetworkAddress tcNwkAddr = ZigBeeNetworkAddress.unmarshall("0000");
        public GetTCEui() {
            super("Get TC EUI", "Gets the EUI of the TC");
        }

        @Override
        public IProtocolPart telegramToTransmit() throws SequenceException {

            ZDPIEEEAddrRequest ieeeReq = new ZDPIEEEAddrRequest(ZDPMessageTypes.IEEE_addr_req, true);
            // Every request from this step carries the same fixed transaction sequence number.
            ieeeReq.setTransactionSequenceNo(42);
            ieeeReq.setNwkOfInterest(tcNwkAddr);
            // Asks for a single device response only, starting at index 0.
            ieeeReq.setRequestType(ZDPRequestType.SingleDeviceResponse);
            ieeeReq.setStartIndex(0);

            GenericDataOutMessage dataOut = new GenericDataOutMessage();
            dataOut.setDestinationNetworkAddress(tcNwkAddr, AddressMode.Network);
            TxOptions txOptions = new TxOptions();
            // Security is turned off in the TX options for this request.
            txOptions.setSecEnabled(false);
            dataOut.setTxOptions(txOptions);

            try {
                dataOut.setZdpPayload(ieeeReq);
            } catch (ProtocolPartException ex) {
                throw new SequenceException(ex);
            }

            SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
            tg.setSmartAMMPayload(dataOut);
            return tg;
        }

        @Override
        public ProtocolPartFilter getReceiveFilter() {
            ProtocolPartFilter myFilter = new ProtocolPartFilter("IEEE Addr Req Response Filter");
            // Matches on the IEEE_addr_rsp cluster id as two bytes plus a Success status, so a
            // failed response does not satisfy the step.
            byte[] zdpClusterId = Tools.intToBytes(ZDPMessageTypes.IEEE_addr_rsp.intValue(), 2, false);
            myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, zdpClusterId);
            myFilter.addFieldValueToFilter(ZDPStatusResponse.FieldId.STATUS, ZigbeeStatus.Success.value());
            return myFilter;
        }

        @Override
        protected void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws
                SequenceException {
            try {
                ZDPIEEEAddrResponse rsp = filter.getProtocolPart(ZDPIEEEAddrResponse.class);

                // Stores the TC under the fixed network address 0000 it was queried at.
                tcMap.put(rsp.getIEEEAddressRemoteDevice(), tcNwkAddr);
            } catch (ProtocolPartException ex) {
                throw new SequenceException(ex);
            }
        }
    }

}
