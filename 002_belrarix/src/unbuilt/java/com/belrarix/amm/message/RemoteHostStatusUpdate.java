/*
 * Serializable record pairing a remote host id with whether that host is online; the constructor
 * sets both and the setters can change either.
 */
package com.belrarix.amm.message;

import java.io.Serializable;

public class RemoteHostStatusUpdate implements Serializable {
    private static final long serialVersionUID = -8909089314427050027L;

    public RemoteHostStatusUpdate(String remoteHostId, boolean online) {
        this.remoteHostId = remoteHostId;
        this.online = online;
    }

    public String getRemoteHostId() {
        return remoteHostId;
    }

    public void setRemoteHostId(String remoteHostId) {
        this.remoteHostId = remoteHostId;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Neither the constructor nor the setter checks this for null.
     */
    private String remoteHostId;
    private boolean online;

}
