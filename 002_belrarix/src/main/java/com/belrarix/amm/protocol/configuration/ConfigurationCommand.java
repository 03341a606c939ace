/*
 * Maps each configuration command code to its enum constant and to the message class that
 * `AbstractConfigurationMessage.getFrombuffer` instantiates for it. The numeric codes are the
 * values written as the one-byte command on the wire.
 */
package com.belrarix.amm.protocol.configuration;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;

public enum ConfigurationCommand{
	// do not change, in use!
	SMSServiceConfiguration(0x00, SmsServiceConfiguration.class),
	GPRSServiceConfiguration(0x01, GprsServiceConfiguration.class),
	TimingConfiguration(0x02, TimingConfiguration.class);
	
	private int val;
	private Class<? extends AbstractConfigurationMessage> msgClass;
	
	private ConfigurationCommand(int val, Class<? extends AbstractConfigurationMessage> msgClass) {
		this.val = val;
		this.msgClass = msgClass;
	}
	
	public byte toByte(){
		return (byte) val;
	}
	
	public int toInt(){
		return val;
	}
	
	public Class<? extends AbstractConfigurationMessage> getMessageClass(){
		return msgClass;
	}
	
	/**
	 * Built on the first lookup and filled from `values()`, so every constant is found by its
	 * code. The `synchronized` on the int lookup keeps two threads from building it at once.
	 */
	private static HashMap<Integer, ConfigurationCommand> map = null;
	/**
	 * Reads the byte as unsigned, so 0xFF is looked up as 255, not -1. Any code without a constant
	 * yields null.
	 */
	public static ConfigurationCommand valueOf(byte b){
		return valueOf(Tools.uByteToInt(b));
	}

	public static synchronized ConfigurationCommand valueOf(int i){
		if(map == null){
			map = new HashMap<Integer, ConfigurationCommand>();
			for (ConfigurationCommand realVal : ConfigurationCommand.values()) 
				map.put(realVal.val, realVal);
		}
		return map.get(i);
	}
}
