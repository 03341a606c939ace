/*
 * Contract for adding and removing device proxies from a register.
 */
package com.belrarix.zigbee;

import com.belrarix.zigbee.device.IZigBeeDeviceProxy;

public interface IZigBeeDeviceRegister
{
	boolean registerDevice(IZigBeeDeviceProxy deviceProxy);
	
	void unregisterDevice(IZigBeeDeviceProxy  deviceProxy);
}
