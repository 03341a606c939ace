/*
 * Sends outgoing data at four levels: SmartAMM telegrams, ZCL frames, ZigBee modem messages and
 * ASDU frames, each call returning a boolean outcome.
 */
package com.belrarix.amm;

import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.zcl.ZclFrame;

public interface IMessageTransmitter {
	
	boolean transmit(SmartAMMTelegram message);
	boolean transmit(ZclFrame clz);
	boolean transmit(AbstractZigBeeModemMessage zbm);
	boolean transmit(ASDUOutFrame asdu);
}
