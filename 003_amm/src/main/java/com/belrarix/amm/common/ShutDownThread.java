package com.belrarix.amm.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Calls the shutdown methods of all subscribers registered in RuntimeHandler and logs the shutdown reason
 */
class ShutDownThread extends Thread {

	private static Logger log = LoggerFactory.getLogger(ShutDownThread.class);

	static Throwable shutDownReasonException;
	static String shutDownReasonText;

	public ShutDownThread() {
	}

	@Override
	public void run() {
		log.info("Shutdown initiated");
		synchronized (this) {
			try {
				IShutdownSubscriber subscriber;
				// A subscriber that throws is logged, and the remaining subscribers are still
				// called.
				while ((subscriber = RuntimeHandler.removeNextSubscriber()) != null) {
					log.info("Shutting down {}", subscriber.getClass().getSimpleName());
					try {
						subscriber.shutdown();
					} catch (Throwable t) {
						log.error("Shutdown of {} failed", subscriber.getClass().getSimpleName(), t);
					}
				}
				log.info("All shutdowns called");
				
				// The exception is reported whether or not a reason text is given.
				if (!Tools.isNullOrEmpty(shutDownReasonText) || shutDownReasonException != null) {
					if (shutDownReasonException != null) {
						log.error("Shutdown! Reason: {}", shutDownReasonText);
						
						StringBuilder sb = new StringBuilder();
						sb.append("Message: ").append(shutDownReasonException.getMessage()).append(Tools.EOL);
						sb.append( "Stacktrace: ");
						// Stack traces go to standard output, while the logger receives the
						// messages of the exception and its causes.
						shutDownReasonException.printStackTrace(System.out);
						
						Throwable cause = shutDownReasonException.getCause();
						while (cause != null) {
							sb.append(Tools.EOL).append("Inner msg:  " + cause.getMessage());
							sb.append("Stacktrace: ");
							cause.printStackTrace(System.out);
							cause = cause.getCause();
						}
						log.error(sb.toString());
					} else {
						System.out.println("Reason:     " + shutDownReasonText);
					}	
				}
			} catch (Throwable t) {
				// Oh my, something bad happened
				System.err.println("Unhandled Throwable in RuntimeHandler.run()");
				t.printStackTrace(System.out);
			}
			System.out.println("Shutdown thread exiting");
		}
	}
	
}
