package com.belrarix.amm.client.scripting;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class executes a single thread into which steps are queued. No 
 * other thread than the instance of this class shall execute a step. 
 * Access to methods changing the state of the current step should (but not 
 * necessarily) invoke method isCurrentlyRunningStep() to check for ongoing
 * processing and thereby possible inconsistence. Pause and resume are supported
 * though a 'pause' state which suspends queue processing until 'resume' have 
 * been issued. 
 * 
 */
public class StepProcessor implements Runnable {

	private static Logger log = LoggerFactory
			.getLogger(StepProcessor.class);

	private LinkedBlockingQueue<ISequenceStep> stepQueue = 
			new LinkedBlockingQueue<ISequenceStep>();
	private ISequenceStep currentStep = null;
	private Thread myThread = null;
	private String id;
	private boolean doRun = false;
	private volatile boolean doPause = false;
	
	public StepProcessor(String id) {
		this.id = id;
		log.debug("StepProcessor with id [{}] instantiated", id);
	}
	
	@Override
	public void run() {
		log.debug("StepProcessor started");
		// doRun is only re-checked between steps. stop() interrupts the blocking take so the loop
		// can see it.
		for(;isActiveThread();) {
			try {
				log.trace("Getting next step from stepQueue using a blocking take");
				ISequenceStep step = stepQueue.take();
				// A pause requested while the thread waits holds the step it has just taken until
				// resume.
				while (doPause) {
					Thread.sleep(10);
				}
				// A step taken just before stop() is discarded rather than run.
				if (isActiveThread() && (step != null)) {
					setCurrentStep(step);
					step.run();
				}
				else
					log.warn("Processor not running. Discarding step {}", step.getStepName());
				// Cleared whether the step ran or was discarded, so isCurrentlyRunningStep is
				// false between steps.
				setCurrentStep(null);		
			} catch (InterruptedException ex) {
				log.info("Interrupted while trying to retrieve a step from the stepQueue");
			}
		}
		log.debug("StepProcessor stopped");
	}

	public final synchronized boolean isCurrentlyRunningStep()
	{
		return (currentStep != null);
	}
	
	public final boolean queueStep(ISequenceStep step) {
		// start() clears the queue when it creates the thread, so it has to run before the offer
		// or this step would be dropped.
		start();
		if (step != null) {
			stepQueue.offer(step);
			return true;
		}
		log.warn("Cannot queue null step");
		return false;
	}

	public final synchronized boolean abortCurrentStep() {
		if (currentStep != null) {
			log.debug("Aborting current step [{}]", currentStep.getStepName());
			return currentStep.abort();
		}
		else {
			log.debug("No current step to abort");
			return false;
		}
	}
	
	public final synchronized void pause() {
		// Set even with no current step, so the next step taken waits.
		doPause = true;
		if (currentStep != null) {
			log.debug("Pausing current step [{}]", currentStep.getStepName());
			currentStep.pause();
		}
		else {
			log.debug("No current step to pause. Only step processor thread is paused");
			// Do nothing, since step processor thread will pause before next step anyway
		}
	}

	public final synchronized void resume() {
		doPause = false;
		if (currentStep != null) {
			log.debug("Resuming current step [{}]", currentStep.getStepName());
			currentStep.resume();
		}
		else {
			log.debug("No current step to resume. Only step processor thread is resumed");
		}
	}

	private synchronized boolean isActiveThread() {
		return doRun && (myThread == Thread.currentThread());
	}

	private synchronized void setCurrentStep(ISequenceStep step) {
		this.currentStep = step;
	}

	public final synchronized boolean start() {
		if (myThread == null) {
			doRun = true;
			myThread = new Thread(this, id);
			// Steps left over from an earlier run are dropped before the new thread starts.
			clearQueue();
			myThread.start();
			return true;
		}
		else
			return false;
	}

	public final synchronized boolean stop() {
		if (myThread != null) {
			doRun = false;
			// Pending steps are dropped. A step that is already running is not aborted here;
			// abortCurrentStep does that.
			clearQueue();
			myThread.interrupt();
			// Clearing the reference lets a later start() or queueStep() create a fresh thread.
			myThread = null;
			return true;
		}
		else
			return false;
	}
	
	public final synchronized void clearQueue() {
		stepQueue.clear();
	}
}
