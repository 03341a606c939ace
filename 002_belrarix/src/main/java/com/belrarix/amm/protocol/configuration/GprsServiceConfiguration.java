/*
 * Encodes and decodes the GPRS settings message: a 64-byte access point name, a 56-byte server
 * name, a 2-byte port, a 1-byte connection mode and a 2-byte idle timeout. That is 125 bytes after
 * the command byte. The encode and decode methods walk these fields in the same order, advancing a
 * running offset. The two string setters cap both names below their field sizes, both when set by
 * callers and when set from decoded bytes.
 */
package com.belrarix.amm.protocol.configuration;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.Gateway.ConnectionMode;

public class GprsServiceConfiguration extends AbstractConfigurationMessage {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Fixed field widths: each name always occupies its full width in the message, whatever the
	 * string length, so the later fields sit at fixed positions.
	 */
	private final int APN_LENGTH = 64;
	private final int SERVER_NAME_LENGTH = 56;

	private String accessPointName; // 64
	private String serverName;		// 56
	private int port;				// 2
	private ConnectionMode connectionMode; // 1
	private int gprsIdleTimeout; 	// 2 (only used / value ignored if not TCP/UDP)
	
	public GprsServiceConfiguration() {
		this.setAccessPointName("");
		this.setServerName("");
		this.port = 0;
		this.connectionMode = ConnectionMode.DISABLED;
		this.gprsIdleTimeout = 0;
	}
	
	public GprsServiceConfiguration(String accessPointName, String serverName, int port,
			ConnectionMode connectionMode, int gprsIdleTimeout) {
		this.setAccessPointName(accessPointName);
		this.setServerName(serverName);
		this.port = port;
		this.connectionMode = connectionMode;
		this.gprsIdleTimeout = gprsIdleTimeout;
	}
	
	@Override
	public ConfigurationCommand configurationCommand() {
		return ConfigurationCommand.GPRSServiceConfiguration;
	}
	
	@Override
	public int lengthWOCommand() {
		// 64 + 56 + 2 + 1 + 2 = 125. `length()` adds the one command byte, giving 126.
		return APN_LENGTH + 
				SERVER_NAME_LENGTH + 
				2 + // port
				1 + // connection mode
				2;  // gprsidletimeout
	}

	@Override
	protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset) {
		byte b;
		
		// Each name is written into a zeroed scratch array of its field width and copied whole, so
		// unused bytes of the field go out as zeros.
		byte[] bufApn = new byte[APN_LENGTH];
		Tools.insertStringAsBytes(accessPointName, bufApn, 0);
		
		System.arraycopy(bufApn, 0, buffer, offset, bufApn.length);
		offset += bufApn.length;
		
		byte[] bufServer = new byte[SERVER_NAME_LENGTH];
		Tools.insertStringAsBytes(serverName, bufServer, 0);
		
		System.arraycopy(bufServer, 0, buffer, offset, bufServer.length);
		offset += bufServer.length;
		
		// port is positive, no reason to insert low endian:
		Tools.insertIntAsBytes(port, buffer, offset , 2, false);
		offset += 2;
		
		// Mode byte: the low bits give 0x01 on demand or 0x02 always connected, and bit 0x80 marks
		// UDP. For example, UDP on demand is 0x81 and TCP is 0x02.
		b = 0;
		switch(connectionMode){
		case DISABLED:
			buffer[offset] = b;
			break;
		case TCP_ON_DEMAND:
			b |= 0x01;
			buffer[offset] = b;
			break;
		case TCP:
			b |= 0x02;
			buffer[offset] = b;
			break;
		case UDP_ON_DEMAND:
			b |= 0x01;
			b |= 0x80;
			buffer[offset] = b;
			break;
		case UDP:
			b |= 0x02;
			b |= 0x80;
			buffer[offset] = b;
			break;
		default:
			return false; // should not happen
		}
		// The idle timeout is written for every mode, including `DISABLED`.
		offset++;
		Tools.insertIntAsBytes(gprsIdleTimeout, buffer, offset, 2, false);
		
		return true;
	}

	@Override
	protected boolean setFromBufferWOCommand(byte[] buffer, int offset) {
		try{
			byte b;
			
			// Strings are read up to their terminator, but the offset moves by the full field
			// width, matching the fixed layout written on encode.
			setAccessPointName(Tools.getTerminatedStringFromBytes(buffer, offset));
			offset += APN_LENGTH;
			setServerName(Tools.getTerminatedStringFromBytes(buffer, offset));
			offset += SERVER_NAME_LENGTH;
			port = Tools.getIntFromBytes(buffer, offset, 2, false);
			offset += 2;
			
			b=buffer[offset];
			offset++;
			
			// Decodes the low two bits; 0x03 is not a defined mode and makes the decode return
			// false. For the four connected modes the idle timeout is read inside the inner
			// switch, which returns directly.
			switch(b & 0x03){
			case 0x00:
				connectionMode = ConnectionMode.DISABLED;
				break;
			case 0x01:
				switch(b & 0x80){
				case 0x00:
					connectionMode = ConnectionMode.TCP_ON_DEMAND;
					gprsIdleTimeout = Tools.getIntFromBytes(buffer, offset, 2, false);
					offset+=2;
					return true;
				case 0x80:
					connectionMode = ConnectionMode.UDP_ON_DEMAND;
					gprsIdleTimeout = Tools.getIntFromBytes(buffer, offset, 2, false);
					offset+=2;
					return true;
				default:
					return false;
				}
			case 0x02:
				switch(b & 0x80){
				case 0x00:
					connectionMode = ConnectionMode.TCP;
					gprsIdleTimeout = Tools.getIntFromBytes(buffer, offset, 2, false);
					offset+=2;
					return true;
				case 0x80:
					connectionMode = ConnectionMode.UDP;
					gprsIdleTimeout = Tools.getIntFromBytes(buffer, offset, 2, false);
					offset+=2;
					return true;
				default:
					return false;
				}
			default:
				return false;
			};
			
			// Reached only for `DISABLED` (low bits 0), which still carries the 2-byte timeout.
			gprsIdleTimeout = Tools.getIntFromBytes(buffer, offset, 2, false);
			offset+=2;
			
				
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public String getAccessPointName() {
		return accessPointName;
	}

	public void setAccessPointName(String accessPointName) {
		// Names of 64 or more characters are cut to 63. The server name below is treated the same
		// way, cut to 55.
		if(accessPointName.length() >= APN_LENGTH)
			accessPointName = accessPointName.substring(0, APN_LENGTH -1);
		
		this.accessPointName = accessPointName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		if(serverName.length() >= SERVER_NAME_LENGTH)
			serverName = serverName.substring(0, SERVER_NAME_LENGTH -1);
		
		this.serverName = serverName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(ConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}

	public int getGprsIdleTimeout() {
		return gprsIdleTimeout;
	}

	public void setGprsIdleTimeout(int gprsIdleTimeout) {
		this.gprsIdleTimeout = gprsIdleTimeout;
	}
}
