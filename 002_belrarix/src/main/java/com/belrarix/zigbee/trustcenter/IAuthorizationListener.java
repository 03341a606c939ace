package com.belrarix.zigbee.trustcenter;

/**
 * Interface for the listener that listens to updates from the TrustCenterProxy component.
 */
public interface IAuthorizationListener {

    /**
     * Called when an authorization response is received from the proxy.
     *
     * @param authorizedDeviceFuture the response from the trust center
     */
    public void onAuthorizationResponse(AuthorizeDeviceFuture authorizedDeviceFuture);

    /**
     * Called when a onDeviceUpdatedMessage is received from the proxy.
     *
     * @param authorizedDeviceFuture the response from the trust center
     */
    public void onDeviceUpdatedMessage(AuthorizeDeviceFuture authorizedDeviceFuture);
}
