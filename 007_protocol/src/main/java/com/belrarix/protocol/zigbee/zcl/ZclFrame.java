package com.belrarix.protocol.zigbee.zcl;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.FrameType;

/**
 * A ZCL frame (ZigBee Cluster Library, laid out as the 002 ZclHeader writes it): the frame control
 * byte, the manufacturer code when the frame is manufacturer specific, the transaction sequence
 * number, the command id and the data of the command. The cluster is not in the frame; it is that
 * of the message carrying it. The command and the part of its data follow from the frame type,
 * the cluster, the direction and the manufacturer code ({@link ZclDataFactory}).
 */
public class ZclFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a ZCL frame. */
	public enum FieldId implements IFieldId {
		FRAME_TYPE, MANUFACTURER_SPECIFIC, DIRECTION, DISABLE_DEFAULT_RESPONSE, RESERVED, MANUFACTURER_CODE, TRANSACTION_SEQ_NO, COMMAND
	}

	private ZclClusterId clusterId;

	/**
	 * A frame of an unknown cluster.
	 */
	public ZclFrame() {
		this(ZclClusterId.Unknown);
	}

	/**
	 * A profile wide Read Attributes frame from client to server.
	 */
	public ZclFrame(ZclClusterId clusterId) {
		super("ZCL Frame");
		this.clusterId = clusterId == null ? ZclClusterId.Unknown : clusterId;
		field(FieldId.FRAME_TYPE, "Frame type", 1, Format.ENUM).bits(0x03).enumOf(FrameType.class);
		field(FieldId.MANUFACTURER_SPECIFIC, "Manufacturer specific", 1, Format.BOOLEAN).bits(0x04);
		field(FieldId.DIRECTION, "Direction", 1, Format.ENUM).bits(0x08).enumOf(Direction.class);
		field(FieldId.DISABLE_DEFAULT_RESPONSE, "Disable default response", 1, Format.BOOLEAN).bits(0x10);
		field(FieldId.RESERVED, "Reserved", 1, Format.HEX).bits(0xE0);
		field(FieldId.MANUFACTURER_CODE, "Manufacturer code", 2, Format.HEX).when(p -> p.getLong(FieldId.MANUFACTURER_SPECIFIC) != 0);
		field(FieldId.TRANSACTION_SEQ_NO, "Transaction sequence number", 1, Format.UNSIGNED);
		field(FieldId.COMMAND, "Command", 1, Format.ENUM).enumOf(ZclCommand.class);
		payload((parent, bytes) -> ZclDataFactory.getZclDataClass(((ZclFrame) parent).command()));
	}

	/**
	 * @return the cluster of the frame; Unknown if not known
	 */
	public ZclClusterId getClusterId() {
		return clusterId;
	}

	public void setClusterId(ZclClusterId clusterId) throws ProtocolPartException {
		if (clusterId == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZCL cluster");
		}
		this.clusterId = clusterId;
	}

	public int getTransactionSeqNo() {
		return (int) getLong(FieldId.TRANSACTION_SEQ_NO);
	}

	public void setTransactionSeqNo(int transactionSeqNo) {
		setLong(FieldId.TRANSACTION_SEQ_NO, transactionSeqNo & 0xFF);
	}

	/**
	 * Sets the command id and the frame type; a cluster specific command also sets its cluster and
	 * direction.
	 */
	public void setCommand(ZclCommand command) throws ProtocolPartException {
		if (command == null || command == ZclCommand.Unknown) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZCL command");
		}
		setEnum(FieldId.FRAME_TYPE, command.isProfileWide() ? FrameType.ProfileWide : FrameType.ClusterSpecific);
		setLong(FieldId.COMMAND, command.value());
		if (!command.isProfileWide()) {
			clusterId = command.getClusterId();
			setDirection(command.getDirection());
		}
	}

	public void setDirection(Direction direction) throws ProtocolPartException {
		if (direction == null || direction == Direction.None) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZCL direction");
		}
		setEnum(FieldId.DIRECTION, direction);
	}

	public void setDisableDefaultResponse(boolean disable) {
		setLong(FieldId.DISABLE_DEFAULT_RESPONSE, disable ? 1 : 0);
	}

	/**
	 * Makes the frame manufacturer specific with the code; null, None or Unknown make it not
	 * manufacturer specific.
	 */
	public void setManufacturerCode(ManufacturerCode manufacturerCode) {
		boolean specific = manufacturerCode != null && manufacturerCode != ManufacturerCode.None && manufacturerCode != ManufacturerCode.Unknown;
		setLong(FieldId.MANUFACTURER_SPECIFIC, specific ? 1 : 0);
		setLong(FieldId.MANUFACTURER_CODE, specific ? manufacturerCode.value() : 0);
	}

	/**
	 * Sets the data of a command, and the header it goes with: its command, and its cluster,
	 * direction and manufacturer code where it has them.
	 */
	public void setPayload(IZclData data) throws ProtocolPartException {
		if (data == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZCL data");
		}
		setCommand(data.getZclCommand());
		if (data.getZclClusterId() != null && data.getZclClusterId().isCluster()) {
			clusterId = data.getZclClusterId();
		}
		if (data.getDirection() != null && data.getDirection() != Direction.None) {
			setDirection(data.getDirection());
		}
		setManufacturerCode(data.getManufacturerCode());
		setPayload((IProtocolPart) data);
	}

	/**
	 * Sets the data of the frame's command from hex.
	 * @param interpret true to read it as the data of the command, which it must be; false to keep
	 *            it raw
	 * @throws ProtocolPartException if the hex is invalid or holds no data of the command
	 */
	public void setPayload(String hex, boolean interpret) throws ProtocolPartException {
		byte[] bytes = Tools.hexStringToByteArray(hex == null ? "" : hex.replaceAll("\\s", ""));
		if (bytes == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid hex for a ZCL payload: " + hex);
		}
		if (bytes.length == 0) {
			setPayload((IProtocolPart) null);
			return;
		}
		Class<? extends IProtocolPart> dataClass = interpret ? ZclDataFactory.getZclDataClass(command()) : null;
		IProtocolPart data = dataClass == null ? raw(bytes) : decodeAs(dataClass, bytes, getDecoderParams());
		if (data == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Not a payload of " + commandText() + ": " + hex);
		}
		takeHeader(data);
		setPayload(data);
	}

	/**
	 * @return the command of the frame, Unknown if none is known
	 */
	ZclCommand command() {
		return ZclCommand.valueOf((int) getLong(FieldId.COMMAND), getLong(FieldId.FRAME_TYPE) == FrameType.ProfileWide.value(), clusterId,
				direction(), manufacturerCode());
	}

	private Direction direction() {
		return getEnum(FieldId.DIRECTION, Direction.class);
	}

	private ManufacturerCode manufacturerCode() {
		if (getLong(FieldId.MANUFACTURER_SPECIFIC) == 0) {
			return ManufacturerCode.None;
		}
		ManufacturerCode code = getEnum(FieldId.MANUFACTURER_CODE, ManufacturerCode.class);
		return code == null ? ManufacturerCode.Unknown : code;
	}

	@Override
	protected Object[] getDecoderParams() {
		return new Object[] { command(), clusterId, direction(), manufacturerCode() };
	}

	/**
	 * Gives the data the header of this frame.
	 */
	private void takeHeader(IProtocolPart data) {
		if (data instanceof AbstractZclData) {
			((AbstractZclData) data).setHeader(command(), clusterId, direction(), manufacturerCode());
		}
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int next = super.decode(bytes, position, end);
		takeHeader(getSinglePayload());
		return next;
	}

	/*
	 * The command's name depends on the cluster, direction and manufacturer code, not on its id
	 * alone; an unknown command shows its id alone, so that the text reads back as that id.
	 */

	private String commandText() {
		ZclCommand command = command();
		String hex = "0x" + Tools.toHexByte((int) getLong(FieldId.COMMAND));
		return command == ZclCommand.Unknown ? hex : command.name() + " (" + hex + ")";
	}

	@Override
	public List<String> getInterpretedFields(String separator) throws ProtocolPartException {
		List<String> texts = new ArrayList<String>(super.getInterpretedFields(separator));
		String name = getField(FieldId.COMMAND).getName() + ":";
		for (int i = 0; i < texts.size(); i++) {
			if (texts.get(i).startsWith(name)) {
				texts.set(i, name + " " + commandText());
			}
		}
		return texts;
	}

	@Override
	public String getInterpretedField(IFieldId fieldId, String separator) throws ProtocolPartException {
		return fieldId == FieldId.COMMAND ? getField(FieldId.COMMAND).getName() + ": " + commandText()
				: super.getInterpretedField(fieldId, separator);
	}

	@Override
	public String getFieldValueText(IFieldId fieldId) throws ProtocolPartException {
		return fieldId == FieldId.COMMAND ? commandText() : super.getFieldValueText(fieldId);
	}
}
