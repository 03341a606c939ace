/*
 * Lists the supported UART framings. Each carries the data bits, stop bits and parity used to open
 * the serial port, plus whether frame monitoring is supported.
 */
package com.belrarix.amm.singlegateway.uartconnection;

import org.apache.mina.transport.serial.SerialAddress.DataBits;
import org.apache.mina.transport.serial.SerialAddress.Parity;
import org.apache.mina.transport.serial.SerialAddress.StopBits;

public enum UartFramingMode {

	UartFraming(DataBits.DATABITS_8, StopBits.BITS_1, Parity.NONE, true),
	StxLenEtx(DataBits.DATABITS_8, StopBits.BITS_1, Parity.NONE, true),
	SmartAMM(DataBits.DATABITS_8, StopBits.BITS_1, Parity.NONE, true),
	/**
	 * ExtKMP is the only mode with two stop bits, MBus is the only one with even parity, and
	 * ZigBeeModem is the only one without frame-monitor support.
	 */
	ExtKMP(DataBits.DATABITS_8, StopBits.BITS_2, Parity.NONE,  true),
	ZigBeeModem(DataBits.DATABITS_8, StopBits.BITS_1, Parity.NONE, false),
	MBus(DataBits.DATABITS_8, StopBits.BITS_1, Parity.EVEN, true),
	MEP(DataBits.DATABITS_8, StopBits.BITS_1, Parity.NONE, true);
	
	public DataBits databitsSetting;
	public StopBits stopbitsSetting;
	public Parity paritySetting;
	public boolean supportsFrameMonitor;
	
	UartFramingMode(DataBits databitsSetting, StopBits stopbitsSetting,
			Parity paritySetting, boolean supportsFrameMonitor) {
		this.databitsSetting = databitsSetting;
		this.stopbitsSetting = stopbitsSetting;
		this.paritySetting = paritySetting;
		this.supportsFrameMonitor = supportsFrameMonitor;
	}
	
	/**
	 * Joins the names in declaration order, with the separator empty before the first, giving
	 * "UartFraming, StxLenEtx, …, MEP" with no leading comma.
	 */
	public static String listModes() {
		String result = "";
		String separator = "";
		for (UartFramingMode mode : UartFramingMode.values()) {
			result += separator + mode.toString();
			separator=", ";
		}
		return result;
	}
	
}
