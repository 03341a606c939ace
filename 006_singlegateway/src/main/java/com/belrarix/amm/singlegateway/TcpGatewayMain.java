/*
 * Starts and supervises a TCP gateway on a thread of its own: first the TcpConnectionManager, then
 * the gateway proxy, reporting the result to an optional startup listener. It then polls the proxy
 * every second and shuts both down once the proxy stops running or stop() is called.
 */
package com.belrarix.amm.singlegateway;

import com.belrarix.amm.singlegateway.interfaces.IGatewayStartupListener;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpGatewayMain implements Runnable {

	private static Logger log = LoggerFactory.getLogger(TcpGatewayMain.class);
	private ISingleGatewayProxy myGatewayProxy = null;
	private TcpConnectionManager myTcpConnectionManager = null; 
	private IGatewayStartupListener myStartupListener = null;
	
	private Thread myThread = null;
	private boolean run;

	
	public TcpGatewayMain(TcpConnectionManager myTcpConnectionManager, ISingleGatewayProxy myGatewayProxy) {
		this.myTcpConnectionManager = myTcpConnectionManager; 
		this.myGatewayProxy =  myGatewayProxy;
	}

	
	public TcpGatewayMain(TcpConnectionManager tcpConnectionManager, ISingleGatewayProxy singleGatewayRemoteServerProxy, IGatewayStartupListener startupListener) {
		this(tcpConnectionManager, singleGatewayRemoteServerProxy);
		this.myStartupListener = startupListener;
	}

	public TcpConnectionManager getTcpConnectionManager() {
		return myTcpConnectionManager;
	}

	public ISingleGatewayProxy getSingleGatewayProxy() {
		return myGatewayProxy;
	}

	
	public void start() {
		// stop() interrupts but does not wait, so wait here for the old thread to finish before
		// the new one starts.
		if (myThread != null) {
			log.info("Thread already running! Killing thread before starting again");
			Thread oldThread = myThread;
			stop();
			// Skipping the join when start() runs on the thread being replaced, such as from a
			// startup listener callback, avoids that thread waiting on itself forever.
			if (oldThread != Thread.currentThread()) {
				try {
					oldThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		myThread = new Thread(this, "TCPGatewayMain");
		myThread.start();
	}

	@Override
	public void run() {

		// Each step runs only if the ones before it succeeded; for example, if startTcp() fails
		// the proxy is never started and the listener receives false.
		boolean started = true;
		log.info("Running TCP Gateway Main");

		// Start the TCP listener and then the Gateway Proxy
		if (myTcpConnectionManager == null || myGatewayProxy == null) {
			log.error("Cannot run when myTcpConnectionManager or myGatewayProxy is null");
			started = false;
		}
		
		if (started) {
			if (!myTcpConnectionManager.startTcp()) {
				log.warn("Failed starting TCP Connection Manager");
				started = false;
			}
		}

		if (started) {
			if (!myGatewayProxy.start()) {
				log.warn("Failed starting Gateway Proxy");
				started = false;
			}
		}

		// When startup failed, run is false, so the loop is skipped and the stop() call below
		// still shuts down whatever did start.
		run = started;
		if (myStartupListener != null) {
			myStartupListener.gatewayStarted(started);
		}
		while (run) {
			if (myGatewayProxy != null &&  myGatewayProxy.isRunning()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// The interrupt from stop() wakes this sleep early, and the loop then sees run
					// cleared and exits.
					log.debug("TCP Gateway Main interrupted from sleep");
				}
			}
			else {
				log.info("Gateway Proxy is not running. Stopping entire TCP Gateway Main");
				break;
			}
		}

		// Shutdown any running components
		this.stop();

		log.info("Stopping TCP Gateway Main");
	}
	
	
	/**
	 * Stops the proxy before the connection manager, then clears run and interrupts the
	 * supervising thread. It can run twice, once from a caller and once at the end of run(), so
	 * the proxy and manager get a second stop or shutdown request.
	 */
	public void stop() {
		
		if (myGatewayProxy != null) {
			myGatewayProxy.stop();
		}
		
		if (myTcpConnectionManager != null) {
			myTcpConnectionManager.shutdown();
		}
		
		run = false;
		if (myThread != null && myThread.isAlive()) {
			myThread.interrupt();
			// Clearing the reference makes isRunning() return false right away, even while the
			// interrupted thread is still completing its shutdown.
			myThread = null;
		}		
		
		log.info("Stopping TCP Gateway");
	}
	
	public boolean isRunning() {
		if (myThread != null)
		{
			return myThread.isAlive();
		}
		return false;
	}
}
