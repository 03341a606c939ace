/*
 * Holds a page of the trust center device table. It has a one-byte entry count, a 2-byte first
 * entry number and a 2-byte total table size, then one 10-byte record per entry pairing an EUI64
 * address with a network address. Parsed records go into the entries map keyed by EUI64.
 * Serialization writes the map back out and recomputes the count from the map's size, so the
 * header and the body match.
 */
package com.belrarix.zigbee.trustcenter.msg;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustCenterGetEntryResponse extends AbstractZigBeeModemMessage {

    private static final long serialVersionUID = 7025517926031620311L;
    private int numberOfEntries;
    private int firstEntryNo;
    private int totalTableSize;
    private Map<EUI64Address, ZigBeeNetworkAddress> entries = new HashMap<EUI64Address, ZigBeeNetworkAddress>();
    private static Logger log = LoggerFactory.getLogger(TrustCenterGetEntryResponse.class);

    public Map<EUI64Address, ZigBeeNetworkAddress> getEntries() {
        return this.entries;
    }

    public void setEntries(Map<EUI64Address, ZigBeeNetworkAddress> aEntries) {
        this.entries = aEntries;
    }

    public int getFirsEntryNo() {
        return this.firstEntryNo;
    }

    public void setFirsEntryNo(int aFirsEntryNo) {
        this.firstEntryNo = aFirsEntryNo;
    }

    public int getNumberOfEntries() {
        return this.numberOfEntries;
    }

    public void setNumberOfEntries(int aNumberOfEntries) {
        this.numberOfEntries = aNumberOfEntries;
    }

    public int getTotalTableSize() {
        return this.totalTableSize;
    }

    public void setTotalTableSize(int aTotalTableSize) {
        this.totalTableSize = aTotalTableSize;
    }

    @Override
    public ZigBeeModemMessageType getType() {
        return ZigBeeModemMessageType.TrustCenterGetEntryResponse;
    }

    @Override
    protected int _byteCount() {
        // The size is a 5-byte header plus 10 bytes per map entry; for example, three entries give
        // 35 bytes.
        return 5 + (10 * (this.entries == null ? 0 : this.entries.size()));
    }

    @Override
    protected boolean _setFromBytes(byte[] aData, int aOffset) {

        int offset = aOffset;

        this.numberOfEntries = Tools.uByteToInt(aData[offset++]);
        this.firstEntryNo = Tools.getIntFromBytes(aData, offset, 2, false);
        offset += 2;
        this.totalTableSize = Tools.getIntFromBytes(aData, offset, 2, false);
        offset += 2;

        // Fails before reading any record when fewer than count × 10 bytes follow the header. For
        // example, four entries need 40 bytes after it.
        if (aData.length - offset < (this.numberOfEntries * 10)) {
            log.warn("The data array is not large enough for the specified number of entries");
            return false;
        }

        for (int i = 0; i < this.numberOfEntries; i++) {
            EUI64Address eui = EUI64Address.unmarshall(aData, offset, false);
            offset += 8;
            ZigBeeNetworkAddress zba = ZigBeeNetworkAddress.unmarshall(aData, offset);
            offset += 2;
            // Records whose address prints as sixteen F characters are dropped, so entries.size()
            // can be smaller than numberOfEntries. A repeated EUI64 overwrites the earlier pair.
            // The map is not cleared first, so parsing twice into one instance merges both
            // results.
            if (!"FFFFFFFFFFFFFFFF".equals(eui.toString())) {
                this.entries.put(eui, zba);
            }
        }

        return true;
    }

    @Override
    protected boolean _insertAsBytes(byte[] aData, int aOffset) {
        int offset = aOffset;
        // The count written comes from the map, not from any value set earlier through
        // setNumberOfEntries.
        this.numberOfEntries = this.entries == null ? 0 : this.entries.size();

        Tools.insertIntAsBytes(this.numberOfEntries, aData, offset++, 1, false);
        Tools.insertIntAsBytes(this.firstEntryNo, aData, offset, 2, false);
        offset += 2;
        Tools.insertIntAsBytes(this.totalTableSize, aData, offset, 2, false);
        offset += 2;

        if (this.entries != null && this.entries.size() > 0) {
            // Records are written in HashMap iteration order, which need not match the order in
            // which they were parsed.
            for (EUI64Address eui : this.entries.keySet()) {
                eui.insertAsBytes(aData, offset, false);
                offset += 8;
                this.entries.get(eui).insertAsBytes(aData, offset);
                offset += 2;
            }
        }

        return true;
    }

    public static TrustCenterGetEntryResponse unmarshall(byte[] aData, int aOffset) {
        TrustCenterGetEntryResponse tpr = new TrustCenterGetEntryResponse();

        // Returns the new message when setFromBytes reports success, otherwise null.
        return tpr.setFromBytes(aData, aOffset) ? tpr : null;
    }
}
