package com.belrarix.zigbee.device;

import com.belrarix.amm.IMessageReceiver;
import com.belrarix.amm.IMessageTransmitter;
import com.belrarix.amm.bootload.DeviceBootloader;
import com.belrarix.amm.bootload.msg.AbstractBootloadMessage;
import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.modem.esp.LogReport;
import com.belrarix.zigbee.modem.msg.GenericDataInMessage;
import com.belrarix.zigbee.modem.msg.GenericDataOutConfirmMessage;

/**
 * Interface to the zigbee device
 * class
 * <p>
 */
public interface IZigBeeDeviceProxy extends IMessageReceiver, IMessageTransmitter {
	
	/**
	 * Sets the Mac address.
	 *
	 * @param macAddress the new Mac address
	 */
	public void setMacAddress(EUI64Address macAddress);
	
	/**
	 * Sets the network address.
	 *
	 * @param networkAddress the new network address
	 */
	public void setNetworkAddress(ZigBeeNetworkAddress networkAddress);
	
	/**
	 * Sets the network address.
	 *
	 * @param networkAddress the network address
	 * @param setMode the network address mode
	 */
	public void setNetworkAddress(ZigBeeNetworkAddress networkAddress, boolean setMode);
	
	/**
	 * Gets the Mac address.
	 *
	 * @return the Mac address
	 */
	public EUI64Address getMacAddress();
	
	/**
	 * Gets the network address.
	 *
	 * @return the network address
	 */
	public ZigBeeNetworkAddress getNetworkAddress();
	
	/**
	 * Receive function for ASDU input frame.
	 *
	 * @param frame the frame
	 */
	public void receive(ASDUInFrame frame);
	
	/**
	 * Receive function for confirmation message.
	 *
	 * @param confirm the confirm
	 */
	public void receive(GenericDataOutConfirmMessage confirm);
	
	/**
	 * Receive function for log report.
	 *
	 * @param report the report
	 */
	public void receive(LogReport report);
	
	/**
	 * Receive function for generic data in.
	 *
	 * @param genericDataIn the generic data in
	 */
	public void receive(GenericDataInMessage genericDataIn);
	
	/**
	 * Sets the bootloader.
	 *
	 * @param bootloader the new bootloader
	 */
	public void setBootloader(DeviceBootloader bootloader);
	
	/**
	 * Send a bootload message to the device.
	 *
     * @param message the bootload message to be encapsulated into the ASDU frame
     * @return true, if sending was successful
	 */
	public boolean transmit(AbstractBootloadMessage message);
	
	/**
	 * Gets the gateway the device is reached through.
	 *
	 * @return the gateway proxy, null when none is set
	 */
	public IGatewayProxy getGatewayProxy();
	

}
