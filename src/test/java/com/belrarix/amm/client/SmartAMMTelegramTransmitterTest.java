package com.belrarix.amm.client;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.belrarix.amm.gateway.IGatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;

public class SmartAMMTelegramTransmitterTest {

	@Test
	public void aTelegramWithNoWayToTheGatewayIsReportedUnsent() {
		// a gateway proxy is taken in ActiveMQ mode alone; no server connection is set here
		SmartAMMTelegramTransmitter transmitter = new SmartAMMTelegramTransmitter((IGatewayProxy) null);
		assertFalse(transmitter.transmit(new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message)));
	}
}
