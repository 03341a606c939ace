/*
 * Encodes and decodes the header of an outgoing ASDU. The layout is an address-mode byte, a
 * destination address sized by that mode, then profile, destination endpoint, cluster, source
 * endpoint, one transmit-options byte and a one-byte data length. insertAsBytes writes this
 * layout, setFromBytes reads the same layout back, and byteCount derives the size from the address
 * mode. AbstractASDUFrame sets the data length from the payload before it calls insertAsBytes.
 */
package com.belrarix.zigbee.asdu;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASDUOutHeader extends AbstractASDUHeader
{

    private static final long serialVersionUID = 250011446130755809L;
    /**
     * May be null; the options byte position is then skipped and left as the buffer already held
     * it.
     */
    private TxOptions txOptions;
    private ZigBeeNetworkAddress destinationNwkAddress;
    private EUI64Address destinationEuiAddress;
    /**
     * Selects which destination address field is written or read; insertAsBytes needs it non-null.
     */
    private AddressMode addressMode;
    private static Logger log = LoggerFactory.getLogger(ASDUOutHeader.class);

    public ASDUOutHeader()
    {
    }

    /**
     * @param addressMode
     * @param profileId
     * @param destinationEndpoint
     * @param clusterId
     * @param sourceEndpoint
     * @param dataLength
     * @param txOptions
     * @param destinationNwkAddress
     * @param destinationEuiAddress
     */
    public ASDUOutHeader(AddressMode addressMode, int profileId, int destinationEndpoint, int clusterId,
            int sourceEndpoint, int dataLength, TxOptions txOptions, ZigBeeNetworkAddress destinationNwkAddress,
            EUI64Address destinationEuiAddress)
    {
        super(profileId, destinationEndpoint, clusterId, sourceEndpoint, dataLength);
        this.addressMode = addressMode;
        this.txOptions = txOptions;
        this.destinationNwkAddress = destinationNwkAddress;
        this.destinationEuiAddress = destinationEuiAddress;
    }

    public AddressMode getAddressMode()
    {
        return addressMode;
    }

    public void setAddressMode(AddressMode addressMode)
    {
        this.addressMode = addressMode;
    }

    @Override
    public boolean insertAsBytes(byte[] bytes, int offset)
    {
        // The size check relies on byteCount, and therefore on the mode's length() matching the
        // address bytes written below.
        if ((bytes != null) && (bytes.length >= byteCount() + offset))
        {
            AddressMode am = getAddressMode();
            // The mode byte always comes first, even for modes that carry no address bytes.
            Tools.insertIntAsBytes(am.value(), bytes, offset++, 1, false);
            // Modes reporting zero length write no address and go straight on to the profile.
            if (am.length() > 0)
            {
                boolean valid = true;
                switch (am)
                {
                case EUI:
                    // A null EUI address makes the call return false, even though the mode byte
                    // has already been written.
                    valid = destinationEuiAddress != null;
                    if (valid)
                    {
                        destinationEuiAddress.insertAsBytes(bytes, offset, false);
                        offset += 8;
                    }
                    break;
                case Group:
                case Network:
                    // A null network address does not fail the call; no address bytes are written
                    // in that case.
                    if (destinationNwkAddress != null)
                    {
                        destinationNwkAddress.insertAsBytes(bytes, offset);
                        offset += 2;
                    }
                    break;
                default:
                    break;

                }
                if (!valid)
                    return false;
            }
            // Example: with Network mode at offset 0 the bytes are mode 0, address 1-2, profile
            // 3-4, destination endpoint 5, cluster 6-7, source endpoint 8, options 9 and length
            // 10. That is eleven bytes, which equals byteCount when the mode length is 2.
            Tools.insertIntAsBytes(getProfileId(), bytes, offset, 2, false);
            offset += 2;
            Tools.insertIntAsBytes(getDestinationEndpoint(), bytes, offset++, 1, false);
            Tools.insertIntAsBytes(getClusterId(), bytes, offset, 2, false);
            offset += 2;
            Tools.insertIntAsBytes(getSourceEndpoint(), bytes, offset++, 1, false);
            if (txOptions != null)
                txOptions.marshall(bytes, offset);
            // The offset moves past the options byte whether or not it was written, which keeps
            // the length byte in its fixed place.
            offset++;
            Tools.insertIntAsBytes(getDataLength(), bytes, offset, 1, false);
            return true;
        }
        return false;
    }

    public TxOptions getTxOptions()
    {
        return txOptions;
    }

    public void setTxOptions(TxOptions txOptions)
    {
        this.txOptions = txOptions;
    }

    public ZigBeeNetworkAddress getDestinationNwkAddress()
    {
        return destinationNwkAddress;
    }

    public void setDestinationNwkAddress(ZigBeeNetworkAddress destinationNwkAddress)
    {
        this.destinationNwkAddress = destinationNwkAddress;
    }

    public EUI64Address getDestinationEuiAddress()
    {
        return destinationEuiAddress;
    }

    public void setDestinationEuiAddress(EUI64Address destinationEuiAddress)
    {
        this.destinationEuiAddress = destinationEuiAddress;
    }

    @Override
    public int byteCount()
    {
        // The eight fixed bytes are profile (2), destination endpoint, cluster (2), source
        // endpoint, options and data length; one more is added for the mode byte. A null mode adds
        // no address bytes.
        return (getAddressMode() != null ? getAddressMode().length() : 0) + 8 + 1;
    }

    @Override
    public boolean setFromBytes(byte[] bytes, int offset)
    {
        log.debug("Started decoding ASDU Out Header: " + Tools.toHexString(bytes));
        // Every mode is accepted here; modes other than EUI, Group and Network read no address
        // bytes.
        setAddressMode(AddressMode.getByValue(bytes[offset++]));
        switch (getAddressMode())
        {
        case EUI:
            destinationEuiAddress = new EUI64Address();
            destinationEuiAddress.setFromBytes(bytes, offset, false); // Must NOT
                                                                      // reverse
                                                                      // bytes
            offset += 8;
            break;
        case Group:
        case Network:
            destinationNwkAddress = new ZigBeeNetworkAddress();
            destinationNwkAddress.setFromBytes(bytes, offset);
            offset += 2;
            break;
        default:
            break;

        }
        setProfileId(Tools.getIntFromBytes(bytes, offset, 2, false));
        offset += 2;
        setDestinationEndpoint(Tools.getIntFromBytes(bytes, offset++, 1, false));
        setClusterId(Tools.getIntFromBytes(bytes, offset, 2, false));
        offset += 2;
        setSourceEndpoint(Tools.getIntFromBytes(bytes, offset++, 1, false));
        txOptions = new TxOptions();
        txOptions = TxOptions.unmarshall(bytes, offset);
        offset++;
        setDataLength(Tools.getIntFromBytes(bytes, offset++, 1, false));
        // Returns true once the reads complete, so the caller must supply at least byteCount bytes
        // after offset.
        return true;
    }

}
