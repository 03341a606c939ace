package com.belrarix.protocol.amm;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;

/**
 * A remote host (gateway) as a server lists it: its state, its id and the address it is reached
 * at, each text ending with a zero byte.
 */
public class RemoteHostInfo extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a remote host entry. */
	public enum FieldId implements IFieldId {
		REMOTE_HOST_STATUS, REMOTE_HOST_ID, CONNECTION_ADDRESS_FORMAT, CONNECTION_ADDRESS
	}

	private boolean allRemoteHosts;

	public RemoteHostInfo() {
		super("Remote Host");
		field(FieldId.REMOTE_HOST_STATUS, "Status", 1, Format.ENUM).enumOf(RemoteHostStatus.class);
		field(FieldId.REMOTE_HOST_ID, "Remote host id", TERMINATED, Format.TEXT);
		field(FieldId.CONNECTION_ADDRESS_FORMAT, "Address format", 1, Format.ENUM).enumOf(ConnectionAddressFormat.class);
		field(FieldId.CONNECTION_ADDRESS, "Address", TERMINATED, Format.TEXT);
	}

	/**
	 * @param allRemoteHosts true for the entry that stands for all remote hosts
	 */
	public RemoteHostInfo(boolean allRemoteHosts) {
		this();
		this.allRemoteHosts = allRemoteHosts;
	}

	public RemoteHostInfo(String remoteHostId, RemoteHostStatus status) {
		this(remoteHostId, status, ConnectionAddressFormat.NotSet, "");
	}

	public RemoteHostInfo(String remoteHostId, RemoteHostStatus status, ConnectionAddressFormat addressFormat, String address) {
		this();
		setText(FieldId.REMOTE_HOST_ID, remoteHostId);
		setEnum(FieldId.REMOTE_HOST_STATUS, status);
		setEnum(FieldId.CONNECTION_ADDRESS_FORMAT, addressFormat);
		setText(FieldId.CONNECTION_ADDRESS, address);
	}

	/**
	 * @param address the network address it is reached at, as text; null for none
	 */
	public RemoteHostInfo(String remoteHostId, boolean online, Object address) {
		this(remoteHostId, online ? RemoteHostStatus.Connected : RemoteHostStatus.Disconnected,
				address == null ? ConnectionAddressFormat.NotSet : ConnectionAddressFormat.GenericTextAddress,
				address == null ? "" : address.toString());
	}

	public String getRemoteHostId() {
		return getText(FieldId.REMOTE_HOST_ID);
	}

	public RemoteHostStatus getRemoteHostStatus() {
		RemoteHostStatus status = getEnum(FieldId.REMOTE_HOST_STATUS, RemoteHostStatus.class);
		return status == null ? RemoteHostStatus.Unknown : status;
	}

	public ConnectionAddressFormat getConnectionAddressFormat() {
		ConnectionAddressFormat format = getEnum(FieldId.CONNECTION_ADDRESS_FORMAT, ConnectionAddressFormat.class);
		return format == null ? ConnectionAddressFormat.Unknown : format;
	}

	public String getConnectionAddress() {
		return getText(FieldId.CONNECTION_ADDRESS);
	}

	/**
	 * @return whether the entry stands for all remote hosts
	 */
	public boolean isAllRemoteHost() {
		return allRemoteHosts;
	}
}
