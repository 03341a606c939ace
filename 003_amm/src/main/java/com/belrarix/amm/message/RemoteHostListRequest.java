/*
 * Asks for the host list and tells the reply which id form to use; the no-argument form picks MSB
 * ids, not legacy.
 */
package com.belrarix.amm.message;

import java.io.Serializable;

public class RemoteHostListRequest implements Serializable {
	private static final long serialVersionUID = -6429385225348548171L;
	private boolean useMsbIds;
	
	public RemoteHostListRequest() {
		this(false);
	}
	
	public RemoteHostListRequest(boolean legacyIds) {
		this.useMsbIds = !legacyIds;
	}

	protected boolean useLegacyRemoteHostId() {
		return !useMsbIds;
	}
}
