/*
 * Specializes the generic transport for SmartAMMTelegram and adds a one-line delimited text form.
 * serializeHeader names the columns in the order that serializeToString writes them, and
 * deserializeFromString reads that same order back through the inherited setters.
 * obsoleteSerializeHeader swaps the address and remote host columns, so its order differs from the
 * one deserializeFromString reads.
 */
package com.belrarix.amm.transport;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.NetworkAddressSerializer;

public class SmartAMMTransport extends GenericTelegramTransport<SmartAMMTelegram> {
	private static final long serialVersionUID = 1L;
	
	public SmartAMMTransport() {
		super();
	}
	
	public SmartAMMTransport(AbstractNetworkAddress networkAddress, SmartAMMTelegram telegram) {
		super(networkAddress, telegram);
	}
	
	public SmartAMMTransport(SmartAMMTelegram telegram) {
		super(telegram);
	}
	
	public SmartAMMTransport(String remoteHostId, SmartAMMTelegram telegram) {
		super(remoteHostId, telegram);
	}
	
	/**
	 * Each column name is followed by delim, the last one included, which matches the trailing
	 * delimiter written by serializeToString.
	 */
	public static String serializeHeader(String delim) {
		StringBuffer toReturn = new StringBuffer();
		toReturn.append("timestamp" + delim);
		toReturn.append("status" + delim);
		toReturn.append("remoteHostId" + delim);
		toReturn.append("networkAddress" + delim);
		toReturn.append("telegram" + delim);
		
		return toReturn.toString();
	}
	
	public static String obsoleteSerializeHeader(String delim) {
		StringBuffer toReturn = new StringBuffer();
		toReturn.append("timestamp" + delim);
		toReturn.append("status" + delim);
		toReturn.append("networkAddress" + delim);
		toReturn.append("remoteHostId" + delim);
		toReturn.append("telegram" + delim);
		
		return toReturn.toString();
	}
	
	/**
	 * The five fields are each followed by delim, with the telegram written as hex, so a row
	 * always ends in delim.
	 */
	public String serializeToString(String delim) {
		StringBuffer toReturn = new StringBuffer();
		toReturn.append(this.getTimestamp().toString(true) + delim);
		toReturn.append(this.getStatus() + delim);
		toReturn.append(this.getRemoteHostId() + delim);
		toReturn.append(NetworkAddressSerializer.serializeToString(this.getNetworkAddress()) + delim);
		toReturn.append(Tools.toHexString(this.getTelegram().getBytes()) + delim);
		
		return toReturn.toString();
	}
	
	public boolean deserializeFromString(String text, String delim) {
		boolean toReturn = false;
		
		// String.split treats delim as a regular expression and drops trailing empty strings, so
		// the trailing delim of serializeToString still yields exactly five elements. Any other
		// count leaves the transport unchanged and returns false.
		String[] elements = text.split(delim);
		if (elements.length == 5) {
			
			// timestamp
			Timestamp timestamp = Timestamp.getFromString(elements[0]);
			this.setTimestamp(timestamp);
			
			// status
			TransportStatus status = TransportStatus.valueOf(elements[1]);
			this.setStatus(status);
			
			// remoteHostId
			String remoteHostId = elements[2];
			this.setRemoteHostId(remoteHostId);
			
			// network address
			AbstractNetworkAddress networkAddress = NetworkAddressSerializer.deserializeFromString(elements[3]);
			this.setNetworkAddress(networkAddress);
			
			// telegram
			SmartAMMTelegram telegram = ByteSerializer.unmarshall(Tools.hexStringToByteArray(elements[4]), 0, SmartAMMTelegram.class);
			this.setTelegram(telegram);
			
			toReturn = true;
		}
		
		return toReturn;
	}
}
