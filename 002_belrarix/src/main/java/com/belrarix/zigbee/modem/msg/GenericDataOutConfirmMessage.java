/*
 * Decodes the modem's confirmation of an outgoing data request into a destination address, both
 * endpoints, a status code, a transmit time and an APS counter. Two input layouts are accepted and
 * tried in a fixed order, and the setters let callers fill the fields by hand.
 */
package com.belrarix.zigbee.modem.msg;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class GenericDataOutConfirmMessage extends AbstractZigBeeModemMessage
{
	private static final long serialVersionUID = -8882274311016225780L;
	
	private AddressMode addressMode;
	private EUI64Address destinationEuiAddress;
	private ZigBeeNetworkAddress destinationNwkAddress;
	private int destinationEndpoint;
	private int sourceEndpoint;
	private int status;
	private int txTime;
	private int apsCounter;
	/**
	 * Takes the newFormat argument of the last successful parse, so it is true after the ten-byte
	 * layout and drops the address-mode byte from _byteCount.
	 */
	private boolean oldFormat = false;
	
	public GenericDataOutConfirmMessage()
	{
		// -1 means no status has been received yet, so isOk stays false until a confirm has been
		// parsed or a status set.
		status = -1;
	}
	
	public ZigBeeModemMessageType getType()
	{
		return ZigBeeModemMessageType.GenericDataOutConfirm;
	}
	
	@Override
	protected int _byteCount()
	{
		return (oldFormat?0:1) + (addressMode != null ? addressMode.length() : 0)
			+ 8;
	}

	@Override
	protected boolean _setFromBytes(byte[] bytes, int offset)
	{
		// Tries the layout with a leading address-mode byte first and falls back to the fixed
		// ten-byte network-address layout. Each attempt rejects on length before touching any
		// field, so a failed first try leaves the object unchanged.
		return _setFromBytes(bytes, offset, false) || _setFromBytes(bytes, offset, true);
	}
	
	protected boolean _setFromBytes(byte[] bytes, int offset, boolean newFormat)
	{
		// The flag-true layout must end exactly at the buffer end: 2-byte address, 2 endpoints,
		// status, 4-byte time and counter make 10 bytes. The other layout needs at least 11, which
		// is one mode byte plus those ten for a network address.
		if (newFormat) {
            if (bytes.length != offset + 10) {
                return false;
            }
        } else {
            if (bytes.length < 11 + offset) {
                return false;
            }
        }

        oldFormat = newFormat;
        if (newFormat) {
            addressMode = AddressMode.Network;
        } else {
        	addressMode = AddressMode.getByValue(bytes[offset++]);
        }

        // Any mode other than EUI, including a null from getByValue, is read as a two-byte network
        // address.
        if (AddressMode.EUI.equals(addressMode))
        {
        	destinationEuiAddress = EUI64Address.unmarshall(bytes, offset, false); 
            offset += 8;
        }
        else
        {
        	destinationNwkAddress = ZigBeeNetworkAddress.unmarshall(bytes, offset);
            offset += 2;
        }

        destinationEndpoint = Tools.uByteToInt(bytes[offset++]);
        sourceEndpoint = Tools.uByteToInt(bytes[offset++]);
        setStatus(Tools.uByteToInt(bytes[offset++]));
        // Four bytes, read with the false byte-order flag of Tools.getIntFromBytes.
        txTime = Tools.getIntFromBytes(bytes, offset, 4, false);
        offset += 4;
        apsCounter = Tools.uByteToInt(bytes[offset]);
        
		return true;
	}

	@Override
	protected boolean _insertAsBytes(byte[] bytes, int offset)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public int getApsCounter()
	{
		return apsCounter;
	}

	public void setApsCounter(int apsCounter)
	{
		this.apsCounter = apsCounter;
	}

	public AddressMode getAddressMode()
	{
		return addressMode;
	}

	public void setAddressMode(AddressMode addressMode)
	{
		this.addressMode = addressMode;
	}

	public EUI64Address getDestinationEuiAddress()
	{
		return destinationEuiAddress;
	}

	public void setDestinationEuiAddress(EUI64Address destinationEuiAddress)
	{
		this.destinationEuiAddress = destinationEuiAddress;
	}

	public ZigBeeNetworkAddress getDestinationNwkAddress()
	{
		return destinationNwkAddress;
	}

	public void setDestinationNwkAddress(ZigBeeNetworkAddress destinationNwkAddress)
	{
		this.destinationNwkAddress = destinationNwkAddress;
	}

	public int getDestinationEndpoint()
	{
		return destinationEndpoint;
	}

	public void setDestinationEndpoint(int destinationEndpoint)
	{
		this.destinationEndpoint = destinationEndpoint;
	}

	public int getSourceEndpoint()
	{
		return sourceEndpoint;
	}

	public void setSourceEndpoint(int sourceEndpoint)
	{
		this.sourceEndpoint = sourceEndpoint;
	}

	public ZigbeeStatus getZigbeeStatus()
	{
		return ZigbeeStatus.typeof(status);
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isOk()
	{
		// Only status 0 counts as success. The raw code stays available through getStatus and
		// getZigbeeStatus.
		return this.status == 0;
	}

	public int getTxTime()
	{
		return txTime;
	}

	public void setTxTime(int txTime)
	{
		this.txTime = txTime;
	}
}
