package com.belrarix.zigbee.trustcenter;

import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

/**
 * This is a future that will allow the user to check if a ieee/network address is reported back from the trust center or not.
 */
public class DeviceAddressMappingFuture {

    /**
     * Called when the future completes, either with both addresses set or on timeout.
     */
    public interface IUpdateListener {
        public void onMappingComplete(DeviceAddressMappingFuture mapEntry);
    }

    /**
     * Changed only through setGotReply; completing the future does not set it.
     */
    private boolean gotReply;
    private ZigBeeNetworkAddress nwkAddress;
    private EUI64Address macAddress;

    private IUpdateListener listener;

    DeviceAddressMappingFuture() {

    }

    /**
     * @param nwkAddress
     */
    public DeviceAddressMappingFuture(ZigBeeNetworkAddress nwkAddress) {
        super();
        this.nwkAddress = nwkAddress;
    }

    /**
     * @param macAddress
     */
    public DeviceAddressMappingFuture(EUI64Address macAddress) {
        super();
        this.macAddress = macAddress;
    }

    /**
     * Set's the listener that will be called when the future has been completed.
     * @param listener the listener on which onMappingComplete will be called when the future has been fulfilled.
     */
    public void setListener(IUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Check wheater a reply has been received if a reply is neccessary for this future.
     *
     * @return true if there has been a reply
     */
    public boolean gotReply() {
        return gotReply;
    }

    /**
     * @param gotReply the gotReply to set
     */
    public void setGotReply(boolean gotReply) {
        this.gotReply = gotReply;
    }

    private void callListener(boolean timedout) {
        // Fires once both addresses are known, or on timeout whatever is missing. With no
        // listener, nothing happens.
        if (this.listener != null && (timedout || (this.macAddress != null && this.nwkAddress != null))) {
            this.listener.onMappingComplete(this);
        }
    }

    /**
     * @return the mac address of the device
     */
    public EUI64Address getMacAddress() {
        return macAddress;
    }

    /**
     * Set's the mac address for the future
     * @param macAddress the macAddress to set
     */
    public void setMacAddress(EUI64Address macAddress) {
        // Setting either address may complete the future. Setting an address again after both are
        // known calls the listener again.
        this.macAddress = macAddress;
        this.callListener(false);
    }

    /**
     * @return the nwkAddress
     */
    public ZigBeeNetworkAddress getNwkAddress() {
        return nwkAddress;
    }

    /**
     * Set's the ZIgbeeNetworkAddress for the future
     * @param nwkAddress the nwkAddress to set
     */
    public void setNwkAddress(ZigBeeNetworkAddress nwkAddress) {
        this.nwkAddress = nwkAddress;
        this.callListener(false);
    }

    /**
     * Bind to timeout of a thread just in case we cant find a way to get all the info if no reply is received. After the timeout, the onMappingComplete function in the future listener will be called with this future.
     */
    public void timeout() {
        // Forces completion even if one address is still null; the listener must check for that.
        this.callListener(true);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceAddressMappingFuture)) {
            return false;
        }
        DeviceAddressMappingFuture that = DeviceAddressMappingFuture.class.cast(o);
        // Two futures are equal only when they share the same non-null listener; the addresses are
        // not compared. A future without a listener equals nothing, not even itself.
        return this.listener != null && this.listener.equals(that.listener);
    }
}
