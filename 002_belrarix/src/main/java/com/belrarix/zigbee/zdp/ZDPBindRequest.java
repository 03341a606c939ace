/*
 * Encodes and decodes a ZDP bind request. The layout is an 8-byte source IEEE address, a source
 * endpoint byte, a two-byte cluster id, an address mode byte, a destination address whose width
 * follows the mode, and a destination endpoint byte. bindDstAddrMode decides three things
 * together: which destination field is used, how many bytes byteCount reports, and which branch
 * setFromBytes and insertAsBytes take. Both directions walk the fields in the same order, so a
 * decoded object can be written back unchanged.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPBindRequest implements IByteSerializable {
    private static final long serialVersionUID = 4963104322142060007L;
    
    private EUI64Address scrBindIEEE;
    private int srcEP;
    private int clusterID;
    
    /**
     * Destination address mode: NWK or IEEE
     */
    private AddressMode bindDstAddrMode;
    
    /**
     * Only one of BindDstNwkAddr and BindDstIeeeAddr is used, chosen by bindDstAddrMode.
     * setFromBytes and the setters never clear the other one.
     */
    private ZigBeeNetworkAddress BindDstNwkAddr;
    private EUI64Address BindDstIeeeAddr;
       
    private int dstEP;

    @Override
    public int byteCount() {
        // 8 source address bytes, plus 4 for the source endpoint, cluster id and mode, plus the
        // destination address, plus 1 endpoint byte. That gives 21 bytes in EUI mode and 15 in any
        // other mode.
        return 8 + 4 + (AddressMode.EUI.equals(bindDstAddrMode) ? 8 : 2) + 1;
    }

    @Override
    public boolean setFromBytes(byte[] data, int offset) {
        setScrBindIEEE(EUI64Address.unmarshall(data, offset, false));
        offset += 8;
        
        setSrcEP(Tools.uByteToInt(data[offset++]));
        
        setClusterID(Tools.getIntFromBytes(data, offset, 2, false));
        offset += 2;
        
        bindDstAddrMode = AddressMode.getByValue(data[offset++]);
        
        // An Unknown mode stops decoding with false; the source address, endpoint and cluster id
        // read before it stay set.
        if(AddressMode.Unknown.equals(bindDstAddrMode)) return false;
        
        // Any known mode other than EUI is read as a two-byte network address.
        if(AddressMode.EUI.equals(bindDstAddrMode)) {
            setBindDstIeeeAddr(EUI64Address.unmarshall(data, offset, false));
            offset += 8;
        } else {
            setBindDstNwkAddr(ZigBeeNetworkAddress.unmarshall(data, offset));
            offset += 2;
        }
        
        // The destination endpoint is the last byte, so offset is not advanced after it.
        setDstEP(Tools.uByteToInt(data[offset]));
        
        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] data, int offset) {
        
        // Callers must set scrBindIEEE, bindDstAddrMode and the destination address matching that
        // mode before calling. The buffer needs byteCount() bytes from offset, and a null field
        // here throws NullPointerException.
        getScrBindIEEE().insertAsBytes(data, offset);
        offset += 8;
        
        Tools.insertIntAsBytes(srcEP, data, offset++, 1, false);
                
        Tools.insertIntAsBytes(clusterID, data, offset, 2, false);
        offset += 2;

        data[offset++] = bindDstAddrMode.value();
        
        // The branch taken here must match the mode byteCount used, or the bytes written differ
        // from the size reported.
        if(AddressMode.EUI.equals(bindDstAddrMode)) {
            BindDstIeeeAddr.insertAsBytes(data, offset);
            offset += 8;
        } else {
            BindDstNwkAddr.insertAsBytes(data, offset);
            offset += 2;
        }
        
        Tools.insertIntAsBytes(dstEP, data, offset, 1, false);
        
        return true;
    }

    public void setScrBindIEEE(EUI64Address scrBindIEEE) {
        this.scrBindIEEE = scrBindIEEE;
    }

    public EUI64Address getScrBindIEEE() {
        return scrBindIEEE;
    }

    public void setSrcEP(int srcEP) {
        this.srcEP = srcEP;
    }

    public int getSrcEP() {
        return srcEP;
    }

    public void setClusterID(int clusterID) {
        this.clusterID = clusterID;
    }

    public int getClusterID() {
        return clusterID;
    }

    public void setBindDstNwkAddr(ZigBeeNetworkAddress bindDstNwkAddr) {
        this.BindDstNwkAddr = bindDstNwkAddr;
    }

    public ZigBeeNetworkAddress getBindDstNwkAddr() {
        return BindDstNwkAddr;
    }

    public void setBindDstIeeeAddr(EUI64Address bindDstIeeeAddr) {
        this.BindDstIeeeAddr = bindDstIeeeAddr;
    }

    public EUI64Address getBindDstIeeeAddr() {
        return BindDstIeeeAddr;
    }

    public void setDstEP(int dstEP) {
        this.dstEP = dstEP;
    }

    public int getDstEP() {
        return dstEP;
    }

    public AddressMode getBindDstAddrMode() {
        return bindDstAddrMode;
    }

    public void setBindDstAddrMode(AddressMode bindDstAddrMode) {
        this.bindDstAddrMode = bindDstAddrMode;
    }
}
