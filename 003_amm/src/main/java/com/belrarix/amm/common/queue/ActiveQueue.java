package com.belrarix.amm.common.queue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue with a thread of its own that takes each element, in the order added, and hands it to
 * every subscriber.
 */
public class ActiveQueue<T> extends LinkedBlockingQueue<T> {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(ActiveQueue.class);

	private final List<IActiveQueueSubscriber<T>> subscribers = new CopyOnWriteArrayList<IActiveQueueSubscriber<T>>();

	/**
	 * @param threadName the name of the thread that hands on the elements
	 */
	public ActiveQueue(String threadName) {
		Thread worker = new Thread(this::handOn, threadName);
		worker.setDaemon(true);
		worker.start();
	}

	public ActiveQueue(IActiveQueueSubscriber<T> subscriber, String threadName) {
		this(threadName);
		addSubscriber(subscriber);
	}

	public void addSubscriber(IActiveQueueSubscriber<T> subscriber) {
		subscribers.add(subscriber);
	}

	private void handOn() {
		while (true) {
			T element;
			try {
				element = take();
			} catch (InterruptedException e) {
				return;
			}
			for (IActiveQueueSubscriber<T> subscriber : subscribers) {
				try {
					subscriber.elementFromQueue(element);
				} catch (RuntimeException e) {
					log.error("Subscriber failed on queue element " + element, e);
				}
			}
		}
	}
}
