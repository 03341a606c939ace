/*
 * Stand-in for a gateway behind the AMM head-end server (a device outside this project), for
 * running HeadEndServer on its own: it answers what a gateway must answer by the SmartAMM header
 * alone, the acknowledgement (or time reply) of each telegram that asks for one.
 */
package com.belrarix.amm.stubs.headend;

import com.belrarix.amm.telegram.SmartAMMTelegram;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gateway that answers each telegram with ack required by its ack (SmartAMMTelegram.getAck()).
 */
public class AckingGateway implements IGatewayPort.IGateway {
	private static final Logger log = LoggerFactory.getLogger(AckingGateway.class);

	private final IGatewayPort port;
	private final String remoteHostId;

	public AckingGateway(IGatewayPort port, String remoteHostId) {
		this.port = port;
		this.remoteHostId = remoteHostId;
	}

	@Override
	public void transmit(SmartAMMTelegram telegram) {
		log.info("Gateway {} got telegram: {}", remoteHostId, telegram);
		if (telegram.ackRequired()) {
			port.receive(remoteHostId, telegram.getAck());
		}
	}
}
