package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;

/**
 * The base of the data of ZCL commands: a part that holds the header of the frame it goes with
 * (command, cluster, direction and manufacturer code), taken from its command and, once decoded,
 * from the frame it was read from.
 */
public abstract class AbstractZclData extends DefaultProtocolPart implements IZclData {
	private static final long serialVersionUID = 1L;

	private ZclCommand command = ZclCommand.Unknown;
	private ZclClusterId clusterId = ZclClusterId.None;
	private Direction direction = Direction.None;
	private ManufacturerCode manufacturerCode = ManufacturerCode.None;

	/**
	 * @param command the command; its cluster, direction and manufacturer code become those of the
	 *            data
	 */
	protected AbstractZclData(String protocolName, ZclCommand command) {
		super(protocolName);
		setHeader(command, command.getClusterId(), command.getDirection(), command.getManufacturerCode());
	}

	@Override
	public ZclCommand getZclCommand() {
		return command;
	}

	@Override
	public ZclClusterId getZclClusterId() {
		return clusterId;
	}

	@Override
	public Direction getDirection() {
		return direction;
	}

	@Override
	public ManufacturerCode getManufacturerCode() {
		return manufacturerCode;
	}

	/**
	 * Sets the direction of the frame the data goes in.
	 */
	public void setDirection(Direction direction) {
		this.direction = direction == null ? Direction.None : direction;
	}

	/**
	 * Sets the header the data goes with; a null or Unknown command keeps the command.
	 */
	protected void setHeader(ZclCommand command, ZclClusterId clusterId, Direction direction, ManufacturerCode manufacturerCode) {
		if (command != null && command != ZclCommand.Unknown) {
			this.command = command;
		}
		this.clusterId = clusterId == null ? ZclClusterId.None : clusterId;
		setDirection(direction);
		this.manufacturerCode = manufacturerCode == null ? ManufacturerCode.None : manufacturerCode;
	}
}
