package com.belrarix.protocol.zigbee.zcl.tunneling;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * A Tunnel Closure Notification (Smart Energy specification, tunneling cluster): the id of the
 * tunnel the server closed, in the field of {@link CloseTunnel}.
 */
public class TunnelClosureNotification extends CloseTunnel {
	private static final long serialVersionUID = 1L;

	public TunnelClosureNotification() {
		super("Tunnel Closure Notification", ZclCommand.TunnelClosureNotification);
	}
}
