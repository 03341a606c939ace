/*
 * Manages one UART gateway link. Each start builds a serial address from the framing mode, creates
 * a new UartTransceiver with the stored proxy and frame-monitor settings, and starts it. The
 * transceiver reports telegrams and errors back here as its gateway monitor, and rx and tx
 * telegrams are passed on to an optional status monitor. A connection error starts a Restarter
 * thread. It keeps shutting down and restarting the transceiver until one keeps running or
 * stopAutoReconnect clears the reconnect flag, which is guarded by this instance's lock.
 * Frame-monitor settings must be set before starting because they are copied into each new
 * transceiver.
 */
package com.belrarix.amm.singlegateway.uartconnection;

import com.belrarix.amm.singlegateway.interfaces.IFrameMonitor;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayMonitor;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayStatusMonitor;
import com.belrarix.amm.telegram.SmartAMMTelegram;

import org.apache.mina.transport.serial.SerialAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UartConnectionManager implements ISingleGatewayMonitor, IFrameMonitor {
	
	private static Logger log = LoggerFactory.getLogger(UartConnectionManager.class);

	private ISingleGatewayStatusMonitor statusMonitor;
	/**
	 * True while a Restarter is meant to run; it also keeps a second error from starting another
	 * thread.
	 */
	private boolean reconnect = false;
	private Thread restarterThread = null;
	private String comPort;
	private int baudRate;
	private UartFramingMode framingMode;
	private boolean disableKmpAck;
	private SerialAddress portAddress;
	private UartTransceiver myUartTransceiver;
	private ISingleGatewayProxy uartProxy;
	private IFrameMonitorListener frameMonitorListener = null;
	/**
	 * Kept here and handed to every new transceiver at start.
	 */
	private String monitorId = "";
	private boolean isFrameRx = true;
	
	public UartConnectionManager(String comPort, int baudRate, UartFramingMode framingMode, boolean disableKmpAck, ISingleGatewayProxy uartProxy) {
		this.comPort = comPort;
		this.baudRate = baudRate;
		this.framingMode = framingMode;
		this.disableKmpAck = disableKmpAck;
		this.uartProxy = uartProxy;
	}
	
	public void setUartStatusMonitor(ISingleGatewayStatusMonitor statusMonitor) {
		this.statusMonitor = statusMonitor;
	}
	
	public boolean startUartGatewayConnectionManager(boolean offlineAllowed) {

		if(isUartConnectionRunning()) {
			log.warn("UART GW Connection already running");
			return false;
		}

		// For example, MBus gives 8 data bits, 1 stop bit and even parity; flow control is always
		// off.
		portAddress = new SerialAddress(
				comPort, baudRate, framingMode.databitsSetting,
						 framingMode.stopbitsSetting, framingMode.paritySetting,
						 SerialAddress.FlowControl.NONE);
		
		myUartTransceiver = new UartTransceiver(uartProxy, framingMode, disableKmpAck);
		// Transceiver errors come back through connectionErrorDetected and trigger auto-reconnect.
		myUartTransceiver.setUartGatewayMonitor(this);
		myUartTransceiver.setFrameMonitorListener(frameMonitorListener);
		myUartTransceiver.setupFrameMonitor(monitorId, isFrameRx);
		
    	if(!myUartTransceiver.startUart(portAddress)) {
    		log.debug("Failed to start UART Transceiver");
    		// With offline allowed, the method still returns true after a failed port open and
    		// leaves retrying to the Restarter.
    		if(!offlineAllowed) {
	    		log.debug("Offline UART not allowed");
	    		return false;
	    	} else {
	    		log.debug("Offline UART is allowed - trigger connectionError to start Restarter Thread");
	    		// Null is passed because there is no exception object here; it is only logged at
	    		// trace level.
	    		connectionErrorDetected(null);
	    	}
    	}
    	log.debug("UART Connection Manager started");
    	
    	return true;
	}

	public void stopUartConnectionManager() {
		log.debug("Stopping UART Connection Manager");
		// The flag is cleared first so the Restarter loop ends and does not restart the link after
		// shutdown.
		stopAutoReconnect();
		shutdownUartConnection();
	}

	private void shutdownUartConnection() {
	        if(myUartTransceiver != null) {
	            myUartTransceiver.shutdown();
	        }
	}
        
        /**
         * False before the first start.
         */
        public boolean isUartConnectionRunning(){
        	if(myUartTransceiver != null){
        		return myUartTransceiver.isRunning();
        	}
       		return false;
        }

       public synchronized boolean reconnectEnabled() {
               return reconnect;
       }
       
       public synchronized void stopAutoReconnect() {
                setReconnect(false);
                if(restarterThread != null) {
                    // Interrupting wakes the Restarter from a sleep; its loop then sees the flag
                    // cleared and stops.
                    restarterThread.interrupt();
                }
       }

       
    private synchronized void setReconnect(boolean reconnect) {
            this.reconnect = reconnect;
    }
    
	@Override
	//Received Telegram (SmartAMM Telegrams only!)
	public void rxMessage(SmartAMMTelegram telegram){
	        if (null != statusMonitor) {
	        	statusMonitor.rxTelegramEvent(telegram);
	        }
	}

	@Override
	//Transmitted Telegram (SmartAMM Telegrams only!)
	public void txMessage(SmartAMMTelegram telegram){
	        if (null != statusMonitor) {
	            statusMonitor.txTelegramEvent(telegram);
	        }
	}
	
	@Override
	public synchronized void connectionErrorDetected(Exception e) {
		
		// Errors while a reconnect is already under way are ignored, so only one Restarter runs at
		// a time.
		if(reconnectEnabled()) {
			log.debug("Connection error detected. Reconnect already enabled - no further action taken based");
			return;
		}

		log.info("Connection error detected");
		log.trace("Connection error: ", e);
		
        if (null != statusMonitor) {
        	statusMonitor.statusUpdate("UART communication error detected!");
        }
		
        log.debug("Starting restarter thread");
        setReconnect(true);
        // The reference is kept so stopAutoReconnect can interrupt this thread.
        restarterThread = new Thread(new Restarter(), "UART Connection Restarter");
        restarterThread.start();
	}
	
	@Override
	public void setFrameMonitorListener(IFrameMonitorListener frameMonitorListener) {
		this.frameMonitorListener = frameMonitorListener;
	}

	@Override
	public void setupFrameMonitor(String monitorId, boolean isFrameRx) {
		this.monitorId = monitorId;
		this.isFrameRx = isFrameRx;
	}
	
	private class Restarter implements Runnable {
		
	        @Override
	        public void run () {
	            if (null != statusMonitor) {
	            	statusMonitor.reconnectStarted(true);
	            	statusMonitor.statusUpdate("Starting Auto-Reconnect");
	            }
	            while(reconnectEnabled()) {
	            	log.debug("Attempting to restart UART Gateway Connection");
	            	// The previous transceiver is shut down first so each attempt starts a new
	            	// transceiver on the port.
	            	shutdownUartConnection();
	            	try {
		    			Thread.sleep(100);
		    		} catch (InterruptedException e) {
		    			log.debug("Restarter sleep interrupted after stop");
		    		}
	                    // Offline is not allowed here, so a failed open returns false and the loop
	                    // retries after its 100 ms pause.
	                    if(startUartGatewayConnectionManager(false)) {
	                        // If auto-reconnect was stopped while the port was opening, the new
	                        // connection is closed and the thread exits.
	                        if(!reconnectEnabled()) {
	                            shutdownUartConnection();
	                            break;
	                        }
	                        try {
                    			// Waits 500 ms for the link to settle before checking that it is
                    			// still running.
                    			Thread.sleep(500);
                    		} catch (InterruptedException e) {
                    			log.debug("Restarter sleep interrupted after start");
                    		}
	                        if(isUartConnectionRunning()) {
	                            if (null != statusMonitor) {
	                                statusMonitor.reconnectSuccess();
	                            }
	                            // Only a transceiver still running after the wait ends the loop;
	                            // otherwise the next attempt begins.
	                            setReconnect(false);
	                        }
	                    }
	            }
	            if (null != statusMonitor) {
	            	statusMonitor.reconnectStarted(false);
	            	statusMonitor.statusUpdate("Stopped Auto-Reconnect");
	            }
	    		log.debug("Done attempting to restart UART Gateway Connection");
	        }
	};


}
