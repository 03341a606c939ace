/*
 * Sends an object through a pluggable IGenericTransmitter, either once or repeatedly on a daemon
 * Timer. Only one repeat task exists at a time. A new request made while one is running is
 * refused, and the task ends itself after its count runs out or when stop() is called. The
 * optional status listener is told when a sequence ends. For a single send it is told right away,
 * before the send. Exceptions thrown by the transmitter are logged and counted as a failed send.
 */
package com.belrarix.amm.client;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericTransmissionRepeater<T> {

    public interface ITransmissionStatusListener {
        public void transmissionEnded();
    }
    
    public interface IGenericTransmitter<T> {
        public boolean transmit(T obj);
    }
    
    /**
     * Holds one repetition sequence. run() executes on the Timer thread, while the monitor guards
     * the repeatTask field.
     */
    private class TransmissionRepeatTask extends TimerTask {

        private T obj;
        private int repetitionCount;
        private long repetitionInterval;
        
        @Override
        public void run() {
            // An immediate end for degenerate settings. transmit() only creates tasks with a
            // nonzero count and a positive interval.
            if ((obj == null) || (repetitionInterval <= 0) || repetitionCount == 0)
                endIfCurrent();
            else {
                transmit(obj);
                // A negative count is never decremented, so the task repeats until stop() is
                // called.
                if (repetitionCount > 0) {
                    repetitionCount--;
                    if (repetitionCount == 0)
                        endIfCurrent();
                }
            }
        }

        private void endIfCurrent() {
            synchronized (GenericTransmissionRepeater.this) {
                // A task that has been cancelled and replaced must not end the newer task that now
                // occupies repeatTask.
                if (repeatTask == this)
                    endRepeatTransmission();
            }
        }
    }
    
    private TransmissionRepeatTask repeatTask;
    /**
     * The daemon flag keeps a pending repetition from holding the JVM open.
     */
    private Timer timer = new Timer("GenericTransmissionRepeater Timer", true);
    private ITransmissionStatusListener statusListener;
    private IGenericTransmitter<T> transmitter;

    private static Logger log = LoggerFactory.getLogger(TelegramTransmitter.class);
    
    public GenericTransmissionRepeater() {
    
    }
    
    public GenericTransmissionRepeater(IGenericTransmitter<T> transmitter) {
        this();
        setTransmitter(transmitter);
    }
   
    public final void setTransmitter(IGenericTransmitter<T> transmitter) {
        if (transmitter == null)
            throw new IllegalArgumentException("transmitter may not be null");
        this.transmitter = transmitter;
    }
    
    public void setStatusListener(ITransmissionStatusListener listener) {
        statusListener = listener;
    }
    
    /**
     * Example: count 3 with interval 500 sends at 0, 500 and 1000 ms, then the task ends itself.
     * Count 0 or interval 0 sends once, synchronously. It returns false while a sequence is
     * running, and for repeats true only means the task was scheduled.
     */
    public synchronized boolean transmit(T obj, int repetitionCount, int repetitionIntervalMillis) {
        boolean res = false;

        if (transmitter == null)
            throw new IllegalStateException("transmitter may not be null");
        
        if (!isRunning()) {         
            log.trace("Transmitting telegram " + repetitionCount + " times with " + repetitionIntervalMillis + " ms intervals");
            if ((repetitionCount != 0) && (repetitionIntervalMillis > 0)) {
                repeatTask = new TransmissionRepeatTask();
                repeatTask.obj = obj;
                repeatTask.repetitionCount = repetitionCount;
                repeatTask.repetitionInterval = repetitionIntervalMillis;
            }
            else
                repeatTask = null;

            if (repeatTask != null) {
                timer.schedule(repeatTask, 0, repetitionIntervalMillis);
                res = true;
            }
            else {
                // The listener hears "ended" before the single send happens.
                if (statusListener != null)
                    statusListener.transmissionEnded();
                res = transmit(obj);
            }
        }

        return res;
    }

    public synchronized boolean isRunning() {
        return (repeatTask != null);
    }

    /**
     * Works from any thread, because endRepeatTransmission takes the monitor.
     */
    public void stop() {
        endRepeatTransmission();
    }
    
    private synchronized void endRepeatTransmission() {
        if (repeatTask != null) {
            log.trace("Transmission ended");
            // Cancelling stops future runs. A run already in progress still finishes, and its
            // endIfCurrent check then finds a different task or null.
            repeatTask.cancel();
            repeatTask = null;
            if (statusListener != null)
                statusListener.transmissionEnded();
        }
    }
    
    private boolean transmit(T obj) {

        boolean res = false;

        try {
            res = transmitter.transmit(obj);
        } catch (Exception e1) {
            log.warn("Transmission failed", e1);
        }

        return res;
    }
}
