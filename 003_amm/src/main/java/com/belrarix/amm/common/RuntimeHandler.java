package com.belrarix.amm.common;

import java.util.LinkedList;

/**
 * Shutdown hooks for programs.<br>
 * How to use (almost the simplest method I could think of):<br>
 * Implement {@link IShutdownSubscriber} or use anonymous subscribers: <pre>
	class ShutdownListener implements IShutdownSubscriber {
		&#064;Override
		public void shutdown() {
			...
		}
	}
	ShutdownListener subscriber = new ShutdownListener();
	RuntimeHandler.addSubscriber(subscriber);</pre>
 * Optionally, if you want to save a reason for the shutdown:<pre>
 * RuntimeHandler.setShutdownReason(throwableOrNull, "TCP/IP socket failed");</pre>
 * Now that's it for the setup, all you need to do now is add a call to {@link RuntimeHandler#getShutdownThread()}
 * like this:
 * <pre>
 * // Make JVM call the shutdown thread created by the RuntimeHandler class
 * Runtime.getRuntime().addShutdownHook(RuntimeHandler.getShutdownThread());
 *
 * // This is the way to call the shutdown method:
 * RuntimeHandler.callShutdown();
 * </pre>
 * If the shutdown hook finds a reason for the shutdown (throwable in/and/or
 * text), it will print an error log statement with the reason in the end of the program.
 */
public class RuntimeHandler {
	private static ShutDownThread shutDownThread;
	private static LinkedList<IShutdownSubscriber>subscribers;
	private static boolean shutdownCalled;
	
	/**
	 * Adds a subscriber to be called on shutdown.
	 * 
	 * @param subscriber
	 */
	public static void addSubscriber(IShutdownSubscriber subscriber) {
		// The list is created on first registration. Registering the same subscriber twice makes
		// it run twice.
		if (subscribers == null) {
			subscribers = new LinkedList<IShutdownSubscriber>();
		}
		subscribers.add(subscriber);
	}

	/**
	 * Removes a subscriber from the subscriber list. If the subscriber wants a state change,
	 * it can be detected in the shutdown method. Shutdown methods on unsubscribed objects will
	 * not be called! 
	 * 
	 * @param subscriber
	 * @return <code>true</code> if this subscriber is removed from this list, otherwise returns false.
	 */
	public static boolean removeSubscriber(IShutdownSubscriber subscriber) {
		if (subscribers == null) return false;
		// Removes only the first occurrence of the subscriber.
		return subscribers.remove(subscriber);
	}
	
	/**
	 * Sets the reason for the shutdown. The values may be null if the shutdown was requested
	 * by the user or if no exception was thrown.
	 * 
	 * @param throwable
	 * @param text
	 */
	public static void setShutdownReason(Throwable throwable, String text) {
		// Stored on the thread class; a later call replaces the earlier reason.
		ShutDownThread.shutDownReasonException = throwable;
		ShutDownThread.shutDownReasonText = text;
	}
	
	/**
	 * @return the shutDownThread constructed by this handler, suited to be used for 
	 * 		   {@link Runtime#addShutdownHook(Thread)}.
	 */
	public static Thread getShutdownThread() {
		// Always the same instance, so the hook registered with the JVM and the thread started by
		// callShutdown are one object.
		if (shutDownThread == null) shutDownThread = new ShutDownThread();
		return shutDownThread;
	}

	/**
	 * Called by the shutdown thread
	 * @return registered shutDownListener or null if none is listening anymore
	 */
	static IShutdownSubscriber removeNextSubscriber() {
		IShutdownSubscriber subscriber = null;
		if (subscribers != null && subscribers.size() != 0) {
			// Subscribers run in reverse order of registration. Each is removed before it is
			// called, so it runs at most once.
			subscriber = subscribers.removeLast();
		}
		return subscriber;
	}
	
	/**
	 * @return <code>true</code> if a shutdown has been called, otherwise return <code>false</code>
	 */
	public static boolean isShutdownCalled() {
		return shutdownCalled;
	}
	
	/**
	 * Starts a new thread executing all the registered subscribers' shutdown methods
	 * and exit this thread
	 */
	public static synchronized void callShutdown() {
		// Only calls through here set the flag; a JVM-initiated run of the hook leaves it false.
		if (shutdownCalled) {
			return;
		}
		try {
			shutdownCalled = true;
			// A Thread can be started only once; a second start throws
			// IllegalThreadStateException. The thread is taken off the JVM hooks so the
			// JVM does not start it again at exit.
			try {
				Runtime.getRuntime().removeShutdownHook(getShutdownThread());
			} catch (IllegalStateException e) {
				// The virtual machine is already shutting down.
			}
			getShutdownThread().start();
			
		} catch (IllegalThreadStateException e) {
			// Already set the thread running!!!
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new thread executing all the registered subscribers' shutdown methods
	 * and exit this thread
	 * 
	 * @param exception
	 * @param text
	 */
	public static synchronized void callShutdown(Throwable exception, String text) {
		// A reason given after shutdown has started is discarded.
		if (shutdownCalled) {
			return;
		}
		setShutdownReason(exception, text);
		callShutdown();
	}

}
