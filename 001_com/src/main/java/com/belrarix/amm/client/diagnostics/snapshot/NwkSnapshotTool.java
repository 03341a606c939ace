/*
 * Collects a snapshot of a ZigBee network into an NwkSnapshot and saves it as XML. takeSnapshot
 * builds two copies of the snapshot request, one broadcast and one to the coordinator, then calls
 * parseSnapshot, sends both copies and a gateway announce request, and starts a trust center
 * read-out on its own thread. parseSnapshot creates the one active instance, which registers four
 * telegram filters with TelegramReceiver and fills the snapshot from each match. A daemon timer
 * stops collection after the response timeout, and partial responses extend it. Stopping removes
 * the filters, writes the file and notifies the listener. The static singleton field is changed
 * only while holding the class lock.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.amm.client.IFilteredTelegramHandler;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.amm.client.scripting.sequence.ReadTrustCenterSequence;
import com.belrarix.amm.common.DaemonThreadFactory;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.GatewayDeviceAnnounce;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.amm.gateway.resources.SmartAMMOptions;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.protocol.zigbee.trustcenter.resources.TrustCenterTableEntry;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotReq;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotRsp;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources.NeighborRssiRecord;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources.RouteRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is able to take and parse ZigBee network snapshots for a Belrarix ZigBee gateway. It should be used as
 * follows.<br><br>
 * <ul>
 * <li>First invoke the static takeSnapshot method with an outgoing telegram transmitter instance. This will
 * prepare snapshot parsing and transmit the necessary packets to take a snapshot of the network.</li>
 * <li>After the response timeout expires the NwkSnapshot object will be stored in an XML file in the given
 * directory and snapshotDone of the given SnapshotStatusListener will be invoked.</li>
 * <li>Optionally the parsing can be prematurely aborted by calling stopSnapshotParsing. If this is done the
 * snapshotDone of the given SnapshotStatusListener will be invoked.</li>
 * </ul>
 */
public class NwkSnapshotTool implements IFilteredTelegramHandler {
    private static Logger log = LoggerFactory.getLogger(NwkSnapshotTool.class);
    /**
     * One single-threaded executor shared by every instance, so all stop timers run in order on
     * one daemon thread and never keep the JVM alive.
     */
    private static ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("nwk-snapshot-tool"));
    /**
     * The destination of the coordinator copy of the request, and the network address under which
     * the gateway's EUI64 is recorded when its announce arrives.
     */
    private static ZigBeeNetworkAddress coordinatorAddress = ZigBeeNetworkAddress.unmarshall("0000");
    /**
     * The network-mode destination of the broadcast copy built in getSnapshotTelegram.
     */
    private static ZigBeeNetworkAddress broadcastAddress = ZigBeeNetworkAddress.unmarshall("FCFF");
    /**
     * Extra seconds added to both the first timeout and every extension, giving late packets more
     * time before the timer saves the snapshot.
     */
    private static int timeoutSlack = 15;
    /**
     * The one active collector, or null. parseSnapshot replaces it and stopSnapshotParsing clears
     * it. A timer task acts only if its own instance is still stored here.
     */
    private static NwkSnapshotTool singleton = null;

    /**
     * Seconds, taken from the request's max response delay. It sets the first stop time.
     */
    private int responseTimeout;
    /**
     * Seconds, taken from the request's inter-packet delay. It is used only to extend the timer
     * while a device's response is incomplete.
     */
    private int interpacketTimeout;
    /**
     * The pending stop task, or null when none is scheduled. It is read and replaced only inside
     * synchronized instance methods.
     */
    private ScheduledFuture<?> timeoutTimer = null;
    private File snapshotDir;
    private SnapshotStatusListener listener;
    private NwkSnapshot snapshot;
    /**
     * handleMatchingFilter compares filters by reference, so these exact objects must be the ones
     * registered here and removed in stopAndSaveSnapshot.
     */
    private ProtocolPartFilter snapshotReqFilter;
    private ProtocolPartFilter gwAnnounceFilter;
    private ProtocolPartFilter tcDeviceFilter;
    private ProtocolPartFilter snapshotRspFilter;

    private NwkSnapshotTool(int responseTimeout, int interpacketTimeout, File snapshotDir, SnapshotStatusListener listener) {
        this.responseTimeout = responseTimeout;
        this.interpacketTimeout = interpacketTimeout;
        this.snapshotDir = snapshotDir;
        this.listener = listener;
    }

    /**
     * Starts listening for a snapshot by registering telegram filters and starting the response timeout timer.
     */
    public void startListeningForSnapshot() {
        // A fresh snapshot for each listening period. stopAndSaveSnapshot later reads its gateway
        // and timestamp for the file name.
        snapshot = new NwkSnapshot();
        snapshotReqFilter = new ProtocolPartFilter("Snapshot Req Filter");
        snapshotReqFilter.addProtocolPartClassToFilter(ZclFrame.class);
        snapshotReqFilter.addProtocolPartClassToFilter(RssiRouteSnapshotReq.class);
        // Unlike the other three, this filter is registered as a transmission filter. Its match
        // supplies the snapshot's timestamp and ZCL transaction number.
        TelegramReceiver.getInstance().addTransmissionFilter(snapshotReqFilter, this);

        gwAnnounceFilter = new ProtocolPartFilter("GW Announce Filter");
        gwAnnounceFilter.addProtocolPartClassToFilter(GatewayDeviceAnnounce.class);
        TelegramReceiver.getInstance().addFilter(gwAnnounceFilter, this);

        tcDeviceFilter = new ProtocolPartFilter("TC Get Entry Rsp Filter");
        tcDeviceFilter.addProtocolPartClassToFilter(TrustCenterTableEntry.class);
        TelegramReceiver.getInstance().addFilter(tcDeviceFilter, this);

        snapshotRspFilter = new ProtocolPartFilter("Snapshot Rsp Filter");
        snapshotRspFilter.addProtocolPartClassToFilter(GenericDataInMessage.class);
        snapshotRspFilter.addProtocolPartClassToFilter(RssiRouteSnapshotRsp.class);
        TelegramReceiver.getInstance().addFilter(snapshotRspFilter, this);

        // For example, a response timeout of 30 schedules the automatic stop 45 seconds from now.
        startTimeoutTimer(responseTimeout + timeoutSlack);
    }

    /**
     * Stops registered telegram filters, stops timeout timer, saves any retrieved snapshot and calls snapshotDone
     * of any registered SnapshotStatusListener.
     */
    public void stopAndSaveSnapshot() {
        // Cancelling first keeps a scheduled stop from running a second save after this one.
        // Removing the filters keeps late telegrams from changing the snapshot while it is
        // written.
        cancelTimeoutTimer();
        TelegramReceiver.getInstance().removeTransmissionFilter(snapshotReqFilter);
        TelegramReceiver.getInstance().removeFilter(gwAnnounceFilter);
        TelegramReceiver.getInstance().removeFilter(tcDeviceFilter);
        TelegramReceiver.getInstance().removeFilter(snapshotRspFilter);

        // Without a usable directory the collected data is only logged as unsaved, but the
        // listener below is still notified.
        if (snapshotDir != null && snapshotDir.exists() && snapshotDir.isDirectory()) {
            // The name joins the gateway string with the timestamp in milliseconds, so repeated
            // snapshots of one gateway get different files as long as their timestamps differ.
            File snapshotFile = new File(snapshotDir, "NwkSnapshot-" + snapshot.getGateway() + "-" + snapshot.getTimestamp().getTime() + ".xml");
            try (FileOutputStream output = new FileOutputStream(snapshotFile)) {
                NwkSnapshot.toXML(output, snapshot);
            } catch (IOException ex) {
                log.warn("Failed saving snapshot: ", ex);
            }
        } else {
            log.info("Cannot save snapshot - no valid directory is given");
        }

        // Runs whether or not the file was written, on whichever thread stopped the collection:
        // the caller's thread or the timer thread.
        if (listener != null) {
            listener.snapshotDone();
        }
    }

    @Override
    public String getCallbackId() {
        return "Nwk Snapshot Tool";
    }

    @Override
    public void handleMatchingFilter(ProtocolPartFilter filter, long timestamp, int telegramRowNo) {
        // Each branch handles one of the four filters this instance registered. Any other filter
        // is only logged.
        if (filter == snapshotReqFilter) {
            try {
                ZclFrame zclFrame = filter.getProtocolPart(ZclFrame.class);
                // Uses the matched telegram's timestamp, treated as milliseconds by Date, so the
                // snapshot time is when the request was seen.
                snapshot.setTimestamp(new Date(timestamp));
                snapshot.setTransactionId(zclFrame.getTransactionSeqNo());
            } catch (ProtocolPartException ex) {
                log.warn("Failed getting ZclFrame for snapshotReqFilter parsing", ex);
            }
        } else if (filter == gwAnnounceFilter) {
            try {
                GatewayDeviceAnnounce announceData = filter.getProtocolPart(GatewayDeviceAnnounce.class);
                EUI64Address gwAddr = announceData.getId();
                snapshot.setGateway(gwAddr.toString());
                // The gateway is stored as the device at the coordinator address, so responses
                // from it attach to that entry.
                snapshot.addDevice(coordinatorAddress, gwAddr);
            } catch (ProtocolPartException ex) {
                log.warn("Failed getting GatewayDeviceAnnounce for gwStatusFilter parsing", ex);
            }
        } else if (filter == tcDeviceFilter) {
            try {
                // One telegram may carry several trust center entries, and each one is checked and
                // added separately.
                for (IProtocolPart part : filter.getProtocolParts(TrustCenterTableEntry.class)) {
                    TrustCenterTableEntry entry = (TrustCenterTableEntry) part;
                    ZigBeeNetworkAddress nwk = entry.getNwkAddress();
                    EUI64Address ieee = entry.getMacAddress();
                    if (nwk.getInt() != 0xFFFF) {
                        snapshot.addDevice(nwk, ieee);
                    }
                }
            } catch (ProtocolPartException ex) {
                log.warn("Failed getting TrustCenterTableEntry for tcDeviceFilter parsing", ex);
            }
        } else if (filter == snapshotRspFilter) {
            try {
                GenericDataInMessage genIn = filter.getProtocolPart(GenericDataInMessage.class);
                RssiRouteSnapshotRsp ssRsp = filter.getProtocolPart(RssiRouteSnapshotRsp.class);
                // If either the neighbor or the route count is below its total, the device has
                // more packets to send. For example, with an inter-packet timeout of 5 the stop is
                // pushed to 20 seconds away, unless more time already remains.
                if (ssRsp.getNumNeighborRSSI() != ssRsp.getTotalNumNeighborRSSI()
                        || ssRsp.getNumRoutes() != ssRsp.getTotalNumRoutes()) {
                    extendTimeout(interpacketTimeout + timeoutSlack);
                }

                // Devices are matched by sender EUI64. A sender not yet known from the gateway
                // announce or the trust center gets an entry with a null network address, so its
                // data is kept.
                NwkSnapshotDevice device = snapshot.getDevice(genIn.getSourceEUIAddress());
                if (device == null) {
                    device = snapshot.addDevice(null, genIn.getSourceEUIAddress());
                }
                if (ssRsp.getNumNeighborRSSI() > 0) {
                    // Records are appended to the device each time a packet arrives, so data from
                    // several packets builds up, and nothing here removes duplicates.
                    List<IProtocolPart> neighBors = filter.getProtocolParts(NeighborRssiRecord.class);
                    for (IProtocolPart part : neighBors) {
                        NeighborRssiRecord neighborRecord = (NeighborRssiRecord) part;
                        NwkSnapshotNeighbor neighbor = new NwkSnapshotNeighbor();
                        neighbor.nwk = neighborRecord.getNeighborDevice();
                        neighbor.rxCost = neighborRecord.getRxLinkCost();
                        neighbor.txCost = neighborRecord.getTxLinkCost();
                        neighbor.rxRssi = neighborRecord.getRSSI();
                        device.addNeighbor(neighbor);
                    }
                }

                if (ssRsp.getNumRoutes() > 0) {
                    List<IProtocolPart> routes = filter.getProtocolParts(RouteRecord.class);
                    for (IProtocolPart part : routes) {
                        RouteRecord routeRecord = (RouteRecord) part;
                        NwkSnapshotRoute route = new NwkSnapshotRoute();
                        route.dst = routeRecord.getDevice();
                        route.nextHop = routeRecord.getNextHop();
                        device.addRoute(route);
                    }
                }
            } catch (ProtocolPartException ex) {
                log.warn("Failed getting data for snapshotRspFilter parsing", ex);
            }
        } else {
            log.error("Unknown filter: {}", filter.getFilterName());
        }
    }

    /**
     * The task takes the class lock and checks the singleton, so a timer left over from a replaced
     * instance does nothing instead of stopping the new collection.
     */
    private synchronized void startTimeoutTimer(int timeoutInterval) {
        timeoutTimer = executor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (NwkSnapshotTool.class) {
                    if (singleton == NwkSnapshotTool.this) {
                        NwkSnapshotTool.stopSnapshotParsing();
                    }
                }
            }
        }, timeoutInterval, TimeUnit.SECONDS);
    }

    private synchronized void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            // Passing true can interrupt the executor thread if the stop task has already started.
            timeoutTimer.cancel(true);
            timeoutTimer = null;
        }
    }

    private synchronized void extendTimeout(int newTimeout) {
        // Once the timer has been cancelled, no new timer is started, so a response arriving
        // during or after a stop cannot restart collection.
        if (timeoutTimer != null) {
            // getDelay gives the remaining time cut to whole seconds. With 12 seconds left and
            // newTimeout 20, the timer is restarted at 20. With 25 left it stays, so extending
            // never shortens the wait.
            long currentTimeout = timeoutTimer.getDelay(TimeUnit.SECONDS);
            if (currentTimeout < newTimeout) {
                cancelTimeoutTimer();
                startTimeoutTimer(newTimeout);
            }
        }
    }

    /**
     * Takes a snapshot of the current ZigBee network using the given request and active outgoing telegram transmitter.
     * Snapshot will be parsed via <code>parseSnapshot</code> method call using the request's max response delay and
     * inter packet delay. The request is transmitted as broadcast and to the coordinator, followed by a gateway
     * announce request and a read out of the trust center entries. Any existing snapshot parsing is stopped.
     */
    public static void takeSnapshot(RssiRouteSnapshotReq request, int zclTransactionNo, ISmartAMMTelegramTransmitter transmitter, File snapshotDir, SnapshotStatusListener listener) {
        // Returns before any state changes, so a snapshot already in progress is left running.
        if (request == null || transmitter == null) {
            log.error("Cannot take snapshot with invalid request or transmitter");
            return;
        }

        log.debug("Attempting to take snapshot");
        // Both telegrams are built before parseSnapshot, so if either fails to build, the current
        // collection is not replaced.
        SmartAMMTelegramProtocol snapshotReqBroadcast = getSnapshotTelegram(request, zclTransactionNo, false);
        SmartAMMTelegramProtocol snapshotReqCoordinator = getSnapshotTelegram(request, zclTransactionNo, true);
        if (snapshotReqBroadcast == null || snapshotReqCoordinator == null) {
            log.error("Cannot construct snapshot request telegram");
            return;
        }

        // Listening starts before anything is sent, so the outgoing request and fast replies
        // already reach the new filters.
        parseSnapshot(request.getMaxResponseDelay(), request.getInterPacketDelay(), snapshotDir, listener);

        try {
            transmitter.transmit(snapshotReqBroadcast);
            transmitter.transmit(snapshotReqCoordinator);
        } catch (ProtocolPartException ex) {
            log.warn("Failed transmitting: ", ex);
            // A send failure ends collection at once, which still saves whatever was gathered and
            // notifies the listener.
            stopSnapshotParsing();
            return;
        }

        SmartAMMTelegramProtocol gwAnnounceReq = getGatewayAnnounceReq();
        try {
            transmitter.transmit(gwAnnounceReq);
        } catch (ProtocolPartException ex) {
            log.warn("Failed transmitting: ", ex);
            stopSnapshotParsing();
            return;
        }

        // Read out trust center entries on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadTrustCenterSequence.getTrustCenterEntries();
            }
        }, "Read out TC").start();
    }

    /**
     * Listens to incoming traffic for snapshot replies and parses them using given timeouts and snapshot directory.
     * Stops any ongoing parsing.
     */
    public static synchronized void parseSnapshot(int responseTimeout, int interpacketTimeout, File snapshotDir, SnapshotStatusListener listener) {
        // The previous collection is saved and its listener notified before the new instance takes
        // its place.
        if (singleton != null) {
            stopSnapshotParsing();
        }
        log.debug("Attempting to parse snapshot");
        singleton = new NwkSnapshotTool(responseTimeout, interpacketTimeout, snapshotDir, listener);
        singleton.startListeningForSnapshot();
    }

    /**
     * Stops an ongoing snapshot parsing via <code>parseSnapshot</code> call. Any partial snapshot retrieved will be
     * saved to the snapshot directory and snapshotDone of the given SnapshotStatusListener will be called.
     */
    public static synchronized void stopSnapshotParsing() {
        if (singleton != null) {
            singleton.stopAndSaveSnapshot();
        }
        // Clearing the field here also stops the previous instance's timer task from acting,
        // because that task compares itself with this field.
        singleton = null;
    }

    /**
     * Returns null if either payload cannot be set, which takeSnapshot checks. Both copies are
     * sent with APS acknowledgement turned off and differ only in their destination address.
     */
    private static SmartAMMTelegramProtocol getSnapshotTelegram(RssiRouteSnapshotReq request, int zclTransactionNo, boolean toCoordinator) {
        ZclFrame zclFrame = new ZclFrame();
        zclFrame.setTransactionSeqNo(zclTransactionNo);
        try {
            zclFrame.setPayload(request);
        } catch (ProtocolPartException ex) {
            log.warn("Failed setting RssiRouteSnapshotReq: ", ex);
            return null;
        }
        GenericDataOutMessage dataOut = new GenericDataOutMessage();
        dataOut.setIsGenericDataOutDirect(false);
        dataOut.setBelrarixSourceEndPoint(BelrarixEndpoint.DP_Generic_EP);
        TxOptions txOptions = new TxOptions();
        txOptions.setApsAck(false);
        dataOut.setTxOptions(txOptions);
        if (toCoordinator) {
            dataOut.setDestinationNetworkAddress(coordinatorAddress, AddressMode.Network);
        } else {
            dataOut.setDestinationNetworkAddress(broadcastAddress, AddressMode.Network);
        }

        try {
            dataOut.setDevUtilPayload(zclFrame, BelrarixUtilityClusterId.NetworkDiagnosticsCluster);
        } catch (ProtocolPartException ex) {
            log.warn("Failed setting GenericDataOutPayload: ", ex);
            return null;
        }

        SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
        tg.setSmartAMMPayload(dataOut);
        return tg;
    }

    /**
     * Builds a telegram for the gateway application SAP with the Id telegram type. It is sent
     * right after the snapshot requests, and the GatewayDeviceAnnounce filter handles its reply.
     */
    private static SmartAMMTelegramProtocol getGatewayAnnounceReq() {
        SmartAMMTelegramProtocol telegram = new SmartAMMTelegramProtocol(true);
        telegram.setDestSAP(GatewaySapId.GwApp);
        SmartAMMOptions options = telegram.getOptions();
        options.setTelegramType(SmartAMMTelegram.TelegramType.Id.value());
        telegram.setOptions(options);

        return telegram;
    }

    /**
     * Called once each time stopAndSaveSnapshot runs, after any save attempt. It may be called on
     * the timer thread.
     */
    public interface SnapshotStatusListener {
        public void snapshotDone();
    };
}
