/*
 * Serializable holder for a list of remote host id strings.
 */
package com.belrarix.amm.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RemoteHostIdsList implements Serializable {
    private static final long serialVersionUID = -5633811092563026042L;

    public RemoteHostIdsList() {
        setList(new ArrayList<String>());
    }

    /**
     * getList and getIds return the same live list, so a caller's edits change this object.
     */
    public List<String> getList() {
        return list;
    }

    public List<String> getIds() {
        return list;
    }

    public void setList(Collection<String> list) {
        // Copies the argument, so later changes to it are not seen here; null gives an empty list.
        if (list != null)
            this.list = new ArrayList<String>(list);
        else
            this.list = new ArrayList<String>();
    }

    private ArrayList<String> list;
}
