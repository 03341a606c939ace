/*
 * A command-line client with two modes, chosen by whether a third argument names an inbound queue.
 * Without it, the client subscribes to all gateways and sends a one-byte telegram to a fixed
 * remote host each time a connection succeeds. With it, the client subscribes only to that queue
 * through a MessageRelay. In both modes the main thread waits on a zero-permit semaphore, which a
 * disconnect or a failed connection releases.
 */
package com.belrarix.amm.example;

import com.belrarix.amm.client.IConnectionListener;
import com.belrarix.amm.client.IMessageListener;
import com.belrarix.amm.client.MessageRelay;
import com.belrarix.amm.client.SmartAMMMessageQueueClient;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;

import java.util.Date;
import java.util.concurrent.Semaphore;

public class SimpleMessageReceivingClient {
	private static String uri = "tcp://localhost:62000";
	private static String clientQueue = "client";
	private static String inboundQueue = null;
	private static Semaphore onlineSema;
	private static SmartAMMMessageQueueClient client;

	public static void main(String[] args) {

		// The arguments are positional: URI, then client queue, then inbound queue, and each needs
		// the ones before it.
		if (args.length > 0) {
			uri = args[0];
			if (args.length > 1) {
				clientQueue = args[1];
				if (args.length > 2) {
					inboundQueue = args[2];
				}
			}
		}
		onlineSema = new Semaphore(0);

		// The constructor gets 5 in subscribe-all mode and -1 when an inbound queue is given.
		client = new SmartAMMMessageQueueClient(inboundQueue == null ? 5 : -1);
		client.setConnectionListener(new IConnectionListener() {
			@Override
			public void online(boolean isOnline) {

			}

			@Override
			public void disconnected() {
				System.out.println(new Date() + " Disconnected!");
				onlineSema.release();

			}

			@Override
			public void connected(boolean isConnected) {
				System.out.println(new Date() + " connected(" + isConnected + ")");
				// A failed attempt releases main; a success only sends a telegram in subscribe-all
				// mode.
				if (!isConnected) {
					onlineSema.release();
				} else {
					if (inboundQueue == null) {
						// The telegram uses source SAP 192, a single zero byte as payload and an
						// acknowledgement request.
						SmartAMMTelegram telegram = new SmartAMMTelegram();
						telegram.sourceSAP(192);
						telegram.payload(new byte[] { (byte) 0x00 });
						telegram.ackRequired(true);

						// Send telegram to the remotehost (RHID)
						SmartAMMTransport transport = new SmartAMMTransport(telegram);
						transport.setRemoteHostId("C707000D00BC1500");
						// Sent from inside the connected callback, so it goes out again on every
						// successful connection that is reported.
						client.transmit(transport, true);
					}

				}
			}
		});

		// If the connection fails, main returns before subscribing or waiting.
		if (client.connect(uri, clientQueue) == false) {
			System.out.println(new Date() + " Unable to connect!!");
			return;
		}
		if (inboundQueue == null) {
			// The listener is set on the client before subscribeAll, so messages that arrive after
			// subscribing have a handler.
			client.setMessageListener(new MyMessageListener());
			System.out.println(new java.util.Date() + " Subscribing to all gateways");
			client.subscribeAll();
		} else {
			// In this mode messages reach the listener through the relay, and a null relay ends
			// main.
			MessageRelay messageRelay = client.subscribeToQueue(inboundQueue);
			if (messageRelay == null) {
				System.out.println(new Date() + " Queue subscription failed!!");
				return;
			}
			messageRelay.setMessageListener(new MyMessageListener());
		}

		try {
			// Blocks until a listener callback releases a permit.
			onlineSema.acquire();
			System.out.println(new java.util.Date() + " Disconnected from server!");
		} catch (InterruptedException e) {
			System.out.println(new java.util.Date() + " Thread execution interrupted!");
			e.printStackTrace();
		}
	}

	/**
	 * Prints each message and status update with a timestamp and nothing else.
	 */
	static class MyMessageListener implements IMessageListener {

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return false;
		}

		@Override
		public void statusUpdate(SmartAMMTransport transport, String messageId) {
			System.out.println(new java.util.Date() + " Got status update: " + Tools.toString(transport));
		}

		@Override
		public void message(SmartAMMTransport transport) {
			System.out.println(new java.util.Date() + " Got message: " + Tools.toString(transport));

		}

	}

}
