package com.belrarix.zigbee.trustcenter;

import com.belrarix.zigbee.trustcenter.msg.TrustCenterUpdateDeviceMessage;

/**
 * Interface for the listener that listens to updates from the TrustCenterProxy component.
 */
public interface IDeviceUpdateListener {

    /**
     * Called when a device update message is received.
     *
     * @param deviceUpdateMessage the device status
     */
    public void onDeviceUpdated(TrustCenterUpdateDeviceMessage deviceUpdateMessage);

}
