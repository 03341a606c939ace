/*
 * Carries a remote host subscription request or reply. It holds the host ids and network addresses
 * to cover, flags for unsubscribing and for covering all ids, and a success flag for the outcome.
 * Both lists start empty, and the setters copy their argument and turn null into an empty list, so
 * no setter leaves a list null. toString summarizes the flags and ids but not the addresses.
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

    public RemoteHostsSubscription() {
        this.remoteHostIds = new ArrayList<String>();
        this.remoteAddresses = new ArrayList<AbstractNetworkAddress<?>>();
    }


    /**
     * Returns the live list, so a caller's changes affect this subscription directly.
     */
    public List<String> getRemoteHostIds() {
		return remoteHostIds;
	}

    /**
     * Null and duplicate ids are accepted, since ArrayList allows both.
     */
    public boolean addRemoteHostId(String remoteId) {
        return remoteHostIds.add(remoteId);
    }

	public void setRemoteHostIds(Collection<String> remoteHostIds) {
        if (remoteHostIds != null)
            this.remoteHostIds = new ArrayList<String>(remoteHostIds);
        else
            this.remoteHostIds = new ArrayList<String>();
	}

    /**
     * Returns the live list, like getRemoteHostIds.
     */
    public ArrayList<AbstractNetworkAddress<?>> getRemoteAddresses() {
        return remoteAddresses;
    }

    public boolean addRemoteAddress(AbstractNetworkAddress<?> networkAddress) {
        return remoteAddresses.add(networkAddress);
    }

    public void setRemoteAddresses(Collection<? extends AbstractNetworkAddress<?>> remoteAddresses) {
        if (remoteAddresses != null)
            this.remoteAddresses = new ArrayList<AbstractNetworkAddress<?>>(remoteAddresses);
        else
            this.remoteAddresses = new ArrayList<AbstractNetworkAddress<?>>();
    }

    public boolean isUnsubscribe() {
		return unSubscribe;
	}
	public void unsubscribe(boolean unsubscribe) {
		this.unSubscribe = unsubscribe;
	}
	
	/**
	 * Flag accessors share a name: the call with no argument reads the flag, and the call with a
	 * boolean argument sets it.
	 */
	public boolean toAll() {
		return allRemoteIds;
	}
	public void toAll(boolean allRemoteIds) {
		this.allRemoteIds = allRemoteIds;
	}
	

	public boolean success() {
		return success;
	}
	public void success(boolean success) {
		this.success = success;
	}
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Success: ");
        sb.append(Tools.booleanToYesNo(success));
        sb.append(", All: ");
        sb.append(Tools.booleanToYesNo(allRemoteIds));
        sb.append(", Unsubscribe: ");
        sb.append(Tools.booleanToYesNo(unSubscribe));
        sb.append(", Ids: ");
        // When the all flag is set, the id list is not printed even if it is non-empty, and the
        // leading space in " ALL" leaves two spaces after "Ids:".
        if (allRemoteIds)
            sb.append(" ALL");
        else if ((remoteHostIds == null) || (remoteHostIds.size() == 0))
            sb.append("NONE!?!?");
        else
            sb.append(Tools.listToString(remoteHostIds, ","));

        return sb.toString();
    }

    private ArrayList<String> remoteHostIds;
    private ArrayList<AbstractNetworkAddress<?>> remoteAddresses;
	private boolean unSubscribe;
	private boolean allRemoteIds;
	private boolean success;
}
