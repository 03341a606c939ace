/*
 * Wraps a single telegram with its transport metadata: status, network address, remote host id,
 * creation timestamp and free-form tags. The telegram-related getters pass through to the held
 * telegram and fall back to -1, Unknown, false or null when none is set, so callers can query an
 * empty transport without null checks. The string getters build display text from address, status
 * and timestamp, returning "" for missing values. Tags are transient and rebuilt lazily, because
 * Java deserialization leaves that map null.
 */
package com.belrarix.amm.transport;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.IpEndpointAddress;

import java.io.Serializable;
import java.util.HashMap;

public class GenericTelegramTransport<T extends AbstractTelegramEncapsulation> implements IGenericTelegramTransport, Serializable {
	private static final long serialVersionUID = 5892597706261886107L;
	public final static long defaultTTLMillis = 30 * 1000;

	private TransportStatus status;
	private AbstractNetworkAddress networkAddress;
	private T telegram;

	private Timestamp timestamp = new Timestamp();
	private String remoteHostId;

	/**
	 * Being transient, this map is null after Java deserialization, so every tag accessor checks
	 * for null instead of assuming this initializer ran.
	 */
	private transient HashMap<Object, Object> tags = new HashMap<>();

	public GenericTelegramTransport() {
		// Every constructor chains here, so each new transport starts out as Send; a received one
		// must be switched to Received before isTelegramRx reports true.
		super();
		setStatus(TransportStatus.Send);
	}

	public GenericTelegramTransport(T telegram) {
		this();
		setTelegram(telegram);
	}

	public GenericTelegramTransport(String remoteHostId, T telegram) {
		this();
		setRemoteHostId(remoteHostId);
		setTelegram(telegram);
	}

	public GenericTelegramTransport(AbstractNetworkAddress networkAddress, T telegram) {
		this();
		setNetworkAddress(networkAddress);
		setTelegram(telegram);
	}

	/**
	 * 
	 * @param tag
	 * @param value
	 * @return You can get the previous tag object.
	 */
	public Object addTag(Object tag, Object value) {
		// Recreates the map when deserialization has left it null; getTag and removeTag just
		// return null in that state.
		if (tags == null) {
			tags = new HashMap<Object, Object>();
		}
		return tags.put(tag, value);
	}

	public Object getTag(Object tag) {
		return tags != null ? tags.get(tag) : null;
	}

	public Object removeTag(Object tag) {
		return tags != null ? tags.remove(tag) : null;
	}

	public final Timestamp getTimestamp() {
		return this.timestamp;
	}

	public final void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public final AbstractTelegramEncapsulation.AMMTelegramType getType() {
		return (this.telegram != null) ? this.telegram.getType() : AbstractTelegramEncapsulation.AMMTelegramType.Unknown;
	}

	public final TransportStatus getStatus() {
		return status;
	}

	public final void setStatus(TransportStatus status) {
		this.status = status;
	}

	public AbstractNetworkAddress getNetworkAddress() {
		return networkAddress;
	}

	public void setNetworkAddress(AbstractNetworkAddress networkAddress) {
		this.networkAddress = networkAddress;
	}

	public void removeNetworkAddress() {
		this.setNetworkAddress(null);
	}

	public T getTelegram() {
		return telegram;
	}

	public int getTelegramVersion() {
		int version = -1;
		if (telegram != null)
			version = telegram.getVersion();
		return version;
	}

	public final void setTelegram(T telegram) {
		this.telegram = telegram;
	}

	public int getTelegramNumber() {
		// -1 means "no telegram" here, since the telegram contract treats real telegram numbers as
		// non-zero ranges.
		return telegram != null ? telegram.getTelegramNumber() : -1;
	}

	public void setTelegramNumber(int telegramNumber) {
		// Without a telegram the number is silently dropped; with one, a value outside its
		// min..max range makes the telegram throw IllegalArgumentException.
		if (telegram != null)
			telegram.setTelegramNumber(telegramNumber);
	}

	public int getMinTelegramNumber() {
		return telegram != null ? telegram.getMinTelegramNumber() : -1;
	}

	public int getMaxTelegramNumber() {
		return telegram != null ? telegram.getMaxTelegramNumber() : -1;
	}

	public boolean isStatusUpdatesRequired() {
		return telegram != null ? telegram.isDeliveryStatusRequired() : false;
	}

	@Override
	public String getRemoteHostId() {
		return remoteHostId;
	}

	/**
	 * remote host id.
	 * 
	 * @param remoteHostId
	 *            might be either the sender's host id or the destination host
	 *            id (works both ways) depending on the semantics of the
	 *            specific telegram implementation. This check is performed by
	 *            {@link AbstractTelegramEncapsulation#hasRemoteHostId()}.
	 */
	public void setRemoteHostId(String remoteHostId) {
		this.remoteHostId = remoteHostId;
	}

	@Override
	public String toString() {
		return toString(", ");
	}

	public String toString(String separator) {
		// %1$s is the separator placed between every field, e.g. with ", " this yields "Status:
		// Send, Remote ID: null, Timestamp: ..., Telegram: ..." using the telegram's own toString.
		return String.format("Status: %2$s%1$sRemote ID: %3$s%1$sTimestamp: %4$s%1$sTelegram: %5$s", separator, status,
				remoteHostId, getTimestamp(), getTelegram());
	}

	@Override
	public boolean isTelegramRx() {
		return getStatus().equals(TransportStatus.Received);
	}

	@Override
	public long getTimestampLong() {
		// -1 marks a missing timestamp, as a valid millisecond value is never negative in practice
		// here.
		if (getTimestamp() == null) {
			return -1;
		} else {
			return getTimestamp().getTimeInMillis();
		}
	}

	@Override
	public String getConnectionAddress() {
		if (getNetworkAddress() == null) {
			return "";
		} else {
			String returnString = getNetworkAddress().toString();
			// Only IP endpoints carry a protocol, which is appended in brackets, e.g. "<address>
			// [protocol]".
			if (getNetworkAddress() instanceof IpEndpointAddress) {
				IpEndpointAddress addr = (IpEndpointAddress) getNetworkAddress();
				returnString = returnString.concat(" [" + addr.protocol() + "]");
			}
			return returnString;
		}
	}

	@Override
	public String getStatusString() {
		if (getStatus() == null) {
			return "";
		} else {
			return getStatus().toString();
		}
	}

	@Override
	public String getTimestampString() {
		if (getTimestamp() == null) {
			return "";
		} else {
			return getTimestamp().toString(true);
		}

	}

	@Override
	public byte[] getTelegramBytes() {
		T logTelegram = getTelegram();
		if (logTelegram != null) {
			// getBytes allocates a getLength()-sized array and serializes the telegram into it
			// from offset 0.
			return logTelegram.getBytes();
		}
		return null;
	}

}
