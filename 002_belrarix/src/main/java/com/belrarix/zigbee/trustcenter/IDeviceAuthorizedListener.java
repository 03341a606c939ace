package com.belrarix.zigbee.trustcenter;

import com.belrarix.zigbee.trustcenter.msg.TrustCenterAuthorizeDeviceResponse;

/**
 * Interface for the listener that listens to updates from the TrustCenterProxy component.
 */
public interface IDeviceAuthorizedListener {

    /**
     * Called when an authorize device response is received.
     *
     * @param authStatus the device status
     */
    public void onResponse(TrustCenterAuthorizeDeviceResponse authStatus);

}
