/*
 * Checks that ActiveQueue delivers added elements in order to its subscriber on a separate thread
 * named after the queue. It also checks that ActiveCommandQueue executes a command again until the
 * command returns true.
 */
package com.belrarix.amm.common.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ActiveQueueTest {

	@Test
	public void handsElementsToTheSubscriberInOrderOnItsOwnThread() throws InterruptedException {
		final List<Integer> received = new ArrayList<Integer>();
		final List<Thread> threads = new ArrayList<Thread>();
		// The latch reaches zero after 100 deliveries, and await lets the test thread see the
		// plain lists that were filled on the queue thread.
		final CountDownLatch done = new CountDownLatch(100);
		ActiveQueue<Integer> queue = new ActiveQueue<Integer>(new IActiveQueueSubscriber<Integer>() {
			@Override
			public void elementFromQueue(Integer rec) {
				received.add(rec);
				threads.add(Thread.currentThread());
				done.countDown();
			}
		}, "test queue");

		List<Integer> sent = new ArrayList<Integer>();
		for (int i = 0; i < 100; i++) {
			sent.add(i);
			assertTrue(queue.add(i));
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(sent, received);
		assertNotSame(Thread.currentThread(), threads.get(0));
		assertEquals("test queue", threads.get(0).getName());
	}

	@Test
	public void commandQueueRetriesACommandThatFails() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous command count its runs. It returns false on runs
		// 1 and 2 and true on run 3.
		final int[] tries = new int[1];
		ActiveCommandQueue<IQueuedCommand> queue = new ActiveCommandQueue<IQueuedCommand>("commands");
		queue.add(new IQueuedCommand() {
			@Override
			public boolean execute() {
				if (++tries[0] < 3) {
					return false;
				}
				done.countDown();
				return true;
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Counts the runs made by the time the latch opened: two failures and one success.
		assertEquals(Arrays.asList(3), Arrays.asList(tries[0]));
	}
}
