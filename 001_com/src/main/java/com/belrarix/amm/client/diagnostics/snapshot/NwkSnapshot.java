/*
 * Holds one capture of a network: a timestamp, a transaction id, a gateway string, and the devices
 * seen with their neighbor and route tables. It reads and writes this through XStream, accepting
 * only the snapshot classes and the few library types they contain. Devices are merged by network
 * address or IEEE address and kept sorted by IEEE address. Snapshots order by timestamp.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.amm.common.util.XStreamUtil;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.resources.LinkQuality;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NwkSnapshot implements Comparable<NwkSnapshot> {
    private Date timestamp;
    private int transactionId;
    private String gateway;
    
    /**
     * Each device is written as a repeated "device" element directly under the snapshot, not
     * inside a wrapping list element.
     */
    @XStreamImplicit(itemFieldName = "device")
    private List<NwkSnapshotDevice> devices;

    
    /**
     * readResolve is called here as well as by XStream after deserialization, so the devices list
     * is never null either way.
     */
    public NwkSnapshot(Date timestamp, int transactionId) {
        this.timestamp = timestamp;
        this.transactionId = transactionId;
        readResolve();
    }

    /**
     * XStream calls readResolve after reading an object and skips constructors. A snapshot XML
     * with no device elements would otherwise leave devices null.
     */
    protected final NwkSnapshot readResolve() {
        if (devices == null) {
            devices = new ArrayList<NwkSnapshotDevice>();
        }
        return this;
    }
    
    public NwkSnapshot() {
        this(new Date(0), 0);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * Linear search. Both this overload and the one for network addresses return null for a null
     * key or for no match.
     */
    public NwkSnapshotDevice getDevice(EUI64Address ieee) {
        if (ieee == null) {
            return null;
        }
        
        for (NwkSnapshotDevice device : devices) {
            if (ieee.equals(device.ieee)) {
                return device;
            }
        }
        return null;
    }

    public NwkSnapshotDevice getDevice(ZigBeeNetworkAddress nwk) {
        if (nwk == null) {
            return null;
        }
        
        for (NwkSnapshotDevice device : devices) {
            if (nwk.equals(device.nwk)) {
                return device;
            }
        }
        return null;
    }
    
    public List<NwkSnapshotDevice> getDevices() {
        return devices;
    }
    
    /**
     * The IEEE string is parsed with the same boolean flag that NwkSnapshotDevice uses for its own
     * string constructor.
     */
    public NwkSnapshotDevice addDevice(String nwk, String ieee) {
        return addDevice(ZigBeeNetworkAddress.unmarshall(nwk), EUI64Address.unmarshall(ieee, true));
    }
    
    /**
     * Matches first by network address and then by IEEE address, filling in the other address on
     * the match. For example, a device already stored by IEEE address that is now reported under a
     * new network address is updated in place, not duplicated. Null arguments never overwrite a
     * stored address. A new device is created only when neither address matches.
     */
    public NwkSnapshotDevice addDevice(ZigBeeNetworkAddress nwk, EUI64Address ieee) {
        NwkSnapshotDevice device = getDevice(nwk);
        if (device != null) {
            if (ieee != null) {
                device.ieee = ieee;
            }
        } else {
            device = getDevice(ieee);
            if ((device != null) && (nwk != null)) {
                device.nwk = nwk;
            }
        }
        
        if (device == null) {
            device = new NwkSnapshotDevice(nwk, ieee);
            addDevice((device));
        }
        return device;
    }

    /**
     * Re-sorts after every insert, so devices stay in IEEE-address order with null IEEE addresses
     * first.
     */
    private void addDevice(NwkSnapshotDevice device) {
        devices.add(device);
        Collections.sort(devices);
    }
    
    /**
     * Registers converters for the address and link-quality types so they can be written as XML
     * attributes. NoTypePermission.NONE first rejects every type. Null, primitives and the listed
     * classes are then allowed, and any other type named in the input makes deserialization fail.
     */
    private static XStream getXStream() {
        XStream xstream = XStreamUtil.getUnmathedTolerantXStream();
        xstream.registerConverter(XStreamUtil.getEUI64AddressConverter());
        xstream.registerConverter(XStreamUtil.getZigBeeNetworkAddressConverter());
        xstream.registerConverter(XStreamUtil.getLinkQualityConverter());

        xstream.autodetectAnnotations(true);
        xstream.alias("snapshot", NwkSnapshot.class);

        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {
            NwkSnapshot.class,
            NwkSnapshotDevice.class,
            NwkSnapshotNeighbor.class,
            NwkSnapshotRoute.class,
            EUI64Address.class,
            ZigBeeNetworkAddress.class,
            LinkQuality.class,
            Date.class,
            String.class,
            ArrayList.class
        });

        return xstream;
    }

    /**
     * The caller keeps ownership of the stream, which this method does not close.
     */
    public static NwkSnapshot getFromXML(InputStream input){
        XStream xstream = getXStream();
        return (NwkSnapshot) xstream.fromXML(input);
    }
    
    public static NwkSnapshot getFromXML(String filename) throws FileNotFoundException {
        return getFromXML(new File(filename));
    }
    
    /**
     * Opens and always closes its own stream, including when parsing throws.
     */
    public static NwkSnapshot getFromXML(File filename) throws FileNotFoundException {
        FileInputStream input = new FileInputStream(filename);
        try {
            return getFromXML(input);
        } finally {
            closeQuietly(input);
        }
    }

    private static void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            // The stream is no longer needed; a failed close changes nothing for the caller.
        }
    }

    /**
     * Uses the same XStream setup as reading, so written files can be read back with getFromXML.
     */
    public static void toXML(OutputStream output, NwkSnapshot snapshot) {
        XStream xstream = getXStream();
        xstream.toXML(snapshot, output);
    }

    /**
     * Orders by timestamp alone, which is what GEXF_Util relies on to build consecutive intervals.
     */
    @Override
    public int compareTo(NwkSnapshot o) {
        return timestamp.compareTo(o.timestamp);
    }

}
