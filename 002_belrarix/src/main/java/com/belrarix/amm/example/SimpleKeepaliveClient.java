/*
 * A command-line client that connects to a broker with its own client queue, subscribes to one
 * named queue through a MessageRelay, and prints every message and status update. The main thread
 * blocks on a semaphore with zero permits. The connection listener releases it on a disconnect or
 * a failed connection, and main then ends.
 */
package com.belrarix.amm.example;

import com.belrarix.amm.client.IConnectionListener;
import com.belrarix.amm.client.IMessageListener;
import com.belrarix.amm.client.MessageRelay;
import com.belrarix.amm.client.SmartAMMMessageQueueClient;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.SmartAMMTransport;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SimpleKeepaliveClient {
	private static MessageRelay messageRelay;
	private static String uri = "tcp://localhost:62000";
	private static String clientQueue = "client";
	private static String queue = "inbound";
	private static Semaphore onlineSema;
	private static SmartAMMMessageQueueClient client;

	public static void main(String[] args) {

		// The first argument replaces the URI and the second replaces the queue to subscribe to; a
		// missing argument keeps the default.
		if (args.length > 0) {
			uri = args[0];
			if (args.length > 1) {
				queue = args[1];
			}
		}
		// With zero permits, acquire blocks until a listener callback releases a permit.
		onlineSema = new Semaphore(0);

		client = new SmartAMMMessageQueueClient(-1);
		client.setConnectionListener(new IConnectionListener() {
			@Override
			public void online(boolean isOnline) {
			}

			@Override
			public void disconnected() {
				System.out.println(new Date() + " Disconnected!");
				// Releasing here wakes the main thread blocked in acquire.
				onlineSema.release();

			}

			@Override
			public void connected(boolean isConnected) {
				System.out.println(new Date() + " connected(" + isConnected + ")");
				// Only a failed attempt releases the permit; a successful connection keeps main
				// waiting.
				if (!isConnected) {
					onlineSema.release();
				}
			}
		});
		// If the connection fails, main returns at once without waiting on the semaphore.
		if (client.connect(uri, clientQueue) == false) {
			System.out.println(new Date() + " Unable to connect!!");
			return;
		}

		// If the relay is null, the subscription failed and main exits.
		messageRelay = client.subscribeToQueue(queue);
		if (messageRelay == null) {
			System.out.println(new Date() + " Queue subscription failed!!");
			return;
		}

		// Messages from the subscribed queue reach the listener through the relay, not through the
		// client.
		messageRelay.setMessageListener(new MyMessageListener());
		try {
			// Blocks until the first release; one permit is enough for main to finish.
			onlineSema.acquire();
			System.out.println(new Date() + " Disconnected from server!");
		} catch (InterruptedException e) {
			System.out.println(new Date() + " Thread execution interrupted!");
			e.printStackTrace();
		}
	}

	static class MyMessageListener implements IMessageListener {
		/**
		 * Keyed by the remote host id of the incoming transports.
		 */
		Map<String, String> map = new HashMap<String, String>();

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
			System.out.println(new Date() + " Got status update: " + Tools.toString(transport));
		}

		@Override
		public void message(SmartAMMTransport transport) {
			System.out.println(new Date() + " Got message: " + Tools.toString(transport));
			// When the lookup for the sender's remote host id yields null, the id is put into the
			// map with that same null value.
			String remote = map.get(transport.getRemoteHostId());

			if (remote == null) {
				map.put(transport.getRemoteHostId(), remote);
			}

		}

	}

}
