/*
 * Keeps a table of ZigBee device MAC-to-network address mappings and sends trust-center lookup and
 * authorization requests through a modem proxy. Callers queue address lookups and device
 * authorizations into two ActiveQueues. Each queue's subscriber transmits a request through the
 * modem, then calls Tools.doWait on a lock object with requestTimeout. Incoming telegrams go to
 * message(), which decodes the reply, stores any mappings in knownDevices and in the modem, calls
 * Tools.doActivate on the matching lock and notifies registered listeners. authDevice queues
 * nothing while no modem is set, through either the constructor or setModem.
 */
package com.belrarix.zigbee.trustcenter;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.common.queue.ActiveQueue;
import com.belrarix.amm.common.queue.IActiveQueueSubscriber;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.TransportStatus;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.modem.ZigBeeModemProxy;
import com.belrarix.zigbee.trustcenter.TrustCenterJoinPermitDurationInfo.DurationType;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterAuthorizeDeviceRequest;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterAuthorizeDeviceResponse;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryRequest;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryResponse;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterUpdateDeviceMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustCenterProxy
    {

    /**
     * Starting value for requestTimeout: 30000 ms, the time each queue subscriber passes to
     * Tools.doWait after transmitting.
     */
    public static final long DEFAULT_REQUEST_TIMEOUT_MILLIS = 30000;
    private static Logger log = LoggerFactory.getLogger(TrustCenterProxy.class);


    private ZigBeeModemProxy myModem;

    /**
     * Plain HashSets, so registering the same listener twice keeps one entry; each listener is
     * called once per decoded update message.
     */
    private Set<IDeviceUpdateListener> updateListeners;
    private Set<IDeviceAuthorizedListener> authorizedListeners;
    /**
     * Filled only by updateAddressMapping, which rejects null keys and values, so stored values
     * can safely be compared with equals. Iterating this synchronized map requires holding its
     * lock, as getMacForNetworkAddress and authorizeKnownDevices do.
     */
    private Map<EUI64Address, ZigBeeNetworkAddress> knownDevices;

    private Queue<DeviceAddressMappingFuture> pendingAddressMappingRequests;
    private Queue<TrustCenterAuthorizeDeviceRequest> authorizeQueue;

    private final Object mappingSyncObject = new Object();
    private long requestTimeout;
    /**
     * Written true by message() for any decoded GetEntry response and reset by the mapping
     * subscriber before each request; it ends the retry loop below.
     */
    private boolean mappingRequestReply;
    private final Object authorizeSyncObject = new Object();
    /**
     * Stays null until setAssociatedMacAddresses or addAssociatedMacAddress runs;
     * updateAllAddressMappings queues a lookup for each entry.
     */
    private Set<EUI64Address> myDevices;


    public void setModem(ZigBeeModemProxy modem)
        {
        this.myModem = modem;
        }

    public TrustCenterProxy()
        {
        this(null);
        }

    public TrustCenterProxy(ZigBeeModemProxy modem)
        {
        this.myModem = modem;

        knownDevices = Collections.synchronizedMap(new HashMap<EUI64Address, ZigBeeNetworkAddress>());
        updateListeners = new HashSet<IDeviceUpdateListener>();
        authorizedListeners = new HashSet<IDeviceAuthorizedListener>();

        // Each queued future is handled by this subscriber, which blocks until its lookup ends, so
        // a later lookup is not sent while an earlier one is still retrying.
        pendingAddressMappingRequests = new ActiveQueue<DeviceAddressMappingFuture>(new IActiveQueueSubscriber<DeviceAddressMappingFuture>()
            {

            @Override
            public void elementFromQueue(DeviceAddressMappingFuture t)
                {
                DeviceAddressMappingFuture current = t;
                // Cleared per element so that a reply to an earlier lookup does not end this one
                // at once.
                mappingRequestReply = false;
                // Keep asking the trust center until a reply arrives or the mapping becomes known
                while(!mappingRequestReply && current != null)
                    {
                    log.debug("Requesting address mapping for " + current.getMacAddress());
                    myModem.transmit(new TrustCenterGetEntryRequest(t.getMacAddress()));
                    // message() calls Tools.doActivate on the same object after storing the
                    // reply's entries, so the knownDevices check below sees them.
                    Tools.doWait(mappingSyncObject, requestTimeout);
                    // The loop ends on any reply, even one without this MAC, leaving the future
                    // unset; with no reply and no mapping it retransmits. For example, two silent
                    // timeouts followed by an empty response give three transmissions and no
                    // address.
                    if(knownDevices.containsKey(current.getMacAddress()))
                        {
                        current.setNwkAddress(knownDevices.get(t.getMacAddress()));
                        current = null;
                        }
                    }
                }
            },
            "Pending mapping req. queue");

        // Authorization requests are sent one at a time: after each transmit the subscriber waits
        // on authorizeSyncObject until an auth response or requestTimeout.
        authorizeQueue = new ActiveQueue<TrustCenterAuthorizeDeviceRequest>(new IActiveQueueSubscriber<TrustCenterAuthorizeDeviceRequest>()
            {

            @Override
            public void elementFromQueue(TrustCenterAuthorizeDeviceRequest t)
                {
                myModem.transmit(t);
                Tools.doWait(authorizeSyncObject, requestTimeout);
                }
            },
            "Auth. req. queue");

        // Set after the queues are built; the subscribers read the field at each wait, so this
        // value and later setRequestTimeout calls apply to every wait from then on.
        this.requestTimeout = DEFAULT_REQUEST_TIMEOUT_MILLIS;
        }

    public void setRequestTimeout(long timeoutMillis)
        {
        this.requestTimeout = timeoutMillis;
        }

    public void addUpdateListener(IDeviceUpdateListener listener)
        {
        updateListeners.add(listener);
        }
    public void removeUpdateListener(IDeviceUpdateListener listener)
        {
        updateListeners.remove(listener);
        }

    public void addAuthorizedListener(IDeviceAuthorizedListener listener)
        {
        authorizedListeners.add(listener);
        }
    public void removeAuthorizedListener(IDeviceAuthorizedListener listener)
        {
        authorizedListeners.remove(listener);
        }

    public void message(SmartAMMTelegram telegram)
        {
        byte[] payload = telegram.payload();
        // The message type is read from the first payload byte, so the payload must hold at least
        // one byte; each case then unmarshalls the whole payload from offset 0.
        ZigBeeModemMessageType type = ZigBeeModemMessageType.typeof(payload[0]);
        switch (type)
            {
            case TrustCenterGetEntryResponse:
                TrustCenterGetEntryResponse getResp = ByteSerializer.unmarshall(payload, 0, TrustCenterGetEntryResponse.class);
                log.debug(Tools.toString(getResp));
                if(getResp == null)
                    {
                    log.warn("Unable to unmarshall a TrustCenterGetEntryResponse from " + Tools.toHexString(payload));
                    break;
                    }
                // Set before the entries are checked, so an empty or null entry list still counts
                // as a reply and stops retransmission.
                mappingRequestReply = true;
                if(getResp.getEntries() == null || getResp.getEntries().size() == 0)
                    {
                    log.info("Got an empty GetEntry response from Trust Center ");
                    }
                if(getResp.getEntries() != null)
                    {
                    for(Map.Entry<EUI64Address, ZigBeeNetworkAddress> entry:getResp.getEntries().entrySet())
                        {
                        updateAddressMapping(entry.getKey(), entry.getValue());
                        }
                    }
                // Called only after every entry is stored, so the woken subscriber finds any new
                // mapping.
                Tools.doActivate(mappingSyncObject);
                break;

            case TrustCenterUpdateDevice:
                TrustCenterUpdateDeviceMessage updateMsg = ByteSerializer.unmarshall(payload, 0, TrustCenterUpdateDeviceMessage.class);

                if(updateMsg == null)
                    {
                    log.warn("Unable to unmarshall a TrustCenterUpdateDeviceMessage from " + Tools.toHexString(payload));
                    break;
                    }

                // The mapping is stored before listeners run, so a listener can already resolve
                // the device through getNetAddressForMac.
                updateAddressMapping(updateMsg.getDeviceAddress(), updateMsg.getNetworkAddress());
                for(IDeviceUpdateListener listener:updateListeners)
                    {
                    listener.onDeviceUpdated(updateMsg);
                    }
                break;


             case TrustCenterAuthDeviceResponse:
                 TrustCenterAuthorizeDeviceResponse authResp = ByteSerializer.unmarshall(payload, 0, TrustCenterAuthorizeDeviceResponse.class);
                 log.debug("Got auth response: " + authResp);
                 // The waiting authorization subscriber is released before listeners are notified,
                 // so a slow listener does not hold back the next queued request.
                 Tools.doActivate(authorizeSyncObject);
                 for(IDeviceAuthorizedListener listener:authorizedListeners)
                     {
                     listener.onResponse(authResp);
                     }
                 break;

            default:
                log.info("Got a message of unknown type : {}", type);
                break;
            }
        }

    /**
     * Null parts are ignored, and a repeated MAC overwrites its old network address. The mapping
     * is also pushed to the modem when one is set.
     */
    private void updateAddressMapping(EUI64Address macAddress, ZigBeeNetworkAddress networkAddress)
        {
        if(macAddress == null || networkAddress == null)
            {
            return;
            }
        log.debug("Adding to known devices: MAC:{}, NWK:{}",macAddress, networkAddress );
        knownDevices.put(macAddress, networkAddress);
        if(myModem != null)
            {
            myModem.updateAddressMapping(macAddress, networkAddress);
            }
        }

    public ZigBeeNetworkAddress getNetAddressForMac(EUI64Address macAddress)
        {
        return knownDevices.get(macAddress);
        }

    public EUI64Address getMacForNetworkAddress(ZigBeeNetworkAddress networkAddress)
        {
        EUI64Address addr = null;
        // The map's lock is held across containsValue and the key scan so that no update
        // interleaves. Each is a linear pass, and the first matching MAC is returned, or null when
        // none matches.
        synchronized(knownDevices)
            {
            if(knownDevices.containsValue(networkAddress))
                {
                Set<EUI64Address> addrList =  knownDevices.keySet();
                for(EUI64Address address:addrList)
                    {
                    if(knownDevices.get(address).equals(networkAddress))
                        {
                        addr = address;
                        break;
                        }
                    }
                }
            }
        return addr;
        }

    public void setAssociatedMacAddresses(Collection<EUI64Address> macAddresses, boolean initiateUpdate)
        {
        // Replaces any earlier set with a copy of the collection.
        myDevices = new HashSet<EUI64Address>(macAddresses);
        if(log.isDebugEnabled())
            {
            log.debug("My devices: {}",Tools.listToString(myDevices, ", "));
            }
        if(initiateUpdate)
            {
            updateAllAddressMappings();
            }
        }

    public void addAssociatedMacAddress(EUI64Address macAddress)
        {
        if(myDevices == null)
            {
            myDevices = new HashSet<EUI64Address>();
            }
        myDevices.add(macAddress);
        }

    public void updateAllAddressMappings()
        {
        if(log.isDebugEnabled())
            {
            String s = Tools.listToString(myDevices, ", ");
            if(Tools.isNullOrEmpty(s))
                {
                s = "none";
                }
            log.debug("Initiating address mapping updates for all devices: " + s);
            }

        // A null myDevices gives no requests, but an empty set also queues none.
        if(myDevices == null)
            {
            return;
            }

        // One future per associated MAC, built from the MAC; each is resolved by the mapping queue
        // subscriber.
        for(EUI64Address addr:myDevices)
            {
            DeviceAddressMappingFuture future = new DeviceAddressMappingFuture(addr);
            pendingAddressMappingRequests.add(future);
            }
        }

    public DeviceAddressMappingFuture getNwkAddressForMac(EUI64Address mac)
        {
        if(mac == null)
            {
            return null;
            }
        ZigBeeNetworkAddress nwkAddr = getNetAddressForMac(mac);

        // The future carries the cached address when known, or null otherwise. Only unknown MACs
        // are queued, and the subscriber sets the address if a reply maps it.
        DeviceAddressMappingFuture future = new DeviceAddressMappingFuture(nwkAddr);
        future.setMacAddress(mac);
        if(nwkAddr == null)
            {
            pendingAddressMappingRequests.add(future);
            }

        return future;
        }

    public void statusUpdate(SmartAMMTelegram telegram, TransportStatus status)
        {
        log.debug("Status update: (" + status + ") " + telegram);
        }

    public AuthorizeDeviceFuture authorizeDevice(EUI64Address device, IAuthorizationListener listener)
        {
        // Passing nulls here lets the overload below fill in the broadcast destination,
        // DurationType.On and a default installation-code info.
        return authorizeDevice(device, null, null, null, listener);
        }

    public AuthorizeDeviceFuture authorizeDevice(EUI64Address device,
        ZigBeeNetworkAddress destination, TrustCenterJoinPermitDurationInfo duration,
        TrustCenterInstallationCodeInfo installation, IAuthorizationListener listener)
        {

        if(destination == null)
            {
            destination = ZigBeeNetworkAddress.getBroadcastAddress();
            }
        if(duration == null)
            {
            duration = new TrustCenterJoinPermitDurationInfo(DurationType.On);
            }
        if(installation == null)
            {
            installation = new TrustCenterInstallationCodeInfo();
            }

        // Unlike authDevice, this returns the future from start() instead of the queue result, and
        // it does not check for a modem here.
        return new AuthorizeDeviceFuture(this, device, destination, duration, installation, listener).start();
        }


    public boolean authDevice(EUI64Address device)
        {
        return authDevice(device, ZigBeeNetworkAddress.getBroadcastAddress(), null, null);
        }

    public boolean authDevice(EUI64Address device, ZigBeeNetworkAddress destination,
        TrustCenterJoinPermitDurationInfo duration)
        {
        return authDevice(device, destination, duration, null);
        }

    public boolean authDevice(EUI64Address device, ZigBeeNetworkAddress destination,
        TrustCenterJoinPermitDurationInfo duration,
        TrustCenterInstallationCodeInfo installationCodeInfo)
        {
        // Both guards return false before anything is queued, so a false result can mean no modem,
        // a null device or a queue refusal.
        if(myModem == null)
            {
            log.error("No modem set");
            return false;
            }
        if(device == null)
            {
            log.error("No address specified!!");
            return false;
            }
        TrustCenterAuthorizeDeviceRequest msg = new TrustCenterAuthorizeDeviceRequest();
        // The same defaults as authorizeDevice: broadcast destination, permit duration On and a
        // default installation-code info.
        msg.setDestinationNwkAddress(destination != null ? destination : ZigBeeNetworkAddress.getBroadcastAddress());
        msg.setDeviceAddress(device);
        msg.setJoinPermitDuration(duration != null ? duration : new TrustCenterJoinPermitDurationInfo(DurationType.On));
        msg.setInstallationCodeInfo( installationCodeInfo != null ?
            installationCodeInfo  : new TrustCenterInstallationCodeInfo());

        // Returns once the request is queued; it is transmitted later by the authorization
        // subscriber, and the trust-center result reaches only the authorized listeners.
        return authorizeQueue.add(msg);
        }

    public boolean unAuthDevice(EUI64Address device)
        {
        // Sends an authorization request with the duration set to Off and an installation-code
        // info built with true; the destination falls back to broadcast.
        return authDevice(device, null,
            new TrustCenterJoinPermitDurationInfo(DurationType.Off),
            new TrustCenterInstallationCodeInfo(true));
        }

    public void authorizeKnownDevices()
        {
        // Uses a timed permit duration with the value 0xFE for every known device.
        authorizeKnownDevices(new TrustCenterJoinPermitDurationInfo(DurationType.Timed, 0xFE));
        }

    public void authorizeKnownDevices(TrustCenterJoinPermitDurationInfo duration)
        {
        if(log.isDebugEnabled())
            {
            String s = Tools.listToString(myDevices, ", ");
            if(Tools.isNullOrEmpty(s))
                {
                s = "none";
                }
            log.debug("Initiating suthorize for for all devices: " + s);
            }

        Set<EUI64Address> addrList;
        // The keys are copied under the map lock, so authDevice runs on a stable snapshot while
        // later updates can still change the map. The devices are those in knownDevices, not
        // myDevices.
        synchronized(knownDevices)
            {
            addrList = new HashSet<EUI64Address>(knownDevices.keySet());
            }
        for(EUI64Address addr:addrList)
            {
            // Each device gets its own queued request, sent one after another by the authorization
            // subscriber.
            authDevice(addr, null, duration);
            }
        }

}
