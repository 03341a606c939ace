/*
 * Acts as the ITransportTransceptor that a GatewayProxy talks through. transmit queues each
 * outgoing transport for the test to take with next. The send methods wrap a payload or a modem
 * message into a telegram from the gateway's id and hand it at once, on the calling thread, to
 * every registered listener. genericDataIn builds raw modem bytes that a test can send as if a
 * device had spoken.
 */
package com.belrarix.amm.gateway;

import static org.junit.Assert.assertNotNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.belrarix.amm.ITransportReceiver;
import com.belrarix.amm.ITransportTransceptor;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Address;

/**
 * Plays the gateway and its ZigBee devices for the tests: keeps every transport the proxies send
 * and hands the gateway's telegrams to the registered listeners.
 */
public class GatewayHostStub implements ITransportTransceptor {

	public static final EUI64Address GATEWAY = EUI64Address.unmarshall("0015BC000D0000CC", true);
	public static final EUI64Address DEVICE = EUI64Address.unmarshall("0015BC000D0000DD", true);

	/**
	 * The queue is unbounded, so transmit never blocks and returns true. next waits up to 5 s and
	 * fails the test if nothing came.
	 */
	private final BlockingQueue<SmartAMMTransport> sent = new LinkedBlockingQueue<SmartAMMTransport>();
	/**
	 * Copy-on-write, so a listener may be added or removed while send iterates over the list.
	 */
	private final List<ITransportReceiver> listeners = new CopyOnWriteArrayList<ITransportReceiver>();

	@Override
	public void addTransportListener(ITransportReceiver listener) {
		listeners.add(listener);
	}

	@Override
	public boolean removeTransportListener(ITransportReceiver listener) {
		return listeners.remove(listener);
	}

	@Override
	public boolean transmit(SmartAMMTransport transport) {
		return sent.add(transport);
	}

	/** The next transport sent to the gateway. */
	public SmartAMMTransport next() throws InterruptedException {
		SmartAMMTransport transport = sent.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing sent to the gateway", transport);
		return transport;
	}

	public void send(int sourceSap, byte[] payload) {
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.sourceSAP(sourceSap);
		telegram.payload(payload);
		send(telegram);
	}

	public void send(IByteSerializable modemMessage) {
		// A modem message travels as its marshalled bytes on the ZigBeeModem SAP.
		send(GatewaySapId.ZigBeeModem.intValue(), ByteSerializer.marshall(modemMessage));
	}

	public void send(SmartAMMTelegram telegram) {
		SmartAMMTransport transport = new SmartAMMTransport(GATEWAY.toString(false), telegram);
		for (ITransportReceiver listener : listeners) {
			listener.receive(transport);
		}
	}

	/**
	 * A GenericDataIn modem message from a device's EUI to the coordinator, both on endpoint 1
	 * (layout of ASDUInHeader, multi-byte numbers least significant byte first).
	 */
	public static byte[] genericDataIn(EUI64Address source, int profile, int cluster, byte[] data) {
		// There are 23 fixed bytes: five, then one plus the 8-byte EUI plus one, then profile and
		// cluster as two shorts, then four single bytes. The last of these is data.length, which
		// fits in one byte only up to 255. For example, 3 data bytes give a 26-byte array.
		ByteBuffer b = ByteBuffer.allocate(23 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0x40).put((byte) 2).putShort((short) 0).put((byte) 1);
		b.put((byte) 3).put(source.toByteArray(false)).put((byte) 1);
		b.putShort((short) profile).putShort((short) cluster);
		b.put((byte) 200).put((byte) 0).put((byte) 0).put((byte) data.length).put(data);
		return b.array();
	}
}
