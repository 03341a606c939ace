package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.TxOptions;

/** Telegrams to and from a device, as the ZCL tests send and receive them. */
final class ZclTestSupport {

	static final EUI64Address DEVICE = EUI64Address.unmarshall("0015BC0012345678", true);

	private ZclTestSupport() {
	}

	/**
	 * @return a telegram from the modem SAP: a GenericDataIn from the device's endpoint 1 to the
	 *         generic endpoint on the profile and cluster, carrying the ZCL frame
	 */
	static SmartAMMTelegramProtocol received(int profileId, int clusterId, String zcl) {
		String dataIn = "40" + "02" + "0000" + "FF" + "03" + Tools.toHexString(DEVICE.toByteArray(false)) + "01"
				+ Tools.toHexString(profileId, 2, false) + Tools.toHexString(clusterId, 2, false) + "AF" + "00" + "00"
				+ Tools.toHexByte(zcl.length() / 2) + zcl;
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.sourceSAP(GatewaySapId.ZigBeeModem.valueInt());
		telegram.destinationSAP(GatewaySapId.IpSysAdmin.valueInt());
		telegram.payload(Tools.hexStringToByteArray(dataIn));
		return (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(Tools.toHexString(telegram.getBytes()), SmartAMMTelegramProtocol.class);
	}

	/**
	 * @return the answer to a received telegram, as ZigbeeOtaUpgradeServerStep sends it, read back
	 *         from its bytes
	 */
	static SmartAMMTelegramProtocol answer(GenericDataInMessage dataIn, IZclData data, int transactionSeqNo) throws ProtocolPartException {
		ZclFrame zclFrame = new ZclFrame();
		zclFrame.setDisableDefaultResponse(true);
		zclFrame.setPayload(data);
		zclFrame.setTransactionSeqNo(transactionSeqNo);
		GenericDataOutMessage dataOut = GenericDataOutMessage.generateResponse(dataIn, new TxOptions());
		dataOut.setIsGenericDataOutDirect(true);
		dataOut.setZclPayload(zclFrame);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		return (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class);
	}
}
