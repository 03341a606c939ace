/*
 * Holds the configuration and identity of one gateway: contact phone numbers, host id, keys, the
 * server endpoint, the uplink mode, GPRS settings and a local ZigBee coordinator node. The
 * attached-node methods all delegate to that coordinator node. Identity rests on the host id,
 * falling back to the telephone number, in both hashCode and equals. Authorization is not a stored
 * flag; it is derived from which of the encryption and initial keys are set.
 */
package com.belrarix.amm.gateway;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.address.TelephoneNumber;
import com.belrarix.zigbee.ZigBeeNode;

import java.util.List;

public class Gateway
{

	/**
	 * SAP number passed to the ZigBeeNode constructor for the local coordinator created below.
	 */
	public static final int SAP_ZCOORD = 0;

	/**
	 * System administrator phone number.
	 */
	private final TelephoneNumber telSystemAdministrator = new TelephoneNumber();

	/**
	 * Server phone number.
	 */
	private final TelephoneNumber telServer = new TelephoneNumber();

	/**
	 * User phone number 1.
	 */
	private final TelephoneNumber telUser1 = new TelephoneNumber();

	/**
	 * User phone number 2.
	 */
	private final TelephoneNumber telUser2 = new TelephoneNumber();

	/**
	 * Gateway host id
	 */
	private String hostId;

	/**
	 * Phone number.
	 */
	private TelephoneNumber telephoneNumber;

	/**
	 * Left null by the constructors until setInstallKey is called; nothing in this class reads it.
	 */
	private byte[] installKey;
	private byte[] initialKey; // authorization key, cleared by authorize()
	private byte[] encryptionKey; // the transport layer encryption key

	/**
	 * Server address.
	 */
	private String serverAddress;

	/**
	 * Server port number.
	 */
	private int serverPort;

	/**
	 * Connection mode.
	 */
	private ConnectionMode connectionMode;

	/**
	 * The GPRS access point name (= APN).
	 */
	private String gprsAccessPointName;

	/**
	 * Kept apart from connectionMode; this class does not check that the two agree.
	 */
	private boolean gprsMode;

	/**
	 * Idle timeout of the TCP/UDP connection.
	 */
	private int connectionIdleTimeout;

	/**
	 * Every attached-node method delegates to this node, so replacing it with
	 * setLocalZigBeeCoordinator also swaps the node list the gateway reports.
	 */
	private ZigBeeNode localZigBeeCoordinator = new ZigBeeNode(SAP_ZCOORD);

	/**
	 * A new Gateway has no encryption key and so reports isAuthorized() false until one is set.
	 */
	public Gateway()
	{
		installKey = null;
		encryptionKey = null;
	}

	public Gateway(String hostId)
	{
		this();
		this.setHostId(hostId);
	}

	public TelephoneNumber getTelSystemAdministrator()
	{
		return telSystemAdministrator;
	}

	public TelephoneNumber getTelServer()
	{
		return telServer;
	}

	public TelephoneNumber getTelUser1()
	{
		return telUser1;
	}

	public TelephoneNumber getTelUser2()
	{
		return telUser2;
	}

	public String getHostId()
	{
		return hostId;
	}

	public void setHostId(String hostId)
	{
		this.hostId = hostId;
	}

	/**
	 * Parsed from hostId on every call rather than stored, so it tracks later setHostId changes
	 * and depends on hostId holding a hex string.
	 */
	public byte[] getUniqId()
	{
		return Tools.hexStringToByteArray(this.hostId);
	}

	public TelephoneNumber getTelephoneNumber()
	{
		return telephoneNumber;
	}

	/**
	 * Unlike the four contact numbers, this one starts null and is replaced wholesale.
	 */
	public void setTelephoneNumber(TelephoneNumber telephoneNumber)
	{
		this.telephoneNumber = telephoneNumber;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public void setServerAddress(String serverAddress)
	{
		this.serverAddress = serverAddress;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getGprsAccessPointName()
	{
		return gprsAccessPointName;
	}

	public void setGprsAccessPointName(String gprsAccessPointName)
	{
		this.gprsAccessPointName = gprsAccessPointName;
	}

	public boolean isGprsMode()
	{
		return gprsMode;
	}

	public void setGprsMode(boolean gprsMode)
	{
		this.gprsMode = gprsMode;
	}

	public int getConnectionIdleTimeout()
	{
		return connectionIdleTimeout;
	}

	public void setConnectionIdleTimeout(int connectionIdleTimeout)
	{
		this.connectionIdleTimeout = connectionIdleTimeout;
	}

	public ZigBeeNode getLocalZigBeeCoordinator()
	{
		return localZigBeeCoordinator;
	}

	public void setLocalZigBeeCoordinator(ZigBeeNode localZigBeeCoordinator)
	{
		this.localZigBeeCoordinator = localZigBeeCoordinator;
	}

	public ConnectionMode getConnectionMode()
	{
		return connectionMode;
	}

	public void setConnectionMode(ConnectionMode connectionMode)
	{
		this.connectionMode = connectionMode;
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

	public byte[] getInstallKey()
	{
		return installKey;
	}

	public void setInstallKey(byte[] installKey)
	{
		this.installKey = installKey;
	}

	public byte[] getInitialKey()
	{
		return initialKey;
	}

	public void setInitialKey(byte[] initialKey)
	{
		this.initialKey = initialKey;
	}

	public boolean isAuthorized()
	{
		// True only when an encryption key is present and the initial key is gone. Example: after
		// setEncryptionKey(k) and setInitialKey(i) it is false; after authorize() it is true. Only
		// null is tested, so an empty array counts as a key.
		return encryptionKey != null && initialKey == null;
	}

	public void authorize()
	{
		// Only clears the initial key and leaves the encryption key alone, so the gateway still
		// reports unauthorized if no encryption key was set.
		initialKey = null;
	}

	public List<ZigBeeNode> getAttachedZigBeeNodes()
	{
		return localZigBeeCoordinator.getAttachedZigBeeNodes();
	}

	public void setAttachedZigBeeNodes(List<ZigBeeNode> attachedZigBeeNodes)
	{
		localZigBeeCoordinator.setAttachedZigBeeNodes(attachedZigBeeNodes);
	}

	public boolean addZigBeeNode(ZigBeeNode node)
	{
		// Returns whatever the coordinator's addZigBeeNode reports.
		return localZigBeeCoordinator.addZigBeeNode(node);
	}

	public boolean removeZigBeenNode(ZigBeeNode node)
	{
		return localZigBeeCoordinator.removeZigBeenNode(node);
	}

	@Override
	public int hashCode()
	{
		int result;

		// Same priority as equals: host id first, then telephone number, then the identity hash
		// when both are null.
		if (hostId != null)
		{
			result = hostId.hashCode();
		}
		else if (telephoneNumber != null)
		{
			result = telephoneNumber.hashCode();
		}
		else
		{
			result = super.hashCode();
		}

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = obj != null;
		if (result)
		{
			// The cast gives a static type of Gateway, so the call below resolves to the
			// equals(Gateway) overload rather than recursing.
			if (obj instanceof Gateway)
			{
				Gateway gateway = Gateway.class.cast(obj);
				result = equals(gateway);
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Decided by this object's fields only. Example: if this has host id "A" and the other has
	 * null host id with the same phone, the result is false; with the roles swapped, the phones
	 * are compared. With neither field set, the result is false.
	 */
	public boolean equals(Gateway gateway)
	{
		boolean result = false;
		if (hostId != null)
		{
			result = hostId.equals(gateway.hostId);
		}
		else if (telephoneNumber != null)
		{
			result = telephoneNumber.equals(gateway.telephoneNumber);
		}
		return result;
	}

	@Override
	public String toString()
	{
		// Shows "N/A" while no host id is set.
		return hostId == null ? "N/A" : hostId;
	}

	/**
	 * Gateway uplink connection mode.
	 */
	public enum ConnectionMode
	{
		/**
		 * The constructor string is the display label returned by toString, e.g. TCP_ON_DEMAND
		 * prints "TCP On demand"; name() still gives the constant name.
		 */
		DISABLED("Disabled"),
		TCP_ON_DEMAND("TCP On demand"),
		TCP("TCP"),
		UDP_ON_DEMAND("UDP On demand"),
		UDP("UDP");

		private String name;
		
		private ConnectionMode(String name)
		{
			this.name = name; 
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
