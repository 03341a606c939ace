package com.belrarix.protocol.amm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.AuxHeaderType;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.amm.gateway.GatewayDeviceAnnounce;
import com.belrarix.protocol.amm.gateway.config.ConfigurationItem;
import com.belrarix.protocol.amm.gateway.resources.SmartAMMOptions;
import com.belrarix.protocol.amm.gatewayApp.GatewayAppMessage;
import com.belrarix.protocol.amm.testApp.TestAppMessage;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;

/**
 * A SmartAMM telegram (version 3 or 4) as a protocol part, byte for byte the 003
 * {@link SmartAMMTelegram}: number, options, destination and source SAP, length (one byte in version
 * 3, two in version 4), header FCS, aux headers, payload and aux trailer (MAC). The payload is
 * decoded as the part of the SAP it goes to or comes from.
 */
public class SmartAMMTelegramProtocol extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a SmartAMM telegram. */
	public enum FieldId implements IFieldId {
		TELEGRAM_NO, VERSION, TYPE, ACK_REQUEST, AUX_HEADER, DEST_SAP, SOURCE_SAP, LENGTH, HEADER_FCS, AUX_HEADERS, MAC
	}

	/** Chooses the part of a SAP's payload among several kinds. */
	public interface SapPayloadFactory {
		/**
		 * @return the class of the part the payload holds, or null to keep the bytes raw
		 */
		Class<? extends IProtocolPart> payloadClass(byte[] payload);

		/**
		 * @return the class of the part of this protocol name, when the part is built from text; or
		 *         null
		 */
		Class<? extends IProtocolPart> payloadClassNamed(String protocolName);
	}

	/** The payload part of each gateway SAP. */
	private static final Map<GatewaySapId, Class<? extends IProtocolPart>> payloadClasses = new HashMap<GatewaySapId, Class<? extends IProtocolPart>>();

	/** The payload parts of the SAPs whose payload is one of several kinds. */
	private static final Map<GatewaySapId, SapPayloadFactory> payloadFactories = new HashMap<GatewaySapId, SapPayloadFactory>();

	static {
		payloadClasses.put(GatewaySapId.Configuration, ConfigurationItem.class);
		payloadClasses.put(GatewaySapId.GwApp, GatewayAppMessage.class);
		payloadClasses.put(GatewaySapId.TestApp, TestAppMessage.class);
		SapPayloadFactory modem = new ZigBeeModemMessageFactory();
		payloadFactories.put(GatewaySapId.ZigBeeModem, modem);
		payloadFactories.put(GatewaySapId.ZigBeeModemBypassCache, modem);
		payloadFactories.put(GatewaySapId.ZigBeeModemIndirectCache, modem);
	}

	/** Handed to the payload's decoder, e.g. an InterPAN encryption session. */
	private transient Object[] decoderParams = new Object[0];

	/** The telegram handed out by {@link #getSmartAMMTelegram()}, read back before this part is used. */
	private transient SmartAMMTelegram telegram;

	/**
	 * A new Message telegram of version 3, to and from SAP 0, with no payload.
	 */
	public SmartAMMTelegramProtocol() {
		super("SmartAMM Telegram");
		field(FieldId.TELEGRAM_NO, "Telegram no", 1, Format.UNSIGNED);
		field(FieldId.VERSION, "Version", 1, Format.UNSIGNED).bits(0x07).initial(SmartAMMTelegram.PROTOCOL_VERSION_3);
		field(FieldId.TYPE, "Type", 1, Format.ENUM).bits(0x38).enumOf(SmartAMMTelegram.TelegramType.class);
		field(FieldId.ACK_REQUEST, "Ack request", 1, Format.BOOLEAN).bits(0x40);
		field(FieldId.AUX_HEADER, "Aux header", 1, Format.BOOLEAN).bits(0x80);
		field(FieldId.DEST_SAP, "Destination SAP", 1, Format.ENUM).enumOf(GatewaySapId.class);
		field(FieldId.SOURCE_SAP, "Source SAP", 1, Format.ENUM).enumOf(GatewaySapId.class);
		field(FieldId.LENGTH, "Length", 1, Format.UNSIGNED).when(p -> p.getLong(FieldId.VERSION) == 3).computed(p -> ((SmartAMMTelegramProtocol) p).bodyLength());
		field(FieldId.LENGTH, "Length", 2, Format.UNSIGNED).when(p -> p.getLong(FieldId.VERSION) != 3).computed(p -> ((SmartAMMTelegramProtocol) p).bodyLength());
		field(FieldId.HEADER_FCS, "Header FCS", 1, Format.HEX).computed(p -> ((SmartAMMTelegramProtocol) p).calculateHeaderFCS());
		field(FieldId.AUX_HEADERS, "Aux headers", 0, Format.HEX).msb().when(p -> p.getLong(FieldId.AUX_HEADER) != 0).length(
				(p, bytes, pos, end) -> auxHeadersLength(bytes, pos, end));
		field(FieldId.MAC, "MAC", 0, Format.HEX).msb().afterPayload().when(p -> p.getLong(FieldId.AUX_HEADER) != 0).length(
				(p, bytes, pos, end) -> ((SmartAMMTelegramProtocol) p).trailerLength());
		payload((parent, bytes) -> ((SmartAMMTelegramProtocol) parent).payloadClass(bytes));
	}

	/**
	 * @param defaults true for a new telegram; as {@link #SmartAMMTelegramProtocol()}
	 */
	public SmartAMMTelegramProtocol(boolean defaults) {
		this();
	}

	/**
	 * The part of a telegram.
	 */
	public SmartAMMTelegramProtocol(SmartAMMTelegram telegram) {
		this((AbstractTelegramEncapsulation<?>) telegram);
	}

	/**
	 * The part of a telegram, its payload decoded with the decoder params.
	 */
	public SmartAMMTelegramProtocol(SmartAMMTelegram telegram, Object[] decoderParams) {
		this();
		this.decoderParams = decoderParams == null ? new Object[0] : decoderParams;
		decodeTelegram(telegram);
	}

	/**
	 * The part of a SmartAMM telegram.
	 * @throws IllegalArgumentException if it is no valid SmartAMM telegram
	 */
	public SmartAMMTelegramProtocol(AbstractTelegramEncapsulation<?> telegram) {
		this();
		decodeTelegram(telegram);
	}

	private void decodeTelegram(AbstractTelegramEncapsulation<?> telegram) {
		byte[] bytes = telegram.getBytes();
		try {
			decode(bytes, 0, bytes.length);
		} catch (ProtocolPartException e) {
			throw new IllegalArgumentException("Not a SmartAMM telegram: " + Tools.toHexString(bytes), e);
		}
	}

	/*
	 * Layout
	 */

	private static int auxHeadersLength(byte[] bytes, int pos, int end) {
		int length = 0;
		boolean more = true;
		while (more && pos + length < end) {
			int type = bytes[pos + length] & 0xFF;
			more = (type & 0x80) != 0;
			length += 1 + AuxHeaderType.valueOf(type & 0x7F).getHeaderLength();
		}
		return length;
	}

	private List<AuxHeaderType> auxHeaderTypes() {
		List<AuxHeaderType> types = new ArrayList<AuxHeaderType>();
		byte[] headers = getBytes(FieldId.AUX_HEADERS);
		int pos = 0;
		while (getLong(FieldId.AUX_HEADER) != 0 && headers != null && pos < headers.length) {
			AuxHeaderType type = AuxHeaderType.valueOf(headers[pos] & 0x7F);
			types.add(type);
			pos += 1 + type.getHeaderLength();
		}
		return types;
	}

	private int trailerLength() {
		for (AuxHeaderType type : auxHeaderTypes()) {
			if (type.getTrailerLength() > 0) {
				return type.getTrailerLength();
			}
		}
		return 0;
	}

	private long bodyLength() {
		try {
			int aux = getLong(FieldId.AUX_HEADER) != 0 ? getBytes(FieldId.AUX_HEADERS).length + getBytes(FieldId.MAC).length : 0;
			return aux + getPayloadLength();
		} catch (ProtocolPartException e) {
			return 0;
		}
	}

	private long calculateHeaderFCS() {
		long length = getLong(FieldId.LENGTH);
		return (optionsByte() ^ getLong(FieldId.DEST_SAP) ^ getLong(FieldId.SOURCE_SAP) ^ (length >> 8) ^ length) & 0xFF;
	}

	private int optionsByte() {
		return (int) (getLong(FieldId.VERSION) | getLong(FieldId.TYPE) << 3 | getLong(FieldId.ACK_REQUEST) << 6
				| getLong(FieldId.AUX_HEADER) << 7);
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		// the telegram ends where its length says, so that telegrams may follow it
		if (end - position < 2) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for a SmartAMM telegram");
		}
		int version = bytes[position + 1] & 0x07;
		if (version != SmartAMMTelegram.PROTOCOL_VERSION_3 && version != SmartAMMTelegram.PROTOCOL_VERSION_4) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Unknown SmartAMM version " + version);
		}
		int header = version == SmartAMMTelegram.PROTOCOL_VERSION_3 ? SmartAMMTelegram.HEADER_LENGTH_VERSION_3
				: SmartAMMTelegram.HEADER_LENGTH_VERSION_4;
		if (end - position < header) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for a SmartAMM header");
		}
		int length = Tools.getIntFromBytes(bytes, position + 4, version == SmartAMMTelegram.PROTOCOL_VERSION_3 ? 1 : 2, false);
		if (position + header + length > end) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for the SmartAMM body");
		}
		return super.decode(bytes, position, position + header + length);
	}

	private Class<? extends IProtocolPart> payloadClass(byte[] payload) {
		for (AuxHeaderType type : auxHeaderTypes()) {
			if (type.isEncryptedPayload()) {
				return null;
			}
		}
		if (getType() == SmartAMMTelegram.TelegramType.Id) {
			return GatewayDeviceAnnounce.class;
		}
		// time, ack and control telegrams carry no message of the SAP
		boolean message = getType() == SmartAMMTelegram.TelegramType.Message;
		GatewaySapId sap = payloadFactories.containsKey(getDestSAP()) || payloadClasses.containsKey(getDestSAP()) ? getDestSAP() : getSourceSAP();
		Class<? extends IProtocolPart> partClass = !message ? null
				: payloadFactories.containsKey(sap) ? payloadFactories.get(sap).payloadClass(payload) : payloadClasses.get(sap);
		if (partClass == null && getVersion() == SmartAMMTelegram.PROTOCOL_VERSION_4 && payload != null && payload.length > 1
				&& (payload[1] & 0x07) >= SmartAMMTelegram.PROTOCOL_VERSION_3) {
			// a routing header: a telegram inside a telegram
			partClass = SmartAMMTelegramProtocol.class;
		}
		return partClass;
	}

	@Override
	protected Object[] getDecoderParams() {
		return decoderParams;
	}

	@Override
	protected Class<? extends IProtocolPart> payloadClassNamed(String protocolName) throws ProtocolPartException {
		Class<? extends IProtocolPart> partClass = super.payloadClassNamed(protocolName);
		for (GatewaySapId sap : new GatewaySapId[] { getDestSAP(), getSourceSAP() }) {
			if (partClass == null && payloadFactories.containsKey(sap)) {
				partClass = payloadFactories.get(sap).payloadClassNamed(protocolName);
			}
		}
		return partClass == null && getProtocolName().equalsIgnoreCase(protocolName) ? SmartAMMTelegramProtocol.class : partClass;
	}

	/*
	 * Access
	 */

	/**
	 * @return the telegram as the 003 telegram class: the same object until this part is changed;
	 *         what is changed in it is taken over by this part
	 */
	public SmartAMMTelegram getSmartAMMTelegram() throws ProtocolPartException {
		if (telegram == null) {
			SmartAMMTelegram decoded = new SmartAMMTelegram();
			if (SmartAMMTelegram.populateTelegramFromBytes(decoded, toBytes()) != DeserializationResult.Ok) {
				throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Not a valid SmartAMM telegram: " + getToHexString());
			}
			telegram = decoded;
		}
		return telegram;
	}

	/**
	 * Takes over what was changed in the telegram handed out, once.
	 */
	@Override
	protected void readBack() throws ProtocolPartException {
		SmartAMMTelegram handedOut = telegram;
		if (handedOut != null) {
			telegram = null;
			byte[] bytes = handedOut.getBytes();
			decode(bytes, 0, bytes.length);
		}
	}

	@Override
	protected void changed() {
		telegram = null;
	}

	/**
	 * @return the telegrams that follow each other in the hex, as far as they are valid
	 */
	public static List<SmartAMMTelegramProtocol> getMultipleTelegrams(String hex) {
		List<SmartAMMTelegramProtocol> telegrams = new ArrayList<SmartAMMTelegramProtocol>();
		byte[] bytes = Tools.hexStringToByteArray(hex, true);
		int pos = 0;
		while (bytes != null && pos < bytes.length) {
			SmartAMMTelegramProtocol telegram = new SmartAMMTelegramProtocol();
			try {
				pos = telegram.decode(bytes, pos, bytes.length);
			} catch (ProtocolPartException e) {
				break;
			}
			telegrams.add(telegram);
		}
		return telegrams;
	}

	/**
	 * @return an Ack of the telegram number from one SAP to another
	 */
	public static SmartAMMTelegramProtocol getAckTelegram(int telegramNo, GatewaySapId sourceSAP, GatewaySapId destSAP) {
		SmartAMMTelegramProtocol ack = new SmartAMMTelegramProtocol();
		ack.setTelegramNo(telegramNo);
		ack.setEnum(FieldId.TYPE, SmartAMMTelegram.TelegramType.Ack);
		ack.setSourceSAP(sourceSAP);
		ack.setDestSAP(destSAP);
		return ack;
	}

	/**
	 * @param sourceSAP the SAP the time request was sent to
	 * @param includeTimeZone whether the first payload byte holds the offset of the local time
	 *            zone, in quarters of an hour; else it is 0
	 * @return the time reply: the seconds since 1970, least significant byte first, after that byte
	 */
	public static SmartAMMTelegramProtocol getTimeResponseTelegram(int telegramNo, GatewaySapId sourceSAP, boolean includeTimeZone) {
		SmartAMMTelegramProtocol reply = new SmartAMMTelegramProtocol();
		reply.setTelegramNo(telegramNo);
		reply.setEnum(FieldId.TYPE, SmartAMMTelegram.TelegramType.TimeReply);
		reply.setSourceSAP(sourceSAP);
		reply.setDestSAP(GatewaySapId.GwApp);
		long now = System.currentTimeMillis();
		byte[] time = Tools.insertLongAsBytes(now / 1000, new byte[5], 1, 4, false);
		if (includeTimeZone) {
			time[0] = (byte) (java.util.TimeZone.getDefault().getOffset(now) / (15 * 60 * 1000));
		}
		reply.setPayload(raw(time));
		return reply;
	}

	public int getTelegramNo() {
		return (int) getLong(FieldId.TELEGRAM_NO);
	}

	public void setTelegramNo(int telegramNo) {
		setLong(FieldId.TELEGRAM_NO, telegramNo);
	}

	public int getVersion() {
		return (int) getLong(FieldId.VERSION);
	}

	/**
	 * @return false for a version other than 3 and 4, or 3 for a body too long for it
	 */
	public boolean setVersion(int version) {
		if (version != SmartAMMTelegram.PROTOCOL_VERSION_3 && version != SmartAMMTelegram.PROTOCOL_VERSION_4) {
			return false;
		}
		if (version == SmartAMMTelegram.PROTOCOL_VERSION_3 && bodyLength() > SmartAMMTelegram.TELEGRAM_MAX_LENGTH_VERSION_3) {
			return false;
		}
		setLong(FieldId.VERSION, version);
		return true;
	}

	public SmartAMMTelegram.TelegramType getType() {
		return SmartAMMTelegram.TelegramType.get((int) getLong(FieldId.TYPE));
	}

	public SmartAMMOptions getOptions() {
		return new SmartAMMOptions(optionsByte());
	}

	public boolean setOptions(SmartAMMOptions options) {
		int version = options.getVersion();
		if (version != SmartAMMTelegram.PROTOCOL_VERSION_3 && version != SmartAMMTelegram.PROTOCOL_VERSION_4) {
			return false;
		}
		setLong(FieldId.VERSION, version);
		setLong(FieldId.TYPE, options.getTelegramType());
		setLong(FieldId.ACK_REQUEST, options.getBitFieldValue(SmartAMMOptions.BitFieldId.ACK_REQUEST) ? 1 : 0);
		setLong(FieldId.AUX_HEADER, options.getBitFieldValue(SmartAMMOptions.BitFieldId.AUX_HEADER) ? 1 : 0);
		return true;
	}

	public GatewaySapId getDestSAP() {
		return GatewaySapId.valueOf((byte) getLong(FieldId.DEST_SAP));
	}

	public void setDestSAP(GatewaySapId sap) {
		setLong(FieldId.DEST_SAP, sap.valueInt());
	}

	public void setDestSAP(byte sap) {
		setLong(FieldId.DEST_SAP, sap & 0xFF);
	}

	public GatewaySapId getSourceSAP() {
		return GatewaySapId.valueOf((byte) getLong(FieldId.SOURCE_SAP));
	}

	/**
	 * @return the source SAP as a number, also one that no {@link GatewaySapId} names
	 */
	public int getSourceSAPbyte() {
		return (int) getLong(FieldId.SOURCE_SAP);
	}

	public void setSourceSAP(GatewaySapId sap) {
		setLong(FieldId.SOURCE_SAP, sap.valueInt());
	}

	public void setSourceSAP(byte sap) {
		setLong(FieldId.SOURCE_SAP, sap & 0xFF);
	}

	public boolean isAckRequired() {
		return getLong(FieldId.ACK_REQUEST) != 0;
	}

	public boolean isAckTelegram() {
		return getType() == SmartAMMTelegram.TelegramType.Ack;
	}

	public boolean isTimeRequest() {
		return getType() == SmartAMMTelegram.TelegramType.TimeRequest;
	}

	public boolean isTimeReply() {
		return getType() == SmartAMMTelegram.TelegramType.TimeReply;
	}

	/**
	 * @return whether the FCS read with the telegram is that of its header
	 */
	public boolean isHeaderFCSCorrect() {
		return getLong(FieldId.HEADER_FCS) == calculateHeaderFCS();
	}

	/**
	 * Drops the aux headers and the MAC.
	 */
	public void removeAuxHeaders() {
		setLong(FieldId.AUX_HEADER, 0);
		setBytes(FieldId.AUX_HEADERS, null);
		setBytes(FieldId.MAC, null);
	}

	/**
	 * Sets the part the telegram carries.
	 */
	public boolean setSmartAMMPayload(IProtocolPart payload) throws ProtocolPartException {
		setPayload(payload);
		return true;
	}

	/**
	 * Sets the ZigBee modem message the telegram carries.
	 */
	public boolean setSmartAMMPayload(AbstractZigBeeModemMessage payload) {
		setPayload(payload);
		return true;
	}
}
