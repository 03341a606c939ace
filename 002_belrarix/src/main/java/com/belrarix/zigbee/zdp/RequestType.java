package com.belrarix.zigbee.zdp;

/**
 * Request type byte of ZDPIeeeAddrRequest: SingleDeviceResponse is 0, ExtendedResponse is 1.
 */
enum RequestType {
    /**
     * Just device
     */
    SingleDeviceResponse,
    /**
     * Devices below
     */
    ExtendedResponse
}
