package com.belrarix.amm.client;

import com.belrarix.amm.client.serverAPI.IGenericTransportReceiver;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.TransportStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TelegramReceiver singleton. Set up callbacks to receive Telegram
 * notifications if they match specified protocol part filters.
 *
 */
public class TelegramReceiver implements Runnable, IGenericTransportReceiver {

    private static Logger log = LoggerFactory.getLogger(TelegramReceiver.class);
    private static TelegramReceiver singleton = null;
    /**
     * When the queue is full, offer waits 10 ms. If it is still full, the transport is dropped
     * without a log entry, because offer's result is not checked.
     */
    private static final int maxTransportQueueCapacity = 100;
    /**
     * Shared by all users of the singleton. It is used only for transports that are not themselves
     * an IProtocolPart, and a change affects transports dequeued after it.
     */
    private static Class<? extends IProtocolPart> protocolPartClass = SmartAMMTelegramProtocol.class; // Default class used for unmarshalling telegram bytes
    private ITelegramRepository telegramRepos = null;
    /**
     * Receive filters and transmission filters are kept apart. Because each map is keyed by
     * filter, a filter has exactly one callback, and duplicates are detected through the filter's
     * equals and hashCode.
     */
    private HashMap<ProtocolPartFilter, IFilteredTelegramHandler> filterMap;
    private HashMap<ProtocolPartFilter, IFilteredTelegramHandler> transmissionFilterMap;
    private ArrayList<IReceivedTelegramHandler> receiveAllList;
    private LinkedBlockingQueue<IGenericTelegramTransport> transportQueue = new LinkedBlockingQueue<>(maxTransportQueueCapacity);
    private Thread myThread = null;
    private boolean doRun = false;

    /**
     * Protected constructor used to avoid instantiations of this singleton.
     */
    protected TelegramReceiver() {
        transmissionFilterMap = new HashMap<>(4);
        filterMap = new HashMap<>(4);
        receiveAllList = new ArrayList<>(4);
        log.debug("TelegramReciver instantiated");
    }

    /**
     * Static method used for obtaining an instance. Adds itself as transport
     * listener to the ServerConnectionWrapper singleton.
     *
     * @return instance of TelegramReceiver
     */
    public static synchronized TelegramReceiver getInstance() {
        // The instance registers as transport listener only once. Every call still runs start(),
        // which recreates the processing thread if it has died.
        if (singleton == null) {
            singleton = new TelegramReceiver();
            ServerConnectionWrapper.getInstance().addTransportListener(singleton);
        }
        singleton.start();
        return singleton;
    }

    public static void setProtocolPartClass(Class<? extends IProtocolPart> classToSet) {
        protocolPartClass = classToSet;
    }

    /**
     * Setup optional ITelegramRepository used to look up the row id of
     * incoming transports.
     *
     * @param telegramRepos
     */
    public void setITelegramRepository(ITelegramRepository telegramRepos) {
        this.telegramRepos = telegramRepos;
    }
    
    /**
     * Add a callback to be notified about all received telegrams.
     * The callback is notified with all telegrams received from the
     * ServerConnectionWrapper singleton.
     *
     * @param callback IReceivedTelegramHandler used to receive notifications
     * about all telegrams received.
     * @return true if callback was not already set up
     */
    public synchronized boolean addReceiveAll(IReceivedTelegramHandler callback) {
        if (callback == null) {
            log.warn("Cannot add null callback");
            return false;
        }
        // Duplicates are found with equals. A callback is notified at most once per telegram.
        if (receiveAllList.contains(callback)) {
            log.trace("Receive all callback [{}] already added to TelegramReceiver", callback.getCallbackId());
            return false;
        }
        receiveAllList.add(callback);
        log.debug("Added receive all callback [{}] to TelegramReceiver", callback.getCallbackId());
        return true;
    }

    /**
     * Remove a callback to be notified about all received telegrams.
     *
     * @param callback IReceivedTelegramHandler used to receive notifications
     * about all telegrams received.
     * @return true if callback removed.
     */
    public synchronized boolean removeReceiveAll(IReceivedTelegramHandler callback) {
        if (callback == null) {
            log.info("Cannot remove null callback");
            return false;
        }
        if (!receiveAllList.contains(callback)) {
            log.trace("Cannot remove receive all callback [{}]. Not setup in TelegramReceiver", callback.getCallbackId());
            return false;
        }
        receiveAllList.remove(callback);
        log.debug("Removed receive all calback [{}] from TelegramReceiver", callback.getCallbackId());
        return true;
    }

    /**
     * Add a protocol part filter used to match received telegrams.
     *
     * A callback is used to notify the application that the filter matched.
     *
     * @param filter ProtocolPartFilter a filter to be executed on received
     * telegrams.
     * @param callback IFilteredTelegramHandler used to obtain notification when
     * a received telegram matched the input filter.
     * @return true if callback and filter was not already set up
     */
    public synchronized boolean addFilter(ProtocolPartFilter filter, IFilteredTelegramHandler callback) {
        if (filter == null || callback == null) {
            log.warn("Cannot add null filter or null callback");
            return false;
        }
        // An existing filter is not replaced. To change its callback, remove the filter first.
        if (hasFilter(filter)) {
            log.trace("Filter [{}] already added to TelegramReceiver", filter.getFilterName());
            return false;
        }
        filterMap.put(filter, callback);
        log.debug("Added filter [{}] to TelegramReceiver", filter.getFilterName());
        return true;
    }

    /**
     * Remove a protocol part filter used to match received telegrams.
     *
     * @param filter ProtocolPartFilter a filter to be executed on received
     * telegrams.
     * @return true if filter removed
     */
    public synchronized boolean removeFilter(ProtocolPartFilter filter) {
        if (filter == null) {
            log.info("Cannot remove null filter");
            return false;
        }
        if (!hasFilter(filter)) {
            log.trace("Cannot remove filter [{}]. Not setup in TelegramReceiver", filter.getFilterName());
            return false;
        }
        filterMap.remove(filter);
        log.debug("Removed filter [{}] from TelegramReceiver", filter.getFilterName());
        return true;
    }

    /**
     * Run a test for matching filter added to TelegramReceiver.
     *
     * @param filter ProtocolPartFilter to test
     * @return true if filter exists in this TelegramReceiver
     */
    public synchronized boolean hasFilter(ProtocolPartFilter filter) {
        if (filter == null) {
            return false;
        }
        return filterMap.containsKey(filter);
    }

    /**
     * Add a transmission filter. If a transmit filter is added the TelegramReceiver will listen to 
     * transmissions too!
     *
     * A callback is used to notify the application that the filter matched.
     *
     * @param filter ProtocolPartFilter a filter to be executed on transmitted
     * telegrams.
     * @param callback IFilteredTelegramHandler used to obtain notification when
     * a transmitted telegram matched the input filter.
     * @return true if callback and filter was not already set up
     */
    public synchronized boolean addTransmissionFilter(ProtocolPartFilter filter, IFilteredTelegramHandler callback) {
        if (filter == null || callback == null) {
            log.warn("Cannot add null transmission filter or null callback");
            return false;
        }
        if (hasTransmissionFilter(filter)) {
            log.trace("Transmission filter [{}] already added to TelegramReceiver", filter.getFilterName());
            return false;
        }
        transmissionFilterMap.put(filter, callback);
        log.debug("Added transmission filter [{}] to TelegramReceiver", filter.getFilterName());
        return true;
    }

    /**
     * Remove a protocol part transmission filter.
     *
     * @param filter ProtocolPartFilter the filter to remove.
     * @return true if filter removed
     */
    public synchronized boolean removeTransmissionFilter(ProtocolPartFilter filter) {
        if (filter == null) {
            log.info("Cannot remove null transmissionfilter");
            return false;
        }
        if (!hasTransmissionFilter(filter)) {
            log.trace("Cannot remove transmission filter [{}]. Not setup in TelegramReceiver", filter.getFilterName());
            return false;
        }
        transmissionFilterMap.remove(filter);
        log.debug("Removed transmission filter [{}] from TelegramReceiver", filter.getFilterName());
        return true;
    }

    /**
     * Run a test for matching transmission filter added to TelegramReceiver.
     *
     * @param filter ProtocolPartFilter to test
     * @return true if filter exists in this TelegramReceiver
     */
    public synchronized boolean hasTransmissionFilter(ProtocolPartFilter filter) {
        if (filter == null) {
            return false;
        }
        return transmissionFilterMap.containsKey(filter);
    }

    /**
     * Implementation of IGenericTransportReceiver, called upon receiving
     * transmission status update. If no transmission filter is set up this 
     * method does nothing.
     *
     * @param gTT The received transport. If the transport is in status
     * Transmitted or Delivered it is queued for processing by matching filters 
     * in the run method.
     */
    @Override
    public void receiveStatusUpdate(IGenericTelegramTransport gTT) {
        if (gTT == null) {
            log.error("Cannot process null transport");
            return;
        }
        // No transmission filters means status updates are not queued at all. A filter added later
        // never sees earlier transmissions.
        if (transmissionFilterMap.isEmpty()) {
            return;
        }
        TransportStatus status = TransportStatus.valueOf(gTT.getStatusString());
        // Only Transmitted and Delivered updates reach the transmission filters. Other statuses
        // are ignored.
        if (status == TransportStatus.Transmitted || status == TransportStatus.Delivered) {
            try {
                log.trace("Queuing transport with timestamp: {}", gTT.getTimestampString());
                transportQueue.offer(gTT, 10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                log.info("Interrupted while trying to add a transport to the transportQueue", ex);
            }
        }
    }
    
    /**
     * Implementation of IGenericTransportReceiver, called upon receiving
     * telegrams from concentrator.
     *
     * If receive all callbacks and/or filters are set up this method puts the
     * received transport in a queue for processing in the run method.
     *
     * @param gTT GenericTransportTelegram received from concentrator.
     * If not receive all callbacks and/or filters are set up this method
     * does nothing.
     */
    @Override
    public void receive(IGenericTelegramTransport gTT) {
        if (gTT == null) {
            log.error("Cannot process null transport");
            return;
        }
        // Telegrams received while nothing is registered are discarded, not buffered.
        if (filterMap.isEmpty() && receiveAllList.isEmpty()) {
            return;
        }
        try {
            log.trace("Queuing transport with timestamp: {}", gTT.getTimestampString());
            transportQueue.offer(gTT, 10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            log.info("Interrupted while trying to add a transport to the transportQueue", ex);
        }
    }

    /**
     * Runnable implementation. Runs as a separate thread to process the
     * received transports in the transportQueue.
     */
    @Override
    public void run() {
        log.debug("TelegramReceiver filter processor started");
        HashMap<ProtocolPartFilter, IFilteredTelegramHandler> tempFilterMap = null;
        ArrayList<IReceivedTelegramHandler> tempReceiveAllList = null;

        // take() blocks until a transport arrives. The interrupt sent by stop() wakes it with an
        // InterruptedException, which the catch below logs, and then doRun is checked again.
        while (doRun) {
            try {
                log.trace("Getting next transport from transportQueue using a blocking take");
                IGenericTelegramTransport gTT = transportQueue.take();
                log.trace("Retrieved queued transport with timestamp: {}", gTT.getTimestampString());

                // Do not proceed if no filters or receive all callbacks are setup
                if (filterMap.isEmpty() && receiveAllList.isEmpty() && transmissionFilterMap.isEmpty()) {
                    log.info("No filters or receive all calbacks set. Transport is not processed.");
                    continue;
                }
                // The row number stays -1 when no repository is set up.
                int telegramRowNo = -1;
                if (telegramRepos != null) {
                    telegramRowNo = telegramRepos.getTransportRowId(gTT);
                }
                long timestamp = gTT.getTimestampLong();
                log.debug("Processing telegram with row no [{}]", telegramRowNo);

                // Decide which protocol part type that should be extracted based on gTT type
                IProtocolPart tgProtocolPart = null;
                if (gTT instanceof IProtocolPart) {
                    // Only the single payload of the transport is passed to filters and callbacks,
                    // not the transport itself.
                    tgProtocolPart = ((IProtocolPart) gTT).getSinglePayload();
                }

                // If not conversion to IProtocolPart is possible extract and unmarshall from telegram bytes
                else {
                    byte[] bytes = gTT.getTelegramBytes();
                    if (bytes == null) {
                        log.error("Telegram bytes is null!");
                        continue;
                    }
                    // The unmarshaller takes the bytes as a hex string.
                    tgProtocolPart = ProtocolPartSerializer.unmarshall(Tools.toHexString(bytes), protocolPartClass);
                }

                if (tgProtocolPart == null) {
                    log.error("Invalid protocol part for transport {}", gTT);
                    continue;
                }

                // Get copies of filters to ensure integrity if new filters are added/removed by client
                synchronized (this) {
                    // Received telegrams use the receive filters and the receive-all callbacks.
                    // Transmitted ones (isTelegramRx false) use only the transmission filters. The
                    // shallow copies taken under the lock let callbacks add or remove filters
                    // without a ConcurrentModificationException, and without the lock being held
                    // while callbacks run.
                    if (gTT.isTelegramRx()) {
                        tempFilterMap = (HashMap<ProtocolPartFilter, IFilteredTelegramHandler>) filterMap.clone();
                        tempReceiveAllList = (ArrayList<IReceivedTelegramHandler>) receiveAllList.clone();
                    } else  {
                        tempFilterMap = (HashMap<ProtocolPartFilter, IFilteredTelegramHandler>) transmissionFilterMap.clone();
                        tempReceiveAllList = null;
                    }
                }

                if (tempFilterMap == null) {
                    log.error("Failed cloning filterMap");
                    continue;
                }

                // Execute receive all callbacks
                if (tempReceiveAllList != null) {
                    // Receive-all callbacks run before filtered ones. An exception from a callback
                    // skips the rest of this transport, because only the outer catch handles it.
                    for (IReceivedTelegramHandler callback : tempReceiveAllList) {
                        log.debug("Telegram with row no [{}] passed to receive all callback [{}]", telegramRowNo, callback.getCallbackId());
                        callback.handleReceivedTelegram(tgProtocolPart, timestamp, telegramRowNo);
                    }
                }

                // Execute filtered callbacks
                for (ProtocolPartFilter filter : tempFilterMap.keySet()) {
                    try {
                        if (filter.runFilter(tgProtocolPart)) {
                            IFilteredTelegramHandler callback = tempFilterMap.get(filter);
                            log.debug("Telegram with row no [{}] matches filter [{}]. Passing result to callback [" + callback.getCallbackId() + "]", telegramRowNo, filter.getFilterName());
                            callback.handleMatchingFilter(filter, timestamp, telegramRowNo);
                        }
                    } catch (ProtocolPartException ex) {
                        log.warn("Failed running filter [" + filter.getFilterName() + "]:", ex);
                    }
                }
            } catch (Exception ex) {
                log.error("Exception occurred when receiving telegram", ex);
            }
        }
        log.debug("TelegramReceiver filter processor stopped");
        // Clears myThread so the next getInstance creates a new thread. If stop() already ran,
        // or a newer thread has been started, this does nothing.
        synchronized (this) {
            if (myThread == Thread.currentThread()) {
                stop();
            }
        }
    }

    /**
     * Start the thread running the run method.
     *
     * @return true if successful. If more than one caller starts, only the
     * first call succeeds.
     */
    protected synchronized boolean start() {
        // A thread that ended without stop() is cleared here so a new one can start.
        if (myThread != null && !myThread.isAlive()) {
            stop();
        }
        if (myThread == null) {
            log.info("Starting TelegramReceiver");
            doRun = true;
            myThread = new Thread(this, "TelegramReceiver");
            myThread.start();
            return true;
        }
        return false;
    }

    /**
     * Stop the processing thread.
     *
     * @return true if successful. If called more than once only the first call
     * succeeds.
     */
    protected synchronized boolean stop() {
        if (myThread != null) {
            log.info("Stopping TelegramReceiver");
            // doRun is cleared before the interrupt, so the woken thread leaves its loop instead
            // of blocking on take() again.
            doRun = false;
            myThread.interrupt();
            myThread = null;
            return true;
        }
        log.info("Cannot stop already stopped TelegramReceiver");
        return false;
    }
}
