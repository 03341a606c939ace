/*
 * Decodes the header of an incoming ASDU from raw bytes in one of two layouts. The newer layout
 * has its own address-mode bytes, so its length varies. The older layout is a fixed 14 bytes in
 * which both addresses are network addresses. The flagless setFromBytes tries the new layout first
 * and then the old one. The oldHeader flag it records drives byteCount, which the frame uses to
 * find where the payload starts. insertAsBytes returns false without writing anything.
 */
package com.belrarix.zigbee.asdu;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

import java.util.Set;

public class ASDUInHeader extends AbstractASDUHeader
{

    private static final long serialVersionUID = 1129036675733201174L;
    /**
     * Upper bound of the one-byte link quality value.
     */
    public static final int MAX_LINK_QUALITY = 255;
    public static final int OLD_LENGTH = 14;
    private AddressMode destinationAddressMode;
    private ZigBeeNetworkAddress destinationNwkAddress;
    private EUI64Address destinationEuiAddress;
    private AddressMode sourceAddressMode;
    private ZigBeeNetworkAddress sourceNwkAddress;
    private EUI64Address sourceEuiAddress;
    private int linkQuality;
    private boolean broadcast;
    private Set<ApsSecurityStatus> apsSecurityStatus;
    /**
     * Set by every parse attempt that passes the length check; makes byteCount return the fixed
     * old length.
     */
    private boolean oldHeader;

    public ASDUInHeader()
    {
    }

    @Override
    public int byteCount()
    {
        // The twelve fixed bytes of the new layout are two mode bytes, two endpoints, profile (2),
        // cluster (2), link quality, broadcast, security and data length. The old layout has no
        // mode bytes and two 2-byte addresses, hence 14.
        return oldHeader ? OLD_LENGTH
                : (getSourceAddressMode() != null ? getSourceAddressMode().length() : 0)
                        + (getDestinationAddressMode() != null ? getDestinationAddressMode().length() : 0)
                        + OLD_LENGTH - 2;
    }

    @Override
    public boolean setFromBytes(byte[] bytes, int offset)
    {
        // The order matters: the old layout reads no mode byte and accepts any buffer with at
        // least 14 bytes past offset, so it takes over whenever the new layout refuses.
        return setFromBytes(bytes, offset, false)
                || setFromBytes(bytes, offset, true);
    }

    public boolean setFromBytes(byte[] bytes, int offset, boolean old)
    {
        // The 14-byte minimum guards both layouts; the new layout checks the remaining length
        // again once it knows the source mode.
        if ((bytes != null) && (bytes.length >= OLD_LENGTH + offset))
        {
            oldHeader = old;

            if (old)
                setDestinationAddressMode(AddressMode.Network);
            else
            {
                AddressMode addrMode = AddressMode.getByValue(bytes[offset++]);
                if (AddressMode.Unknown.equals(addrMode))
                    return false;
                setDestinationAddressMode(addrMode);
            }
            // Every mode other than EUI, including Group and Indirect, is read as a 2-byte network
            // address.
            if (AddressMode.EUI.equals(getDestinationAddressMode()))
            {
                setDestinationEuiAddress(EUI64Address.unmarshall(bytes, offset, false));
                offset += 8;
            }
            else
            {
                setDestinationNwkAddress(ZigBeeNetworkAddress.unmarshall(bytes, offset));
                offset += 2;
            }
            setDestinationEndpoint(Tools.getIntFromBytes(bytes, offset++, 1, false));
            if (old)
                setSourceAddressMode(AddressMode.Network);
            else
            {
                AddressMode addrMode = AddressMode.getByValue(bytes[offset++]);
                // Indirect is refused only when the destination also uses it.
                if ((AddressMode.Unknown.equals(addrMode)) || (AddressMode.Indirect.equals(addrMode) && AddressMode.Indirect.equals(destinationAddressMode)))
                    return false;
                // Source address, source endpoint and the eight trailing bytes must still fit.
                if (bytes.length < offset + (AddressMode.EUI.equals(addrMode) ? 8 : 2) + 9)
                    return false;
                // Example: at offset 0 with a Network destination, the source mode sits at index 4
                // and offset becomes 5, so an EUI source needs 5 + 8 + 9 = 22 bytes, the full size
                // of this layout.
                setSourceAddressMode(addrMode);
            }

            if (AddressMode.EUI.equals(getSourceAddressMode()))
            {
                setSourceEuiAddress(EUI64Address.unmarshall(bytes, offset, false));
                offset += 8;
            }
            else
            {
                setSourceNwkAddress(ZigBeeNetworkAddress.unmarshall(bytes, offset));
                offset += 2;
            }
            setSourceEndpoint(Tools.getIntFromBytes(bytes, offset++, 1, false));
            setProfileId(Tools.getIntFromBytes(bytes, offset, 2, false));
            offset += 2;
            setClusterId(Tools.getIntFromBytes(bytes, offset, 2, false));
            offset += 2;
            setLinkQuality(Tools.getIntFromBytes(bytes, offset++, 1, false));
            // Any non-zero byte counts as broadcast.
            setBroadcast(bytes[offset++] != 0);
            // The security byte is treated as bit flags and expanded into a set.
            setApsSecurityStatus(ApsSecurityStatus.getListFromByte(bytes[offset++]));
            // The data length is a single byte; AbstractASDUFrame then checks it against the bytes
            // actually present after the header.
            setDataLength(Tools.getIntFromBytes(bytes, offset++, 1, false));
            return true;
        }
        return false;
    }

    @Override
    public boolean insertAsBytes(byte[] bytes, int offset)
    {
        return false;
    }

    public ZigBeeNetworkAddress getDestinationNwkAddress()
    {
        return destinationNwkAddress;
    }

    public void setDestinationNwkAddress(ZigBeeNetworkAddress destinationNwkAddress)
    {
        this.destinationNwkAddress = destinationNwkAddress;
    }

    public ZigBeeNetworkAddress getSourceNwkAddress()
    {
        return sourceNwkAddress;
    }

    public void setSourceNwkAddress(ZigBeeNetworkAddress sourceNwkAddress)
    {
        this.sourceNwkAddress = sourceNwkAddress;
    }

    public AddressMode getDestinationAddressMode()
    {
        return destinationAddressMode;
    }

    public void setDestinationAddressMode(AddressMode destinationAddressMode)
    {
        this.destinationAddressMode = destinationAddressMode;
    }

    public EUI64Address getDestinationEuiAddress()
    {
        return destinationEuiAddress;
    }

    public void setDestinationEuiAddress(EUI64Address destinationEuiAddress)
    {
        this.destinationEuiAddress = destinationEuiAddress;
    }

    public AddressMode getSourceAddressMode()
    {
        return sourceAddressMode;
    }

    public void setSourceAddressMode(AddressMode sourceAddressMode)
    {
        this.sourceAddressMode = sourceAddressMode;
    }

    public EUI64Address getSourceEuiAddress()
    {
        return sourceEuiAddress;
    }

    public void setSourceEuiAddress(EUI64Address sourceEuiAddress)
    {
        this.sourceEuiAddress = sourceEuiAddress;
    }

    public int getLinkQuality()
    {
        return linkQuality;
    }

    public void setLinkQuality(int linkQuality)
    {
        this.linkQuality = linkQuality;
    }

    public boolean isBroadcast()
    {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast)
    {
        this.broadcast = broadcast;
    }

    public Set<ApsSecurityStatus> getApsSecurityStatus()
    {
        return apsSecurityStatus;
    }

    public void setApsSecurityStatus(Set<ApsSecurityStatus> apsSecurityStatus)
    {
        this.apsSecurityStatus = apsSecurityStatus;
    }

}
