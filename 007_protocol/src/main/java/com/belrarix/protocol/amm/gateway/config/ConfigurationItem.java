package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

/**
 * A configuration item, the payload of telegrams to and from the gateway's Configuration SAP: the
 * item type, then the item's payload. The layout is that of the 002
 * {@link com.belrarix.amm.gateway.config.AbstractConfigurationItem} (one type byte, then the
 * item). Get requests, Reset and ForceUpdate have no payload.
 */
public class ConfigurationItem extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a configuration item. */
	public enum FieldId implements IFieldId {
		TYPE
	}

	public ConfigurationItem() {
		super("Configuration Item");
		field(FieldId.TYPE, "Type", 1, Format.ENUM).enumOf(ConfigurationItemType.class);
		payload((parent, bytes) -> payloadClass(((ConfigurationItem) parent).getEnum(FieldId.TYPE, ConfigurationItemType.class)));
	}

	private static Class<? extends IProtocolPart> payloadClass(ConfigurationItemType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
		case DebugTunnelServerConfig:
			return DebugTunnelServerConfiguration.class;
		case WanFilterConfig:
			return GwFilterConfig.class;
		case EthernetWANConfig:
		case GPRS_Service:
			return WanConfiguration.class;
		case NTPServerConfig:
			return NTPServerConfiguration.class;
		case TimeZoneStringConfig:
			return TimeZoneStringConfiguration.class;
		case UplinkFlashQueueEnabled:
			return UplinkFlashQueueConfiguration.class;
		default:
			return null;
		}
	}

	public void setMessageType(ConfigurationItemType type) throws ProtocolPartException {
		if (type == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No configuration item type");
		}
		setEnum(FieldId.TYPE, type);
	}
}
