/*
 * Requests subscription or unsubscription for a set of remote hosts, by id and address or for all
 * hosts, and carries a success flag back. In legacy mode ids are stored converted with
 * Tools.reverseHexString and converted again when read through getRemoteHostIds; addresses are
 * kept as given.
 */
package com.belrarix.amm.message;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RemoteHostsSubscription implements Serializable {
	private static final long serialVersionUID = -6429385025348548171L;
	private ArrayList<String> remoteHostIds = new ArrayList<String>();
	private ArrayList<AbstractNetworkAddress<?>> remoteAddresses = new ArrayList<AbstractNetworkAddress<?>>();
	private boolean unSubscribe;
	private boolean success;
	private boolean allRemoteIds;
	/**
	 * Defaults to MSB ids, the opposite of the no-argument constructor of RemoteHostIdsList.
	 */
	private boolean msbIds = true;
	
	public RemoteHostsSubscription() {}
	
	public RemoteHostsSubscription(boolean legacyIds) {
		this();
		msbIds = !legacyIds;
	}

	/**
	 * @return the remoteIds
	 */
	public List<String> getRemoteHostIds() {
		if (isLegacyRemoteHostId() && remoteHostIds != null && !remoteHostIds.isEmpty()) {
			// Legacy reads get a converted copy; otherwise the live list is returned.
			ArrayList<String> array = new ArrayList<>(remoteHostIds.size());
			for (String s : remoteHostIds) {
				array.add(Tools.reverseHexString(s));
			}
			return array;
		}
		else
			return remoteHostIds;
	}

	/**
	 * @param remoteId the remoteId to add
	 * @return 
	 */
	public boolean addRemoteHostId(String remoteId) {
		if (isLegacyRemoteHostId()) {
			remoteId = Tools.reverseHexString(remoteId);
		}
		return remoteHostIds.add(remoteId);
	}
	
	public void setRemoteHostIds(Collection<String> remoteIds) {
		// Replaces the list and routes each id through addRemoteHostId so legacy conversion
		// applies; null leaves it empty.
		remoteHostIds = new ArrayList<>();
		if (remoteIds != null) {
			for (String remoteId : remoteIds) {
				addRemoteHostId(remoteId);
			}
		}
	}

	/**
	 * @return the addresses
	 */
	public ArrayList<AbstractNetworkAddress<?>> getRemoteAddresses() {
		return remoteAddresses;
	}

	public boolean addRemoteAddress(AbstractNetworkAddress<?> address) {
		return remoteAddresses.add(address);
	}
	
	public void setRemoteAddresses(Collection<? extends AbstractNetworkAddress<?>> addresses) {
		if (addresses != null) {
			// A copy is taken, so later changes to the argument do not reach this list; null gives
			// an empty list.
			this.remoteAddresses = new ArrayList<AbstractNetworkAddress<?>>(addresses);
		} else {
			this.remoteAddresses = new ArrayList<AbstractNetworkAddress<?>>();
		}
		
	}


	/**
	 * @return the unSubscribe
	 */
	public boolean isUnsubscribe() {
		return unSubscribe;
	}

	/**
	 * @param unSubscribe the unSubscribe to set
	 */
	public void unsubscribe(boolean unSubscribe) {
		this.unSubscribe = unSubscribe;
	}

	public boolean toAll() {
		return allRemoteIds;
	}
	
	public void toAll(boolean allRemoteIds) {
		this.allRemoteIds = allRemoteIds;
	}

	/**
	 * @return the success
	 */
	public boolean success() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void success(boolean success) {
		this.success = success;
	}
	
	
	public boolean isLegacyRemoteHostId() {
		return !msbIds;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Success: ");
		builder.append(Tools.booleanToYesNo(success));
		builder.append(", All: ");
		builder.append(Tools.booleanToYesNo(allRemoteIds));
		builder.append(", Unsubscribe: ");
		builder.append(Tools.booleanToYesNo(unSubscribe));
		builder.append(", Ids: ");
		// With toAll set, ids are not printed even if present. Otherwise they appear in stored
		// form, which in legacy mode is the converted one.
		if (allRemoteIds)
			builder.append(" ALL");
		else if (remoteHostIds == null || remoteHostIds.size() == 0)
			builder.append("NONE!?!?");
		else
			builder.append(Tools.listToString(remoteHostIds, ","));
		
		return builder.toString();
	}
}
