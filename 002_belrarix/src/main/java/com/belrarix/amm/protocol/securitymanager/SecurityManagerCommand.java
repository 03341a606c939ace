/*
 * Ties each security manager command code to its enum constant and to the message class that
 * getFrombuffer instantiates for it.
 */
package com.belrarix.amm.protocol.securitymanager;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;

public enum SecurityManagerCommand {
	TransportKey(0x00, TransportKey.class),
	KeyNegotiationComplete(0x80, KeyNegotiationComplete.class);

	private int val;
	private Class<? extends AbstractSecurityManagerMessage> msgClass;

	private SecurityManagerCommand(int value, Class<? extends AbstractSecurityManagerMessage> messageClass) {
		this.val = value;
		this.msgClass = messageClass;
	}

	public byte toByte() {
		return (byte) this.val;
	}

	public int toInt() {
		return this.val;
	}
	
	public Class<? extends AbstractSecurityManagerMessage> getMessageClass() {
		return msgClass;
	}
	
	/**
	 * Built on the first valueOf call, inside the class lock; codes not in it give null, which
	 * getFrombuffer treats as unrecognised.
	 */
	private static HashMap<Integer, SecurityManagerCommand> map = null;
	
	public static SecurityManagerCommand valueOf(byte b) {
		// The byte must come back unsigned, so that 0x80 matches the key 128.
		return valueOf(Tools.uByteToInt(b));
	}
	
	public static synchronized SecurityManagerCommand valueOf(int i) {
		if (map == null) {
			map = new HashMap<Integer, SecurityManagerCommand>();
			for (SecurityManagerCommand cmd : SecurityManagerCommand.values()) {
				map.put(cmd.val, cmd);
			}
		}
		return map.get(i);
	}
}
