/*
 * Holds the user's gateway choice: the type, the UART fields (COM port, framing, baud rate) and
 * the TCP or ActiveMq fields (port, host name), read and stored through UserSettings. A fresh
 * instance is filled either by setDefaultSettings or by migrateLegacyGatewayConnectionSettings
 * before it is stored. The migration merges the older separate UART and TCP settings objects into
 * this one and removes them from UserSettings.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.singlegateway.uartconnection.UartFramingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayConnectionSettings {
    private static Logger log = LoggerFactory.getLogger(GatewayConnectionSettings.class);
	/**
	 * With None or a null type, startGatewayConnection starts nothing and returns false.
	 */
	public enum GatewayType {
		UART,
		TCP,
		ActiveMq,
		None;
	}

	private GatewayType 		gatewayType;
	private String 				comPort;
	private UartFramingMode 	framingMode;
	private int 				baudRate;
	private int 				portNo;
	private String 				hostName;
	/**
	 * This is the only initialised field, so a new instance has a null type and null strings and
	 * zero numbers until it is filled.
	 */
	private boolean limitToOneInstance = true;

	public GatewayType getGatewayType() 	{ return gatewayType; }
	public void setGatewayType(final GatewayType gatewayType) { this.gatewayType = gatewayType; }
	public String 	getComPort() 			{ return comPort; }
	public void 	setComPort(final String comPort) { this.comPort = comPort; }
	public UartFramingMode 	getFramingMode() 	{ return framingMode; }
	public void 			setFramingMode(final UartFramingMode uartFramingMode) { this.framingMode = uartFramingMode; }
	public int 		getBaudRate() 			{ return baudRate; }
	public void 	setBaudRate(final int baudRate) { this.baudRate = baudRate; }

    public int getPortNo() { return portNo; }
    public void setPortNo(int portNo) { this.portNo = portNo; }
    public String getHostName() { return hostName; }
    public void setHostName(String hostName) { this.hostName = hostName; }
    public boolean getLimitToOneInstance() { return limitToOneInstance; }
    public void setLimitToOneInstance(boolean limitToOneInstance) { this.limitToOneInstance = limitToOneInstance; }  
    
    /**
     * Leaves hostName null, so the ActiveMq type needs a host set separately.
     */
    public void setDefaultSettings() {
    	setGatewayType(GatewayType.UART);
    	setComPort("COM1");
		setFramingMode(UartFramingMode.StxLenEtx);
		setBaudRate(9600);
		setPortNo(61001);
		setLimitToOneInstance(true);
    }
	/**
	 * Returns true when either legacy object exists. The UART part gives type UART for a non-empty
	 * COM port and None otherwise. The TCP part switches the type to TCP only when there is no COM
	 * port, and its limitToOneInstance wins. Example: legacy UART with "" plus legacy TCP gives
	 * None, then TCP, and then the COM port becomes COM1.
	 */
	public boolean migrateLegacyGatewayConnectionSettings() {
		boolean oldSettingsMigrated = false;
		UartGatewayConnectionSettings oldSettings = UserSettings.get(UartGatewayConnectionSettings.class);
		if (oldSettings != null) {
			log.debug("Migrating old UartGatewayConnectionSettings");
			this.setComPort(oldSettings.getComPort());
			if (!getComPort().isEmpty()) {
				this.setGatewayType(GatewayType.UART);
			} else {
				this.setGatewayType(GatewayType.None);
			}
			this.setFramingMode(oldSettings.getFramingMode());
			this.setBaudRate(oldSettings.getBaudRate());
			this.setLimitToOneInstance(oldSettings.getLimitToOneInstance());
			UserSettings.remove(UartGatewayConnectionSettings.class);
			oldSettingsMigrated = true;
		}
		TcpGatewayConnectionSettings oldTcpSettings = UserSettings.get(TcpGatewayConnectionSettings.class);
		if (oldTcpSettings   != null) {
			log.debug("Migrating old TcpGatewayConnectionSettings");
			this.setPortNo(oldTcpSettings.getPortNo());
			if (this.getComPort() == null || this.getComPort().isEmpty()) {
				this.setGatewayType(GatewayType.TCP);
			}
			this.setLimitToOneInstance(oldTcpSettings.getLimitToOneInstance());
			UserSettings.remove(TcpGatewayConnectionSettings.class);
			oldSettingsMigrated = true;
		}
		// The COM1 fill-in runs after the type is decided, so it never turns a migrated TCP or
		// None setting into UART.
		if (oldSettingsMigrated && (getComPort() == null || getComPort().isEmpty())) {
			setComPort("COM1");
		}
		return oldSettingsMigrated;
	}
}
