/*
 * Three independent snippets for the gateway and ZigBee layers. The first registers a ZigBee
 * device proxy with both a gateway proxy and that gateway's modem. The second nests a ZCL frame in
 * an ASDU frame, that frame in a generic data-out message, and the message in a telegram and
 * transport for sending. The third unwraps a received telegram payload in the reverse order, down
 * to a ZCL frame.
 */
package com.belrarix.amm.example;

import com.belrarix.amm.ITransportReceptor;
import com.belrarix.amm.ITransportTransmitter;
import com.belrarix.amm.client.SmartAMMMessageQueueClient;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.gateway.GatewayProxy;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.asdu.ASDUOutHeader;
import com.belrarix.zigbee.device.ZigBeeDeviceProxy;
import com.belrarix.zigbee.modem.IZigBeeModemProxy;
import com.belrarix.zigbee.modem.msg.GenericDataInMessage;
import com.belrarix.zigbee.modem.msg.GenericDataOutMessage;
import com.belrarix.zigbee.zcl.ZclCommand;
import com.belrarix.zigbee.zcl.ZclFrame;

public class ExampleDeviceProtocol {

    public void connectingDevices() {
        ITransportReceptor transportReceptor = null;
        ITransportTransmitter transportTransmitter = null;

        EUI64Address gatewayAddress = EUI64Address.unmarshall("0015BC000D0000CC", true);
        // The gateway proxy is built from a receptor, a transmitter and the gateway's EUI-64
        // address; its modem proxy is then fetched from it.
        GatewayProxy gateway = new GatewayProxy(transportReceptor, transportTransmitter, gatewayAddress);
        IZigBeeModemProxy zigBeeModem = gateway.getModem();

        EUI64Address zigBeeAddress = EUI64Address.unmarshall("0015BC000D0000DD", true);
        ZigBeeDeviceProxy zigBeeDevice = new ZigBeeDeviceProxy(zigBeeAddress);
        // The device is registered with both the gateway and its modem.
        gateway.registerDevice(zigBeeDevice);
        zigBeeModem.registerDevice(zigBeeDevice);
    }

    public void creatingATelegram() {
        byte[] command = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3};

        // The ZCL frame carries the four command bytes as data and CONFIGURE_REPORTING as the
        // command in its header.
        ZclFrame clusterFrame = new ZclFrame();
        clusterFrame.setData(command);
        clusterFrame.getHeader().setCommand(ZclCommand.CONFIGURE_REPORTING);

        ASDUOutFrame asduFrame = new ASDUOutFrame();
        asduFrame.setPayload(clusterFrame);

        ASDUOutHeader asduHeader = asduFrame.getHeader();
        // EUI address mode means the destination is given by the 64-bit address set on the next
        // line.
        asduHeader.setAddressMode(AddressMode.EUI);
        asduHeader.setDestinationEuiAddress(EUI64Address.unmarshall("0015BC000D0000DD", true));
        // Cluster id and profile id are set in the ASDU header, not in the ZCL frame.
        asduHeader.setClusterId(0x1234);
        asduHeader.setProfileId(0x5678);

        GenericDataOutMessage genericDataMessage = new GenericDataOutMessage(asduFrame, true);

        SmartAMMTelegram telegram = new SmartAMMTelegram();
        // The generic data message becomes the telegram payload, addressed from source SAP 192 to
        // destination SAP 0.
        telegram.payload(genericDataMessage);
        telegram.destinationSAP(0);
        telegram.sourceSAP(192);

        SmartAMMTransport transport = new SmartAMMTransport(telegram);
        transport.setRemoteHostId("CC00000D00BC1500");

        // The client here is built with the no-argument constructor, and transmit is called on it
        // without any connect.
        SmartAMMMessageQueueClient client = new SmartAMMMessageQueueClient();
        client.transmit(transport, false);
    }

    public void readingATelegram() {
        SmartAMMTransport transport = new SmartAMMTransport();
        SmartAMMTelegram telegram = transport.getTelegram();
        // Unmarshalling starts at offset 0 of the payload, and each step reverses one layer built
        // in creatingATelegram: payload, then the generic data-in message, then its frame, then
        // the ZCL frame.
        GenericDataInMessage genericDataMessage = ByteSerializer.unmarshall(telegram.payload(), 0, GenericDataInMessage.class);
        ZclFrame clusterFrame = genericDataMessage.getFrame().getPayload(ZclFrame.class);
        
    }

}
