/*
 * Carries a list of remote host ids with each host's online flag and address. In legacy mode each
 * id is stored after Tools.reverseHexString. getList and both lookups apply it again, so the maps
 * stay keyed by the stored form.
 */
package com.belrarix.amm.message;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteHostIdsList implements Serializable {
	private static final long serialVersionUID = -5633811092563026042L;
	private ArrayList<String> list;
	private HashMap<String, Boolean> onlineStatusMap;
	private HashMap<String, AbstractNetworkAddress<?>> addressMap;
	private boolean msbIds = false;
	
	/**
	 * The no-argument form leaves msbIds false, which means legacy mode.
	 */
	public RemoteHostIdsList() {
		list = new ArrayList<String>();
		onlineStatusMap = new HashMap<String, Boolean>();
		addressMap = new HashMap<String, AbstractNetworkAddress<?>>();
	}
	
	public RemoteHostIdsList(RemoteHostListRequest request) {
		this();
		this.msbIds = !request.useLegacyRemoteHostId();
	}

	/**
	 * @return the list
	 */
	public List<String> getList() {
		if (isLegacyRemoteHostId() && list != null && !list.isEmpty()) {
			// In legacy mode a converted copy is returned; otherwise the caller gets the live
			// internal list.
			ArrayList<String> array = new ArrayList<>(list.size());
			for (String s : list) {
				array.add(Tools.reverseHexString(s));
			}
			return array;
		}
		else
			return list;
	}
	
	/**
	 * @return the list of ids
	 */
	public List<String> getIds() {
		return getList();
	}


	/**
	 * 
	 * @param id
	 * @param online
	 * @param addr
	 */
	public void addId(String id, boolean online, AbstractNetworkAddress<?> addr) {
		// Null ids are dropped silently. A repeated id is listed twice, while its map entries are
		// overwritten.
		if (list != null && id != null && onlineStatusMap != null && addressMap != null) {
			if (isLegacyRemoteHostId()) {
				id = Tools.reverseHexString(id);
			}
			list.add(id);
			onlineStatusMap.put(id, online);
			addressMap.put(id, addr);
		}
	}
	
	/**
	 * 
	 * @param id
	 * @return
	 */
	public boolean getOnlineStatus(String id) {
		if (isLegacyRemoteHostId()) {
			id = Tools.reverseHexString(id);
		}
		Boolean status = (onlineStatusMap != null ? onlineStatusMap.get(id) : null);
		// Ids with no entry count as online.
		return (status != null ? status : true);
	}

	/**
	 * 
	 * @param id
	 * @return
	 */
	public AbstractNetworkAddress<?> getAddress(String id) {
		if (isLegacyRemoteHostId()) {
			id = Tools.reverseHexString(id);
		}
		return (addressMap != null ? addressMap.get(id) : null);
	}

	/**
	 * 
	 * @return
	 */
	public boolean isLegacyRemoteHostId() {
		return !msbIds;
	}
}
