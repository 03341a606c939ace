/*
 * Describes one telegram transport as a decodable protocol part: a version byte, text fields for
 * initiator, transaction id and metadata that exist only from version 1, remote host id, address
 * format and address, status, telegram type, an 8-byte timestamp, and then the telegram as
 * payload. The TELEGRAM_TYPE field drives the rest: it picks the payload class when decoding, and
 * it picks the decoder parameters (MEP frames get Echelon keys). The setTelegram overloads always
 * set the type and the payload together. Constructors build a transport empty, from a host id and
 * telegram, from a SmartAMMTransport, or by copying another IGenericTelegramTransport.
 */
package com.belrarix.protocol.amm;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPPhyLayer;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.mbus.MbusPhyLayer;

/**
 * A telegram with where it goes and how it went, as a SmartAMM server and its clients exchange it:
 * version (1), initiator, transaction id, remote host id, connection address format and address,
 * status, telegram format, timestamp (ms since 1970), metadata, and the telegram. The texts end
 * with a zero byte.
 */
public class GenericTelegramTransportVer01 extends DefaultProtocolPart implements IGenericTelegramTransport {
	private static final long serialVersionUID = 1L;

	/** The fields of a transport. */
	public enum FieldId implements IFieldId {
		VERSION, TRANSPORT_INITIATOR_IDENTITY, TRANSACTION_ID, REMOTE_HOST_ID, CONNECTION_ADDRESS_FORMAT, CONNECTION_ADDRESS, STATUS,
		TELEGRAM_TYPE, TIMESTAMP, TRANSPORT_METADATA
	}

	/** Handed to the telegram's decoder, e.g. an InterPAN encryption session. */
	private transient Object[] decoderParams = new Object[0];

	public GenericTelegramTransportVer01() {
		this("Generic Telegram Transport", 1);
	}

	/**
	 * The version becomes the initial VERSION value, which both the field conditions and decode
	 * read; GenericTelegramTransportVer00 passes 0, so the three version-1 text fields drop out.
	 */
	protected GenericTelegramTransportVer01(String protocolName, int version) {
		super(protocolName);
		field(FieldId.VERSION, "Version", 1, Format.UNSIGNED).initial(version);
		// Present only when VERSION is at least 1, like the transaction id and metadata below.
		field(FieldId.TRANSPORT_INITIATOR_IDENTITY, "Initiator", TERMINATED, Format.TEXT).when(p -> p.getLong(FieldId.VERSION) >= 1);
		field(FieldId.TRANSACTION_ID, "Transaction id", TERMINATED, Format.TEXT).when(p -> p.getLong(FieldId.VERSION) >= 1);
		field(FieldId.REMOTE_HOST_ID, "Remote host id", TERMINATED, Format.TEXT);
		field(FieldId.CONNECTION_ADDRESS_FORMAT, "Address format", 1, Format.ENUM).enumOf(ConnectionAddressFormat.class);
		field(FieldId.CONNECTION_ADDRESS, "Address", TERMINATED, Format.TEXT);
		// The mask keeps the enum's value in the one-byte unsigned range, so a value of -1 would
		// be stored as 255.
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(TransportStatus.class).initial(TransportStatus.Unknown.value() & 0xFF);
		field(FieldId.TELEGRAM_TYPE, "Telegram type", 1, Format.ENUM).enumOf(TelegramType.class).initial(TelegramType.Unknown.value() & 0xFF);
		// Eight bytes, most significant first, initially the construction time in ms since 1970.
		field(FieldId.TIMESTAMP, "Timestamp", 8, Format.UNSIGNED).msb().initial(System.currentTimeMillis());
		field(FieldId.TRANSPORT_METADATA, "Metadata", TERMINATED, Format.TEXT).when(p -> p.getLong(FieldId.VERSION) >= 1);
		// The payload class is chosen from TELEGRAM_TYPE, so that field must already hold the
		// decoded type when the payload is reached.
		payload((parent, bytes) -> telegramClass(((GenericTelegramTransportVer01) parent).getTelegramType()));
	}

	public GenericTelegramTransportVer01(PayloadInterpretation interpretation) {
		this();
		// With PayloadInterpretation.None, setTelegram(byte[], TelegramType) keeps the telegram as
		// raw bytes and never decodes it.
		setPayloadInterpretation(interpretation);
	}

	/**
	 * @param decoderParams handed to the telegram's decoder
	 */
	public GenericTelegramTransportVer01(Object[] decoderParams) {
		this();
		// A null argument becomes an empty array, so getDecoderParams returns an array for any
		// non-MEP type.
		this.decoderParams = decoderParams == null ? new Object[0] : decoderParams;
	}

	/**
	 * A transport of a telegram to or from a remote host, stamped now.
	 */
	public GenericTelegramTransportVer01(String remoteHostId, IProtocolPart telegram) {
		this();
		// A null telegram leaves TELEGRAM_TYPE at its initial Unknown.
		setRemoteHostId(remoteHostId);
		if (telegram != null) {
			setTelegram(telegram);
		}
	}

	/**
	 * The transport of a message queue's transport.
	 * @throws ProtocolPartException if its telegram is no SmartAMM telegram
	 */
	public GenericTelegramTransportVer01(SmartAMMTransport transport, Object[] decoderParams) throws ProtocolPartException {
		this(decoderParams);
		setRemoteHostId(transport.getRemoteHostId());
		// The address format is set only together with an address, and that happens only when the
		// queue transport has a network address.
		if (transport.getNetworkAddress() != null) {
			setConnectionAddressFormat(ConnectionAddressFormat.GenericTextAddress);
			setConnectionAddress(transport.getNetworkAddress().toString());
		}
		setStatus(statusOf(transport.getStatusString(), transport.isTelegramRx()));
		setTimestamp(transport.getTimestampLong());
		if (transport.getTelegram() != null) {
			try {
				setTelegram(new SmartAMMTelegramProtocol(transport.getTelegram(), decoderParams));
			} catch (ClassCastException | IllegalArgumentException e) {
				throw new ProtocolPartException(ErrorCode.INVALID_INPUT, e.getMessage());
			}
		}
	}

	/**
	 * A copy of a transport of another kind.
	 * @throws ProtocolPartException if the transport's telegram bytes are no SmartAMM telegram
	 */
	public GenericTelegramTransportVer01(IGenericTelegramTransport transport) throws ProtocolPartException {
		this();
		if (transport instanceof DefaultProtocolPart) {
			// Bytes are copied field by field, but VERSION is skipped, so a copy of a version-0
			// transport still encodes as version 1. Fields the source lacks keep this object's
			// initial values.
			for (FieldId id : FieldId.values()) {
				if (((DefaultProtocolPart) transport).hasField(id) && id != FieldId.VERSION) {
					setBytes(id, ((DefaultProtocolPart) transport).getBytes(id));
				}
			}
			setPayload(((DefaultProtocolPart) transport).getSinglePayload());
			return;
		}
		// For other implementations, only host id, address, timestamp, status and telegram are
		// carried over; initiator, transaction id and metadata stay unset.
		setRemoteHostId(transport.getRemoteHostId());
		setConnectionAddress(transport.getConnectionAddress());
		setTimestamp(transport.getTimestampLong());
		setStatus(statusOf(transport.getStatusString(), transport.isTelegramRx()));
		// The bytes must decode as a SmartAMM telegram; if they don't, the exception message
		// carries them as hex.
		if (transport.getTelegramBytes() != null && !setTelegram(transport.getTelegramBytes(), TelegramType.SmartAMM_v3_v4)) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No SmartAMM telegram: " + Tools.toHexString(transport.getTelegramBytes()));
		}
	}

	/**
	 * The name must match a TransportStatus constant exactly. A null or unknown name falls back on
	 * the direction: "foo" gives Received when received is true and Unknown when it is false.
	 */
	private static TransportStatus statusOf(String name, boolean received) {
		try {
			return TransportStatus.valueOf(name);
		} catch (IllegalArgumentException | NullPointerException e) {
			return received ? TransportStatus.Received : TransportStatus.Unknown;
		}
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		// Before any field is read, the first byte must equal the version this instance expects. A
		// version-1 instance rejects bytes starting with 00, and an empty range is rejected as
		// well.
		if (position >= end || (bytes[position] & 0xFF) != getLong(FieldId.VERSION)) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Not a transport of version " + getLong(FieldId.VERSION));
		}
		return super.decode(bytes, position, end);
	}

	/**
	 * @return the class of the part a telegram of the format is, or null to keep its bytes
	 */
	private static Class<? extends IProtocolPart> telegramClass(TelegramType type) {
		// The type is never null here, because getTelegramType maps a missing value to Unknown.
		switch (type) {
		case SmartAMM_v3_v4:
			return SmartAMMTelegramProtocol.class;
		case MEP:
			return MEPPhyLayer.class;
		case MEP_APP:
			return MEPAppLayer.class;
		case MBus:
			return MbusPhyLayer.class;
		default:
			return null;
		}
	}

	/**
	 * This is the inverse of telegramClass; any other part maps to Unknown, for which
	 * telegramClass gives no class.
	 */
	private static TelegramType telegramType(IProtocolPart telegram) {
		if (telegram instanceof SmartAMMTelegramProtocol) {
			return TelegramType.SmartAMM_v3_v4;
		} else if (telegram instanceof MEPPhyLayer) {
			return TelegramType.MEP;
		} else if (telegram instanceof MEPAppLayer) {
			return TelegramType.MEP_APP;
		} else if (telegram instanceof MbusPhyLayer) {
			return TelegramType.MBus;
		}
		return TelegramType.Unknown;
	}

	/**
	 * Returns null when the current type has no part class, and setTelegram then keeps the raw
	 * bytes.
	 */
	private IProtocolPart decodeTelegram(byte[] bytes) {
		Class<? extends IProtocolPart> telegramClass = telegramClass(getTelegramType());
		return telegramClass == null ? null : decodeAs(telegramClass, bytes, getDecoderParams());
	}

	/**
	 * An MEP frame is checked with the keys of the open Echelon key session, and carries a request
	 * when it was received.
	 */
	@Override
	protected Object[] getDecoderParams() {
		// The parameters are built at each call from the current STATUS. For a received MEP frame
		// to be decoded as received, the status must therefore be set before the telegram bytes.
		// Here the constructor's decoderParams are not used.
		if (getTelegramType() == TelegramType.MEP) {
			return new Object[] { EchelonKeys.getKeySessionContext(), Boolean.valueOf(isTelegramRx()) };
		}
		return decoderParams;
	}

	/*
	 * Telegram
	 */

	public boolean setTelegram(IProtocolPart telegram) {
		// Setting the payload and the type together keeps getTelegramType, decoding and
		// getSmartAMMTelegram consistent.
		setPayload(telegram);
		setEnum(FieldId.TELEGRAM_TYPE, telegramType(telegram));
		return true;
	}

	public void setTelegram(SmartAMMTelegram telegram) {
		setTelegram(new SmartAMMTelegramProtocol(telegram, decoderParams));
	}

	/**
	 * Sets the telegram from its bytes, decoded as the format says.
	 * @return false if the bytes are no telegram of that format
	 */
	public boolean setTelegram(byte[] telegram, TelegramType type) {
		// The type must be set first, because decodeTelegram reads it to pick the class and the
		// decoder parameters.
		setEnum(FieldId.TELEGRAM_TYPE, type);
		if (getPayloadInterpretation() == PayloadInterpretation.None) {
			setPayload(raw(telegram));
			return true;
		}
		IProtocolPart part = decodeTelegram(telegram);
		// Only a SmartAMM decode that yields no part is rejected, and the new type has already
		// been stored by then. MEP, MBus and unknown formats fall back to raw bytes.
		if (part == null && type == TelegramType.SmartAMM_v3_v4) {
			return false;
		}
		setPayload(part != null ? part : raw(telegram));
		return true;
	}

	/**
	 * @see #setTelegram(byte[], TelegramType)
	 */
	public boolean setTelegram(String hex, TelegramType type) {
		byte[] bytes = Tools.hexStringToByteArray(hex, true);
		// Hex that does not parse gives false before the type or payload is touched.
		return bytes != null && setTelegram(bytes, type);
	}

	public TelegramType getTelegramType() {
		TelegramType type = getEnum(FieldId.TELEGRAM_TYPE, TelegramType.class);
		return type == null ? TelegramType.Unknown : type;
	}

	/**
	 * @return the SmartAMM telegram carried, or null
	 */
	public SmartAMMTelegramProtocol getSmartAMMTelegram() {
		IProtocolPart payload = getSinglePayload();
		if (payload instanceof SmartAMMTelegramProtocol) {
			return (SmartAMMTelegramProtocol) payload;
		}
		// When the telegram was kept as raw bytes but the type says SmartAMM, for example with
		// interpretation None, it is decoded again from the payload's hex.
		if (payload != null && getTelegramType() == TelegramType.SmartAMM_v3_v4) {
			try {
				return decodeAs(SmartAMMTelegramProtocol.class, Tools.hexStringToByteArray(payload.getToHexString()));
			} catch (ProtocolPartException e) {
				return null;
			}
		}
		return null;
	}

	/*
	 * Transport fields
	 */

	public void setRemoteHostId(String remoteHostId) {
		setText(FieldId.REMOTE_HOST_ID, remoteHostId);
	}

	public void setConnectionAddress(String address) {
		setText(FieldId.CONNECTION_ADDRESS, address);
	}

	public void setConnectionAddressFormat(ConnectionAddressFormat format) {
		setEnum(FieldId.CONNECTION_ADDRESS_FORMAT, format);
	}

	public TransportStatus getStatus() {
		TransportStatus status = getEnum(FieldId.STATUS, TransportStatus.class);
		return status == null ? TransportStatus.Unknown : status;
	}

	public void setStatus(TransportStatus status) {
		setEnum(FieldId.STATUS, status);
	}

	public void setTimestamp(long millis) {
		setLong(FieldId.TIMESTAMP, millis);
	}

	public void setTimestamp(Date timestamp) {
		setTimestamp(timestamp.getTime());
	}

	public void setTimestampNow() {
		setTimestamp(System.currentTimeMillis());
	}

	public String getTransportInitiatorIdentity() {
		return getText(FieldId.TRANSPORT_INITIATOR_IDENTITY);
	}

	public void setTransportInitiatorIdentity(String identity) {
		setText(FieldId.TRANSPORT_INITIATOR_IDENTITY, identity);
	}

	/**
	 * Sets the initiator to this host and a port, as "host:port".
	 */
	public void generateTransportInitiatorIdentity(int port) {
		// With a local host name of gw1 and port 4059, the initiator becomes "gw1:4059".
		setTransportInitiatorIdentity(Tools.getLocalHostName() + ":" + port);
	}

	public String getTransactionId() {
		return getText(FieldId.TRANSACTION_ID);
	}

	public void setTransactionId(String transactionId) {
		setText(FieldId.TRANSACTION_ID, transactionId);
	}

	public void setTransactionId(long transactionId) {
		// Numbers are stored as decimal text, so 42 and 42L both become "42".
		setTransactionId(Long.toString(transactionId));
	}

	public void setTransactionId(int transactionId) {
		setTransactionId(Long.toString(transactionId));
	}

	public void setTransportMetadata(String metadata) {
		setText(FieldId.TRANSPORT_METADATA, metadata);
	}

	/**
	 * @return what tells this transport from others: initiator and transaction id
	 */
	public String getTransportUID() throws ProtocolPartException {
		// With initiator "gw1:4059" and transaction id "42", the result is "gw1:4059/42".
		return getTransportInitiatorIdentity() + "/" + getTransactionId();
	}

	/*
	 * IGenericTelegramTransport
	 */

	@Override
	public boolean isTelegramRx() {
		// Both received statuses count, and for MEP frames this decides the direction flag passed
		// to the decoder.
		return getStatus() == TransportStatus.Received || getStatus() == TransportStatus.ReceivedAcked;
	}

	@Override
	public String getStatusString() {
		// The constant name is what statusOf parses, so a status passes through getStatusString
		// unchanged.
		return getStatus().name();
	}

	@Override
	public String getTimestampString() {
		// The text uses the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(getTimestampLong()));
	}

	@Override
	public long getTimestampLong() {
		return getLong(FieldId.TIMESTAMP);
	}

	@Override
	public String getRemoteHostId() {
		return getText(FieldId.REMOTE_HOST_ID);
	}

	@Override
	public String getConnectionAddress() {
		return getText(FieldId.CONNECTION_ADDRESS);
	}

	@Override
	public byte[] getTelegramBytes() {
		IProtocolPart payload = getSinglePayload();
		try {
			// The bytes come from re-encoding the payload as hex. The result is null when there is
			// no payload or the encoding fails.
			return payload == null ? null : Tools.hexStringToByteArray(payload.getToHexString());
		} catch (ProtocolPartException e) {
			return null;
		}
	}
}
