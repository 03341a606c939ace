/*
 * Encodes and decodes the SMS settings message: five telephone numbers of 10 bytes each, followed
 * by one byte of enabled flags. Each number is stored in a GSM-style layout: a digit count, a
 * nature-of-address byte, then digits packed two per byte with the nibbles swapped. Decoding
 * writes into the existing `TelephoneNumber` objects held in the fields, so those fields must be
 * non-null before decoding.
 */
package com.belrarix.amm.protocol.configuration;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.address.TelephoneNumber;

public class SmsServiceConfiguration extends AbstractConfigurationMessage {
	
	private static final long serialVersionUID = 1L;
	
	private TelephoneNumber systemAdmin;
	private TelephoneNumber server;
	private TelephoneNumber user1;
	private TelephoneNumber user2;
	private TelephoneNumber gatewaysOwn;

	public SmsServiceConfiguration(){
		systemAdmin = new TelephoneNumber();
		server = new TelephoneNumber();
		user1 = new TelephoneNumber();
		user2 = new TelephoneNumber();
		gatewaysOwn = new TelephoneNumber();
	}

	public SmsServiceConfiguration(TelephoneNumber systemAdmin,
			TelephoneNumber server, TelephoneNumber user1,
			TelephoneNumber user2, TelephoneNumber gatewaysOwn) {
		super();
		this.systemAdmin = systemAdmin;
		this.server = server;
		this.user1 = user1;
		this.user2 = user2;
		this.gatewaysOwn = gatewaysOwn;
	}
	
	@Override
	public ConfigurationCommand configurationCommand() {
		return ConfigurationCommand.SMSServiceConfiguration;
	}

	@Override
	public int lengthWOCommand() {
		// Five 10-byte numbers plus the flag byte: 1 + 50 = 51, or 52 with the command byte.
		return 1+ 5*10;
	}

	@Override
	protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset) {
		
		// The order here (admin, server, user1, user2, own) must match the decode order in
		// `setFromBufferWOCommand`.
		offset = telephoneNumberToBuffer(buffer, offset, systemAdmin);
		offset = telephoneNumberToBuffer(buffer, offset, server);
		offset = telephoneNumberToBuffer(buffer, offset, user1);
		offset = telephoneNumberToBuffer(buffer, offset, user2);
		offset = telephoneNumberToBuffer(buffer, offset, gatewaysOwn);
		
		// Only four flags are packed: admin 0x01, server 0x02, user1 0x04 and user2 0x08. The
		// gateway's own number has no bit, so its enabled state is not carried.
		byte b = 0;
		b |= systemAdmin.isEnabled() ? 0x01 : 0x00;
		b |= server.isEnabled() ? 0x02 : 0x00;
		b |= user1.isEnabled() ? 0x04 : 0x00;
		b |= user2.isEnabled() ? 0x08 : 0x00;
		
		buffer[offset++] = b;
		
		return true;
	}
	
	private int telephoneNumberToBuffer(byte[] buffer, int offset, TelephoneNumber tn){
		
		byte[] tmpBuf;
		
		tmpBuf = telephoneNumberToGSMFormat(tn);
		System.arraycopy(tmpBuf, 0, buffer, offset, tmpBuf.length);
		offset += tmpBuf.length;
		
		return offset;
	}
	
	/**
	 * Converts a PhoneNumber into GSM format:
	 * byte 0: length of string
	 * byte 1: nature of address
	 * byte 2.. : BCD number
	 * 
	 * @param tn
	 */
	private byte[] telephoneNumberToGSMFormat(TelephoneNumber tn){
		// The layout is 2 header bytes plus 8 digit bytes, which leaves room for 16 digits.
		byte[] b = new byte[2+4+4];
		String n = tn.getNumber();
		// A leading '+' selects 0x91, otherwise 0x81. Only digits are kept for the count and the
		// packed bytes.
		if(n.charAt(0) == '+')
			b[1] = (byte)0x91;
		else
			b[1] = (byte)0x81;
		
		String digits = Tools.removeNonNumericChars(n);
		
		b[0] = (byte) digits.length();
		
		// An odd digit count is padded with F to fill the last nibble. For example, "123" becomes
		// "123F", is swapped to "21F3", and is stored as 0x21 0xF3 with a count of 3.
		if((digits.length() % 2) != 0) digits += "F";
		
		String swapped = swapNipplesInHexString(digits);
		
		byte[] dataBytes = Tools.hexStringToByteArray(swapped);
		System.arraycopy(dataBytes, 0, b, 2, dataBytes.length);
		
		return b;
	}
	
	/**
	 * Swaps the two characters of every pair in the hex string.
	 * @param s
	 */
	private String swapNipplesInHexString(String s)
	{
		// Walks the string in pairs, so the string must have an even length. Encoding pads it to
		// even, and hex text of whole bytes is always even.
		StringBuilder sb = new StringBuilder();
	 	for(int i  = 0; i<s.length(); i+=2)
	 	{
	 		sb.append(s.charAt(i+1));
	 		sb.append(s.charAt(i));
	 	}
	 	return sb.toString();
	}

	@Override
	protected boolean setFromBufferWOCommand(byte[] buffer, int offset) {
		try{
			offset = bufferToTelephoneNumber(buffer, offset, systemAdmin);
			offset = bufferToTelephoneNumber(buffer, offset, server);
			offset = bufferToTelephoneNumber(buffer, offset, user1);
			offset = bufferToTelephoneNumber(buffer, offset, user2);
			offset = bufferToTelephoneNumber(buffer, offset, gatewaysOwn);
			
			// Flag bits are read back onto the four numbers that carry them. The gateway's own
			// number is left as it was.
			byte b= buffer[offset++];
			systemAdmin.setEnabled((b & 0x01) > 0);
			server.setEnabled((b & 0x02) > 0);
			user1.setEnabled((b & 0x04) > 0);
			user2.setEnabled((b & 0x08) > 0);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private int bufferToTelephoneNumber(byte[] buffer, int offset, TelephoneNumber tn){
		TelephoneNumber tmpTn;
		
		byte[] tmpBuf = new byte[2+4+4];
		// Each number takes exactly 10 bytes, the same width that `telephoneNumberToGSMFormat`
		// produces.
		System.arraycopy(buffer, offset, tmpBuf, 0, tmpBuf.length);
		tmpTn = gsmFormatToTelephoneNumber(tmpBuf);
		// Copies the decoded value into the caller's object instead of replacing it, so references
		// handed out by the getters see the update.
		tn.setNumber(tmpTn.getString());
		offset += tmpBuf.length;
		
		return offset;
	}
	
	/**
	 * Converts GSM format into a TelephoneNumber:
	 * byte 0: length of string
	 * byte 1: nature of address
	 * byte 2.. : BCD number
	 * 
	 * @param gsmPhoneNumber
	 */
	private TelephoneNumber gsmFormatToTelephoneNumber(byte[] gsmPhoneNumber){
		
		TelephoneNumber tn = new TelephoneNumber();
		String number = "";
		
		// The count byte decides how many hex digits are kept. Cutting the swapped hex text to
		// that length drops the F padding: "21F3" swaps to "123F", which is cut to "123". A 0x91
		// type byte restores the leading '+'.
		int l = gsmPhoneNumber[0];
		if(gsmPhoneNumber[1] == (byte)0x91)
			number = "+";
		
		byte[] dataBytes = new byte[gsmPhoneNumber.length-2];
		System.arraycopy(gsmPhoneNumber, 2, dataBytes, 0, dataBytes.length);
		
		number += swapNipplesInHexString(Tools.toHexString(dataBytes)).substring(0, l);
		
		tn.setNumber(number);
		
		return tn;
	}

	public TelephoneNumber getSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(TelephoneNumber systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	public TelephoneNumber getServer() {
		return server;
	}

	public void setServer(TelephoneNumber server) {
		this.server = server;
	}

	public TelephoneNumber getUser1() {
		return user1;
	}

	public void setUser1(TelephoneNumber user1) {
		this.user1 = user1;
	}

	public TelephoneNumber getUser2() {
		return user2;
	}

	public void setUser2(TelephoneNumber user2) {
		this.user2 = user2;
	}

	public TelephoneNumber getGatewaysOwn() {
		return gatewaysOwn;
	}

	public void setGatewaysOwn(TelephoneNumber gatewaysOwn) {
		this.gatewaysOwn = gatewaysOwn;
	}
	
}
