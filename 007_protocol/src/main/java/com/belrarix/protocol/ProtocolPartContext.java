package com.belrarix.protocol;

import java.util.EnumMap;
import java.util.Map;

/**
 * What a part is decoded or built in: the gateway, the time, and what a protocol needs from the
 * session it belongs to, such as a meter's serial number.
 */
public class ProtocolPartContext {

	/** The parameters a context holds. */
	public enum ContextKey {
		GATEWAY_ID, TIMESTAMP, PART_CLASS, SERIAL_NO
	}

	private final Map<ContextKey, Object> params = new EnumMap<ContextKey, Object>(ContextKey.class);

	public ProtocolPartContext() {
		params.put(ContextKey.TIMESTAMP, System.currentTimeMillis());
	}

	/**
	 * @param gatewayId the remote host id or the transmitter id
	 * @param partClass the class of the part built in this context
	 */
	public static ProtocolPartContext getGatewayContext(String gatewayId, long timestamp, Object partClass) {
		ProtocolPartContext context = new ProtocolPartContext();
		context.setParam(ContextKey.GATEWAY_ID, gatewayId);
		context.setParam(ContextKey.TIMESTAMP, timestamp);
		context.setParam(ContextKey.PART_CLASS, partClass);
		return context;
	}

	/**
	 * @return a context of this moment only
	 */
	public static ProtocolPartContext getNowContext() {
		return new ProtocolPartContext();
	}

	/**
	 * @return the parameter, or null
	 */
	public Object getParam(ContextKey key) {
		return params.get(key);
	}

	public void setParam(ContextKey key, Object value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
