package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;

/**
 * The payload of a ZCL frame: the data of one command, which knows the header it goes with.
 */
public interface IZclData extends IProtocolPart {

	/**
	 * @return the command the data belongs to
	 */
	public ZclCommand getZclCommand();

	/**
	 * @return the cluster the data is sent on; None if any
	 */
	public ZclClusterId getZclClusterId();

	/**
	 * @return the direction the data is sent in; None if either
	 */
	public Direction getDirection();

	/**
	 * @return the manufacturer code of the frame; None for a frame that is not manufacturer specific
	 */
	public ManufacturerCode getManufacturerCode();
}
