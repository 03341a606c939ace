/*
 * Parses one extended trust center table entry. After a one-byte entry count come the entry
 * number, the network and EUI64 addresses, two 16-byte keys and an identify certificate of
 * variable length. Two 4-byte time fields, a key type byte, two 4-byte frame counters, a 2-byte
 * manufacturer id and the MAC capability flags follow. _setFromBytes reads these strictly in that
 * order with one running offset, so each field's position depends on every field before it.
 * unmarshall wraps that parse and returns null when it reports failure.
 */
package com.belrarix.zigbee.trustcenter.msg;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.MACcapabilityFlags;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.KeyType;
import com.belrarix.zigbee.trustcenter.TrustCenterIdentifyCert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustCenterGetExtEntryResponse extends AbstractZigBeeModemMessage {

    private static final long serialVersionUID = 702551792609801L;
    private static Logger log = LoggerFactory.getLogger(TrustCenterGetExtEntryResponse.class);

    private int numberOfEntries;
    private int entryNo;
    private ZigBeeNetworkAddress nwkAddress;
    private EUI64Address ieeeAddress;
    private byte[] tcInitialKey;
    private byte[] apsLinkKey;
    private TrustCenterIdentifyCert identifyCert;
    private byte[] authorizedTime;
    private byte[] lastUpdatedTime;
    private KeyType keyType;
    private int OutgoingFrameCounter;
    private int IncomingFrameCounter;
    private int ManufacturerId;
    private MACcapabilityFlags macCapabilityFlags;

    public TrustCenterIdentifyCert getIdentifyCert() {
        return identifyCert;
    }

    public byte[] getAuthorizedTime() {
        return this.authorizedTime;
    }

    public byte[] getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    public void setEntryNo(int aEndEntryNo) {
        this.entryNo = aEndEntryNo;

    }

    public byte[] getTcInitialKey() {
        return tcInitialKey;
    }

    public byte[] getApsLinkKey() {
        return apsLinkKey;

    }

    public int getEntryNo() {
        return entryNo;
    }

    public void setNwkAddress(ZigBeeNetworkAddress networkAddress) {
        nwkAddress = networkAddress;

    }

    public ZigBeeNetworkAddress getNwkAddress() {
        return this.nwkAddress;
    }

    public void setIeeeAddress(EUI64Address ieeeAddress) {
        this.ieeeAddress = ieeeAddress;

    }

    public EUI64Address getIeeeAddress() {
        return ieeeAddress;
    }

    public MACcapabilityFlags getmacCapabilityFlags() {
        return this.macCapabilityFlags;

    }

    public void setManufacturerId(int manufacturerId) {
        this.ManufacturerId = manufacturerId;

    }

    public int getManufacturerId() {
        return this.ManufacturerId;

    }

    public void setIncomingFrameCounter(int incomingFrameCounter) {
        this.IncomingFrameCounter = incomingFrameCounter;

    }

    public int getIncomingFrameCounter() {
        return this.IncomingFrameCounter;

    }

    public void setOutgoingFrameCounter(int OutgoingFrameCounter) {
        this.OutgoingFrameCounter = OutgoingFrameCounter;

    }

    public int getOutgoingFrameCounter() {
        return this.OutgoingFrameCounter;

    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;

    }

    public KeyType getKeyType() {
        return this.keyType;
    }

    public int getNumberOfEntries() {
        return this.numberOfEntries;
    }

    public void setNumberOfEntries(int aEntryNo) {
        this.numberOfEntries = aEntryNo;
    }

    @Override
    public ZigBeeModemMessageType getType() {
        return ZigBeeModemMessageType.TrustCenterGetExtEntryResponse;
    }

    @Override
    protected int _byteCount() {
        // The reported size stays 114 whatever numberOfEntries holds, including a zero-count
        // reply.
        return 114;
    }

    @Override
    protected boolean _setFromBytes(byte[] aData, int aOffset) {

        int offset = aOffset;

        this.numberOfEntries = Tools.uByteToInt(aData[offset++]);

        // A count of zero ends the parse successfully with every other field left unset. For such
        // a reply, getters such as getIeeeAddress or getTcInitialKey return null and getEntryNo
        // returns 0.
        if (this.numberOfEntries == 0) {
            return true;
        }

        this.setEntryNo(Tools.getIntFromBytes(aData, offset, 2, false));
        offset += 2;
        this.setNwkAddress(ZigBeeNetworkAddress.unmarshall(aData, offset));
        offset += 2;
        this.setIeeeAddress(EUI64Address.unmarshall(aData, offset, false));
        offset += 8;
        // Each key is copied into a new array, so later changes to aData do not reach it. The
        // getters hand out these arrays themselves, not copies.
        this.tcInitialKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            this.tcInitialKey[i] = aData[offset++];
        }
        this.apsLinkKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            this.apsLinkKey[i] = aData[offset++];
        }
        this.identifyCert = TrustCenterIdentifyCert.unmarshall(aData, offset);
        // The certificate's own byteCount decides how far to advance, so every later field shifts
        // with the certificate's encoded size.
        offset += identifyCert.byteCount();
        this.authorizedTime = new byte[4];
        for (int i = 0; i < 4; i++) {
            this.authorizedTime[i] = aData[offset++];
        }
        this.lastUpdatedTime = new byte[4];
        for (int i = 0; i < 4; i++) {
            this.lastUpdatedTime[i] = aData[offset++];
        }
        // From here on, each numeric field is read at a fixed width from the running offset: the
        // key type takes 1 byte, the two frame counters take 4 bytes each, and the manufacturer id
        // takes 2 bytes.
        this.setKeyType(KeyType.getByValue(Tools.uByteToInt(aData[offset++])));

        this.setOutgoingFrameCounter(Tools.getIntFromBytes(aData, offset, 4, false));
        offset += 4;
        this.setIncomingFrameCounter(Tools.getIntFromBytes(aData, offset, 4, false));
        offset += 4;
        this.setManufacturerId(Tools.getIntFromBytes(aData, offset, 2, false));
        offset += 2;
        // Nothing in this method catches exceptions, so a buffer shorter than the layout ends the
        // parse with an index exception rather than a false result.
        this.macCapabilityFlags = MACcapabilityFlags.unmarshall(aData, offset);

        return true;
    }

    @Override
    protected boolean _insertAsBytes(byte[] aData, int aOffset) {
        return false;
    }

    public static TrustCenterGetExtEntryResponse unmarshall(byte[] aData, int aOffset) {
        TrustCenterGetExtEntryResponse tpr = new TrustCenterGetExtEntryResponse();

        // Returns the parsed message when setFromBytes reports success, otherwise null.
        return tpr.setFromBytes(aData, aOffset) ? tpr : null;
    }
}
