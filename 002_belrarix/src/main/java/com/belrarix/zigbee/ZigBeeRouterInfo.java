/*
 * Subtype of ZigBeeDeviceInfo that adds no fields or methods.
 */
package com.belrarix.zigbee;

public class ZigBeeRouterInfo extends ZigBeeDeviceInfo
{
}
