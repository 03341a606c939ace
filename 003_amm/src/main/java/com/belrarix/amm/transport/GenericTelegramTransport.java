package com.belrarix.amm.transport;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.IpEndpointAddress;

import java.io.Serializable;
import java.util.HashMap;

/**
 * <p>
 * GenericTelegramTransport is a general implementation of the IGenericTelegramTransport interface, which acts as a container for
 * all network-related data required to deliver as well as receive telegrams.
 * </p>
 * 
 *
 *
 */
public class GenericTelegramTransport<T extends AbstractTelegramEncapsulation> implements IGenericTelegramTransport, Serializable {
    /**
	 * The serialVersionUID for serialization support.
	 */
	private static final long serialVersionUID = 5892597706261886107L;

	/**
	 * true means the current Remote Host Id format; false means the legacy format. This field is
	 * not transient, so it survives Java serialization.
	 */
	private boolean isRemoteHostIdMSB;

    /**
     * The default time to live for a telegram, in milliseconds.
     */
    public static final long defaultTTLMillis = 30 * 1000 /*s*/;
    
    /**
     * The address of the receipient.
     */
    private AbstractNetworkAddress networkAddress;
    
    /**
     * An identification string that tells the DIF connection to which host the telegram should be delivered. This
     * is typically used in conjunction with Tunnel network addresses, e.g. CAN.
     */
    private String remoteHostId;
    
    /**
     * The telegram to deliver.
     */
    private T telegram;
    
    /**
     * The status of the transport.
     */
    private TransportStatus status;
    
    /**
     * The timestamp for the object.
     */
    private Timestamp timestamp = new Timestamp();
    
    /**
     * The tags for the object.
     */
    private transient HashMap<Object, Object> tags = new HashMap<Object, Object>();

	/**
	 * Constructor accepting no arguments; internal state is initialized to default values.
	 */
	public GenericTelegramTransport() {
        // Every constructor passes through here, so a new transport always starts in Send with the
        // current format.
        setStatus(TransportStatus.Send);
        isRemoteHostIdMSB = true;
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
	 * tags is transient and is null after Java deserialization, so it is created lazily here.
	 * Returns the previous value for key, or null.
	 */
	public Object addTag(Object key, Object value) {
		if (this.tags == null) {
			this.tags = new HashMap<Object, Object>();
		}
			
		return this.tags.put(key, value);
	}

	/**
	 * Returns null when no tags map exists, the same as for a missing key.
	 */
	public Object getTag(Object key) {
		if (this.tags != null) {
			return this.tags.get(key);
		}
		
		return null;
	}

	public Object removeTag(Object key) {
		if (this.tags != null) {
			return this.tags.remove(key);
		}
		
		return null;
	}

	public final Timestamp getTimestamp() {
		return this.timestamp;
	}
	
	/**
	 * Accepts null. getTimestampLong returns -1 for null and getTimestampString returns "".
	 */
	public final void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * Returns an enumerated type indicating the type of telegram encapsulated by this transport. Conveniently masks the
	 * need to access the telegram object, which may not be available (null).
	 * 
	 * @return the AMMTelegramType for the currently assigned telegram; AMMTelegramType.Unknown if unassigned.
	 */
	public final AbstractTelegramEncapsulation.AMMTelegramType getType() {
		return (this.telegram != null) ? this.telegram.getType() : AbstractTelegramEncapsulation.AMMTelegramType.Unknown;
	}
	
	/**
	 * Returns the current telegram delivery status. Invoked upon successfully sending or failing to send a
	 * telegram.
	 * 
	 * @return the current telegram delivery status.
	 */
	public final TransportStatus getStatus() {
		return this.status;
	}

	/**
	 * Assigns the current transport status.
	 * 
	 * @param status the new telegram delivery status.
	 */
	public final void setStatus(TransportStatus status) {
		this.status = status;
	}

	/**
	 * Returns the destination address.
	 * 
	 * @return the destination address.
	 */
	public AbstractNetworkAddress getNetworkAddress() {
		return this.networkAddress;
	}
	
	/**
	 * Assigns the address where the telegram is to be delivered.
	 * 
	 * @param networkAddress the destination address.
	 */
	public void setNetworkAddress(AbstractNetworkAddress networkAddress) {
		this.networkAddress = networkAddress;
	}
	
	/**
	 * Removes the specified network address from this transport.
	 * 
	 */
	public void removeNetworkAddress() {
		setNetworkAddress(null);
	}

	/**
	 * Retrieves the currently assigned telegram.
	 * 
	 * @return the currently assigned telegram.
	 */
	public T getTelegram() {
		return this.telegram;
	}
	
	/**
	 * -1 stands for "no telegram assigned". The same holds for getTelegramNumber,
	 * getMinTelegramNumber and getMaxTelegramNumber.
	 */
	public int getTelegramVersion() {
		int toReturn = -1;
		if (this.telegram != null) {
			toReturn = this.telegram.getVersion();
		}
		
		return toReturn;
	}

	public final void setTelegram(T telegram) {
		this.telegram = telegram;
	}
	
	public int getTelegramNumber() {
		int toReturn = -1;
		
		if (this.telegram != null) {
			toReturn = this.telegram.getTelegramNumber();
		}

		return toReturn;
	}
	
	/**
	 * Does nothing without a telegram. Otherwise an out-of-range number throws
	 * IllegalArgumentException from the telegram.
	 */
	public void setTelegramNumber(int telegramNumber) {
		if (this.telegram != null) {
			this.telegram.setTelegramNumber(telegramNumber);
		}
	}
	
	public int getMinTelegramNumber() {
		int toReturn = -1;
		
		if (this.telegram != null) {
			toReturn = this.telegram.getMinTelegramNumber();
		}
		
		return toReturn;
	}
	
	public int getMaxTelegramNumber() {
		int toReturn = -1;
		
		if (this.telegram != null) {
			toReturn = this.telegram.getMaxTelegramNumber();
		}
		
		return toReturn;
	}
	
	public boolean isStatusUpdatesRequired() {
		boolean toReturn = false;
		
		if (this.telegram != null) {
			toReturn = this.telegram.isDeliveryStatusRequired();
		}
		
		return toReturn;
	}
	/**
	 * @return the remoteHostId
	 */
	public String getRemoteHostId() {
		return this.remoteHostId;
	}

	/**
	 * @param remoteHostId the remoteHostId to set
	 */
	public void setRemoteHostId(String remoteHostId) {
		this.remoteHostId = remoteHostId;
	}

	@Override
	public String toString() {
		return this.toString(", ");
	}
	
	public String toString(String delim) {
		// %1$s is the delimiter repeated between fields. With ", " this gives "Status: Send,
		// Remote ID: null, Timestamp: ..., Telegram: ...". The telegram part serializes the
		// telegram as hex.
		return String.format("Status: %2$s%1$sRemote ID: %3$s%1$sTimestamp: %4$s%1$sTelegram: %5$s", delim, this.status, this.remoteHostId, getTimestamp(), this.getTelegram());
	}
	
	@Override public long getTimestampLong() {
		if(getTimestamp() == null) {
			return -1;
		}
		return getTimestamp().getTimeInMillis();
	}
	@Override public String getConnectionAddress() {
		if(getNetworkAddress() == null) {
			return "";
		}
		String address = getNetworkAddress().toString();
		// IP endpoints get their protocol appended in brackets after the address text.
		if(getNetworkAddress() instanceof IpEndpointAddress) {
			IpEndpointAddress ipAddress = (IpEndpointAddress)getNetworkAddress();
			address += " ["+ipAddress.protocol()+"]";
		}
		return address;
		
	}
	@Override public String getStatusString() {
		if(getStatus() == null) {
			return "";
		}
		return getStatus().toString();
	}
	@Override public String getTimestampString() {
		if(getTimestamp() == null) {
			return "";
		}
		return getTimestamp().toString(true);
	}
	/**
	 * Returns null without a telegram. It uses getBytes(), so the mode is UnencryptedIfPossible.
	 */
	@Override public byte[] getTelegramBytes() {
		T telegram = getTelegram();
		if(telegram != null) {
			return telegram.getBytes();
		}
		return null;
	}

	/**
	 * Specifies whether this transport is in the receive state.
	 * 
	 * @return true if telegram was received, false otherwise.
	 */
	public boolean isTelegramRx() {
		// Throws NullPointerException if the status was set to null.
		return getStatus().equals(TransportStatus.Received);
	}

	public boolean isLegacyRemoteHostId() {
		return !(this.isRemoteHostIdMSB);
	}

	/**
	 * Allows the object to toggle between the legacy Remote Host Id and the current Remote Host Id format.
	 * 
	 * @param isLegacy whether to treat Remote Host Id as Legacy i.e., Little Endian byte order.
	 */
	public void setUseLegacyRemoteHostId(boolean isLegacy) {
		this.isRemoteHostIdMSB = !isLegacy;
	}

	/**
	 * Reverses the Remote Host Id and sets legacyRemoteHostId to false.
	 *
	 */
	public synchronized void migrateLegacyData() {
		// Reverses only in the legacy state, so repeated calls do not flip the id back.
		// synchronized only serializes this method with convertToLegacyData; the plain setters
		// take no lock.
		if(this.isLegacyRemoteHostId()) {
			String reversedRemoteHostId = Tools.reverseHexString(this.getRemoteHostId());
			this.setRemoteHostId(reversedRemoteHostId);
			this.setUseLegacyRemoteHostId(false);
		}
	}

	/**
	 * Reverses the Remote Host Id and sets legacyRemoteHostId to true.
	 *
	 */
	public synchronized void convertToLegacyData() {
		// Mirror of migrateLegacyData: reverses only when in the current format and then marks the
		// id as legacy.
		if(!this.isLegacyRemoteHostId()) {
			String reversedRemoteHostId = Tools.reverseHexString(this.getRemoteHostId());
			this.setRemoteHostId(reversedRemoteHostId);
			this.setUseLegacyRemoteHostId(true);
		}
	}
}
