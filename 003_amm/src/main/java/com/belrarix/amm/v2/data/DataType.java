/*
 * Maps each wire data type code to the AbstractDataUnit subclass that decodes it, so a factory can
 * turn a code read from a packet into an instance. Codes are looked up in a map built once when
 * the enum is initialized. Any code not in that map resolves to UNKNOWN, whose class
 * CustomDataUnit keeps the raw bytes. value() gives the code to write and myClass() the class to
 * create.
 */
package com.belrarix.amm.v2.data;

import java.util.HashMap;

public enum DataType {
	/**
	 * Codes are hex and run from 0x0101 to 0x0119, then resume at 0x011F. A new entry needs a code
	 * that no other entry uses, because the lookup map keeps only the last constant for a repeated
	 * code. The factory creates the class through newInstance, so the class needs an accessible
	 * no-argument constructor.
	 */
	UNKNOWN                            (0x0000, CustomDataUnit.class),
	CALIBRATION_COMMAND                (0x0101, CalibrationCommand.class),
	CALIBRATION_COMMAND_DATA           (0x0102, CalibrationCommandData.class),
	SERVER_SETUP_COMMAND               (0x0103, ServerSetupCommand.class),
	SERVER_SETUP_COMMAND_DATA          (0x0104, ServerSetupCommandData.class),
	SERVER_SETUP_COMMAND_COMPLETE      (0x0105, ServerSetupCompleteCommand.class),
	SERVER_SETUP_COMMAND_COMPLETE_DATA (0x0106, ServerSetupCompleteCommandData.class),
	ZIGBEE_MESSAGE                     (0x0107, ZigBeeMessageContainer.class),
	BOOTLOAD_SETUP_DATA                (0x0108, BootloadSetupData.class),
	BOOTLOAD_SETUP_ENDED               (0x0109, BootloadSetupEnded.class),
	METER_IDENTIFIER                   (0x0110, MeterIdentifier.class),
	POWER_METER_EVENT_LOG              (0x0111, PowerMeterEventLog.class),
	POWER_METER_CLEAR_EVENT_LOG        (0x0112, PowerMeterClearEventLog.class),
	POWER_METER_METER_LOG_DATES        (0x0113, PowerMeterMeterLogDates.class),
	POWER_METER_METER_LOG_REQUEST      (0x0114, PowerMeterMeterLogRequest.class),
	POWER_METER_METER_LOG_REPLY        (0x0115, PowerMeterMeterLogReply.class),
	POWER_METER_STATUS                 (0x0116, PowerMeterStatus.class),
	POWER_METER_CHANGE_INTERVALS       (0x0117, PowerMeterChangeIntervals.class),
	POWER_METER_ALARM                  (0x0118, PowerMeterAlarm.class),
	GATEWAY_PROTOCOL_ERROR             (0x0119, GatewayProtocolError.class),
	SW_VERSION_ZCOORD_EGATEWAY_REQUEST (0x011F, SystemSwVersionGwAndZCoordRequest.class),
	SW_VERSION_ZCOORD_EGATEWAY_REPLY   (0x0120, SystemSwVersionGwAndZCoordReply.class),
	RESTART_GATEWAY                    (0x0121, SystemRestartGateway.class),
	SW_VERSION_ZMETER_REQUEST          (0x0122, SystemZMeterSwVersionRequest.class),
	SW_VERSION_ZMETER_REPLY            (0x0123, SystemZMeterSwVersionReply.class)
	;

	private int value;
	private Class<? extends AbstractDataUnit> myClass;
	private static HashMap<Integer, DataType> knownTypes = new HashMap<Integer, DataType>();
	static {
		for (DataType dt : DataType.values()) {
			knownTypes.put(dt.value, dt);
		}
	}

	DataType(int value, Class<? extends AbstractDataUnit> dataClass) {
		this.value = value;
		this.myClass = dataClass;
	}
	
	public int value() {
		return this.value;
	}
	public Class<? extends AbstractDataUnit> myClass() {
		return this.myClass;
	}

	public static DataType getDataType(Integer value) {
		// A code missing from the map, or a null argument, yields UNKNOWN and never null.
		DataType dt = knownTypes.get(value);
		if (dt==null)
			dt = DataType.UNKNOWN;
		return dt;
	}
	
	@Override
	public String toString() {
		// The value is printed in decimal. For example, CALIBRATION_COMMAND_DATA gives
		// "CALIBRATION_COMMAND_DATA(258/com.belrarix.amm.v2.data.CalibrationCommandData)".
		String cls = (myClass==null)?"null":myClass.getName();
		return name()+"("+value+"/"+cls+")";
	}
}
