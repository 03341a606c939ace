/*
 * Tracks one trust center authorization request for a single device and that device's join state
 * afterwards. The constructor registers the object with the proxy for both authorize responses and
 * device updates. start() then sends the request through the proxy. The proxy's callbacks set the
 * status flags and pass the future itself to the optional authorization listener. The response
 * listener is removed after the first matching response, while the update listener stays
 * registered until stop() is called.
 */
package com.belrarix.zigbee.trustcenter;

import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterAuthorizeDeviceResponse;
import com.belrarix.zigbee.trustcenter.msg.TrustCenterUpdateDeviceMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizeDeviceFuture implements IDeviceAuthorizedListener,
        IDeviceUpdateListener {

    private static Logger log = LoggerFactory
            .getLogger(AuthorizeDeviceFuture.class);

    private TrustCenterProxy tc;
    private EUI64Address device;
    private TrustCenterJoinPermitDurationInfo duration;
    private TrustCenterInstallationCodeInfo installationCode;
    /**
     * Stays false unless a matching response arrives and a duration with a non-null type was
     * given.
     */
    private boolean authorized;
    /**
     * Both callbacks write this flag, so the last matching message decides its value.
     */
    private boolean joined;
    private boolean requestSent;
    private boolean responseReceived;
    private boolean updateReceived;
    private IAuthorizationListener listener;
    private ZigBeeNetworkAddress parent;

    AuthorizeDeviceFuture() {

    }

    /**
     * A null proxy or device throws IllegalArgumentException, while parent, duration, installation
     * code and listener may be null.
     */
    AuthorizeDeviceFuture(TrustCenterProxy proxy, EUI64Address deviceToAuthorize, ZigBeeNetworkAddress parent,
                          TrustCenterJoinPermitDurationInfo duration, TrustCenterInstallationCodeInfo installationCode,
                          IAuthorizationListener authorizationListener) {
        if (proxy == null) {
            throw new IllegalArgumentException("TrustCenterProxy was null!");
        }
        if (deviceToAuthorize == null) {
            throw new IllegalArgumentException("Device was null!");
        }
        this.tc = proxy;
        this.device = deviceToAuthorize;
        this.parent = parent;
        this.duration = duration;
        this.installationCode = installationCode;
        this.listener = authorizationListener;
        if (authorizationListener == null) {
            log.warn("No listener set - noone will receive update events");
        }
        // Registration happens before start() can send the request, so a response that comes back
        // quickly already finds this future listening.
        proxy.addUpdateListener(this);
        proxy.addAuthorizedListener(this);
    }

    /**
     * Returns false after stop() clears the proxy, and for an instance made with the no-argument
     * constructor.
     */
    public boolean isValid() {
        return this.tc != null && this.device != null;
    }

    /**
     * Will start the authorization
     */
    AuthorizeDeviceFuture start() {
        // When the future is not valid, nothing is sent and requestSent keeps its value. The
        // future is returned either way so a call can be chained after construction.
        if (isValid()) {
            this.requestSent = this.tc
                    .authDevice(this.device, parent, duration, installationCode);
        }
        return this;
    }

    /**
     * Stop listeners etc
     */
    public void stop() {
        // Unregisters both listeners and drops the proxy, after which isValid() returns false and
        // start() sends nothing.
        this.tc.removeAuthorizedListener(this);
        this.tc.removeUpdateListener(this);
        this.tc = null;
    }

    @Override
    public void onResponse(TrustCenterAuthorizeDeviceResponse authorized) {
        // Responses for any other device address are ignored.
        if (authorized != null && this.device.equals(authorized.getDeviceAddress())) {
            AuthorizeDeviceStatus status = authorized.getStatus();
            this.responseReceived = true;
            ZigBeeNetworkAddress networkAddress = authorized.getNetworkAddress();
            // The device counts as joined only when the response carries a network address that
            // passes the device address validity check.
            this.joined = networkAddress != null && networkAddress.isValidDeviceAddress();
            if (this.duration != null && this.duration.getDurationType() != null) {
                // When the duration type is Off, only SuccessDeviceUnauthorized (0x81) makes
                // authorized true. For On or Timed, SuccessDeviceAuthorized (0x80) or
                // ErrorDeviceAlreadyAuthorized (0xC0) makes it true, so a device that was already
                // authorized still counts as authorized.
                if (TrustCenterJoinPermitDurationInfo.DurationType.Off.equals(this.duration.getDurationType())) {
                    this.authorized = AuthorizeDeviceStatus.SuccessDeviceUnauthorized.equals(status);
                } else {
                    this.authorized = AuthorizeDeviceStatus.ErrorDeviceAlreadyAuthorized.equals(status) || AuthorizeDeviceStatus.SuccessDeviceAuthorized.equals(status);
                }
            }
            // Only the response listener is removed, so later update messages for the device still
            // reach onDeviceUpdated.
            this.tc.removeAuthorizedListener(this);
            if (this.listener != null) {
                this.listener.onAuthorizationResponse(this);
            }
        }
    }

    @Override
    public void onDeviceUpdated(TrustCenterUpdateDeviceMessage deviceUpdate) {
        // Uses the same device filter as onResponse, and updateReceived is set before the status
        // is examined.
        if (deviceUpdate != null && this.device.equals(deviceUpdate.getDeviceAddress())) {
            this.updateReceived = true;
            // The eight statuses listed mark the device as joined, including
            // AuthorizedDeviceNotYetJoined and UnauthorizedDeviceJoined.
            switch (deviceUpdate.getStatus()) {
                case AuthorizedDeviceNotYetJoined:
                case HighSecurityDeviceSecuredJoin:
                case HighSecurityDeviceUnsecuredJoin:
                case HighSecurityDeviceUnsecuredRejoin:
                case StandardDeviceSecuredJoin:
                case StandardDeviceUnsecuredJoin:
                case StandardDeviceUnsecuredRejoin:
                case UnauthorizedDeviceJoined:
                    this.joined = true;
                    break;
                // DeviceLeft, Reserved, InstallationCodeError, ApsLinkKeyChanged and Unknown all
                // clear joined, which overrides a true value set by an earlier response.
                default:
                    this.joined = false;
                    break;
            }
            // The listener receives the future itself and reads the updated flags through the
            // getters.
            if (this.listener != null) {
                this.listener.onDeviceUpdatedMessage(this);
            }
        }

    }

    /**
     * The EUI64 of the device (as MAC-Address) that is participating in the
     * authorization future.
     *
     * @return the MAC-Address of the device participating in the authorization.
     */
    public EUI64Address getDevice() {
        return device;
    }

    /**
     * If the device is authorized
     *
     * @return true if the device is authorized
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * If the device has joined the network
     *
     * @return true if the device has joined
     */
    public boolean hasJoined() {
        return joined;
    }

    /**
     * If the request has been sent yet
     *
     * @return true if the request has been sent
     */
    public boolean isRequestSent() {
        return requestSent;
    }

    /**
     * Has the device update event been received
     *
     * @return true if the update has been received
     */
    public boolean isUpdateReceived() {
        return updateReceived;
    }

    /**
     * @return the responseReceived
     */
    public boolean isResponseReceived() {
        return responseReceived;
    }

}
