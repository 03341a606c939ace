package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.common.DaemonThreadFactory;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for concrete Sequence Steps. The most common functionality and
 * default values are covered in this class, while the specific steps need
 * to implement the stopStep() callback method in addition to the run behaviour.
 * The default timeout interval and delay is 10 seconds and 100
 * milliseconds, respectively. This can be changed using the setters
 * setTimeoutInterval() and setStepDelayMillis(). General constructor parameters
 * are stepName and stepDescription. Concrete methods may define their own
 * constructor requiring more or various parameters.
 * 
 */
public abstract class SequenceStepCommon implements ISequenceStep {

	/**
	 * Every instance and subclass shares the executor below. Its single daemon thread runs all
	 * timeout timers one at a time.
	 */
	private static Logger log = LoggerFactory.getLogger(SequenceStepCommon.class);

	/* Shared among all instances of any subclass of this class */
	protected static ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(
			"sequence-step-thread"));

	/* Common resources */
	@XStreamOmitField
	private IProtocolPartTransmitter transmitter = null;
	@XStreamOmitField
	private ITelegramRepository telegramRepos = null;
	@XStreamOmitField
	private ISubstituteTextRepos substituteTextRepos = null;
	@XStreamOmitField
	private ISequenceStepUserInterface uiHandler = null;

	/* Instance members*/
	@XStreamOmitField
	private boolean userSkip = false;
	@XStreamOmitField
	private ScheduledFuture<?> timeoutTimer = null;
	@XStreamOmitField
	private StepStatusChangeListener stepStatusChangeListener = null;
	@XStreamOmitField 
	private StepStatus stepStatus = StepStatus.None;
	@XStreamOmitField
	private boolean resumeReqPending = false;
	
	/* Properties that may be user adjusted (XML de/serialized) */
	@XStreamAsAttribute
	private String name = "SequenceStep";
	private String description = "";
	private String instruction = "";
	@XStreamOmitField
	private ImageIcon instructionImage = null;
	private int timeoutInterval = 10;
	private int stepDelayMillis = 100;

	/**
	 * Passing nulls keeps the field defaults "SequenceStep" and "".
	 */
	public SequenceStepCommon() {
		this(null, null);
	}

	public SequenceStepCommon(String name, String description) {
		// A null argument leaves the default in place, so name and description never start out
		// null.
		if (name != null)
			this.name = name;
		if (description != null)
			this.description = description;
		log.trace("Instantiated Sequence Step [{}]", this.name);
	}
	
	///// Common methods for all subclasses (concrete extensions of this class) /////

	/**
	 * Set the transmitter for telegram transmissions
	 * 
	 * @param transmitter
	 */
	@Override
	public final void setTransmitter(IProtocolPartTransmitter transmitter) {
		this.transmitter = transmitter;
	}

	/**
	 * Get the transmitter for telegram transmissions
	 * 
	 * @return
	 */
	protected final IProtocolPartTransmitter getTransmitter() {
		return transmitter;
	}

	/**
	 * Get the transmitter ID or an empty string if transmitter is not set
	 * 
	 * @return
	 */
	protected final String getTransmitterId() {
		// Callers get "" rather than null when no transmitter has been set.
		if (transmitter != null)
			return transmitter.getTransmitterId();
		else
			return "";
	}

	/**
	 * Set the repository for telegram access
	 * 
	 * @param telegramRepos
	 */
	@Override
	public final void setTelegramRepos(ITelegramRepository telegramRepos) {
		this.telegramRepos = telegramRepos;
	}

	/**
	 * Get the repository for telegram access
	 * 
	 * @return
	 */
	protected final ITelegramRepository getTelegramRepos() {
		return telegramRepos;
	}

	/**
	 * Set the repository for substitute text access
	 * 
	 * @param substituteTextRepos
	 */
	@Override
	public final void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
		this.substituteTextRepos = substituteTextRepos;
	}

	/**
	 * Get the repository for substitute text access
	 * 
	 * @return
	 */
	protected final ISubstituteTextRepos getSubstituteTextRepos() {
		return substituteTextRepos;
	}
	
	/**
	 * Set the user interface handler for user messages, alert and warning boxes
	 * etc.
	 * 
	 * @param uiHandler
	 */
	@Override
	public final void setStepUserInterface(ISequenceStepUserInterface uiHandler) {
		this.uiHandler = uiHandler;
	}

	/**
	 * Get the user interface handler for user confirmation boxes etc.
	 * 
	 * @return
	 */
	protected final ISequenceStepUserInterface getStepUserInterface() {
		return uiHandler;
	}
	
	/** 
	 * Set the step status change listener
	 *  
	 * @param stepStatusChangeListener
	 */
	@Override
	public final void setStepStatusChangeListener(StepStatusChangeListener stepStatusChangeListener) {
		this.stepStatusChangeListener = stepStatusChangeListener;
	}
	
	@Override 
	public final StepStatus getStepStatus() {
		return stepStatus;
	}
	
	@Override
	public final String getStepName() {
		return name;
	}

	@Override
	public final String getStepDescription() {
		return description;
	}
	
	@Override
	public final String getStepInstruction() {
		return instruction;
	}
	
	@Override
	public ImageIcon getStepInstructionImage() {
		return instructionImage;
	}
	
	/**
	 * Set the name of this step
	 * @param name
	 */
	public final void setStepName(String name) {
		this.name = name;
	}
	
	/**
	 * Set the description of this step
	 * @param description
	 */
	public final void setStepDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Set the instruction to display in the GUI when this step is executing.
	 * 
	 */
	public final void setStepInstruction(String instruction) {
		this.instruction = instruction;
	}
	
	/**
	 * Set an image to display together with the instruction in the GUI when 
	 * this step is executing.
	 * 
	 * @param instructionImage
	 */
	public boolean setStepInstructionImage(ImageIcon instructionImage) {
		this.instructionImage = instructionImage;
		if (instructionImage != null)
			log.debug("Instruction Image set in step [{}]", getStepName());
		return true;
	}
	
	/**
	 * Get the timeout interval in seconds used while waiting for a telegram response.
	 * It can be modified for specific steps which should wait longer than usual 
	 * for a response. 
	 * 
	 * @return these number of seconds for timeout when waiting for response telegram
	 */
	public final int getTimeoutInterval() {
		return timeoutInterval;
	}
	
	/**
	 * Set the timeout interval in seconds used while waiting for a telegram response.
	 * It can be modified for specific steps which should wait longer than usual 
	 * for a response. 
	 * 
	 * @param timeoutInterval these number of seconds for timeout when waiting for response telegram
	 */
	public final void setTimeoutInterval(int timeoutInterval) {
		log.debug("Timeout interval set to [{}] seconds in Sequence Step [{}]", Integer.toString(timeoutInterval), getStepName());
		this.timeoutInterval = timeoutInterval;
	}
	
	/**
	 * The timeout used while waiting for a telegram, derived from the
	 * timeout interval.
	 *  
	 * @return the number of milliseconds used as timeout delay.
	 */
	protected int getWaitForTelegramTimeoutMillis()
	{
		// Converts seconds to milliseconds. The default of 10 gives 10000. Values above 2147483
		// seconds overflow int.
		return getTimeoutInterval()*1000;
	}
	
	/**
	 * Get the delay in milliseconds done at the beginning of a non-skipped step.
	 * It can be modified for specific steps which have to wait longer, e.g. if the 
	 * target unit is relatively slow.  
	 * 
	 * @return the number of milliseconds delay
	 */
	public final int getStepDelayMillis() {
		return stepDelayMillis;
	}

	/**
	 * Set the delay in milliseconds done at the beginning of a non-skipped step
	 * 
	 * @param stepDelayMillis
	 */
	public final void setStepDelayMillis(int stepDelayMillis) {
		log.debug("Step delay set to [{}] milliseconds in Sequence Step [{}]", Integer.toString(stepDelayMillis), getStepName());
		this.stepDelayMillis = stepDelayMillis;
	}
	
	///////////////////// Common methods to support ISequencerStep //////////////////////
	
	/**
	 * Aborts the step if it is in progress and sets the status back to None,
	 * or DoUserSkip if the user has chosen to skip this step, so that this 
	 * instance is ready to be run again.
	 */
	@Override
	public final void reset() {
		// Aborting first runs the end-state handling: stopStep, hiding the instruction and
		// cancelling the timer. Only then is the status rewritten. None is itself an end state, so
		// stopStep can run a second time.
		if (isInProgress())
			abort();
		log.debug("Step [{}] reset", getStepName());
		// A user skip survives a reset, so the step stays marked DoUserSkip for the next run.
		if (userSkip)
			changeStepStatus(StepStatus.DoUserSkip);
		else
			changeStepStatus(StepStatus.None);
	}
			
	/**
	 * @return true if this step is currently initializing, running, waiting for a telegram or paused, else false
	 */
	@Override
	public final boolean isInProgress() {
		// None, DoUserSkip, Skipped, UserSkipped and every end state count as not in progress.
		return getStepStatus().equals(StepStatus.Initializing) ||
			   getStepStatus().equals(StepStatus.Running) ||
			   getStepStatus().equals(StepStatus.WaitingForTelegram) ||
			   getStepStatus().equals(StepStatus.Paused);
	}

	/**
	 * Causes an immediate stop of this step and the cancellation of any 
	 * associated resources (i.e. timers). The step state will be set to 
	 * Aborted and the step status change listener is notified if one has 
	 * been registered.
	 * 
	 * @return true only if step could be aborted, i.e. is currently in progress 
	 */
	@Override
	public final boolean abort() {
		// The UI is interrupted before the status change, so a pending dialog returns before
		// stopStep runs and listeners hear Aborted.
		if (isInProgress()) {
			log.debug("Step [{}] aborted", getStepName());
			if (uiHandler != null)
				uiHandler.interrupt();
			changeStepStatus(StepStatus.Aborted);
			return true;
		}
		log.info("Step [{}] cannot be aborted, since its current state is [{}]", getStepName(), getStepStatus());
		return false;
	}

	/**
	 * Pause this step if currently initializing or waiting for a telegram, else 
	 * log a message and do nothing. The status is changed to 
	 * <code>StepStatus.Paused</code>, which is an observed status while waiting 
	 * for a resume request.
	 * 
	 * @return true only if step could be paused
	 */
	@Override
	public final boolean pause() {
		// Running cannot be paused. Only the initialization phase and the wait for a telegram poll
		// for Paused.
		if (getStepStatus().equals(StepStatus.Initializing) ||
			getStepStatus().equals(StepStatus.WaitingForTelegram)) {
			log.debug("Step [{}] paused", getStepName());
			changeStepStatus(StepStatus.Paused);
			return true;
		} 
		else {
			log.info("Step [{}] cannot be paused, since its current state is [{}]", getStepName(), getStepStatus());
			return false;
		}
	}
	
	/**
	 * Resume this step if currently paused, else log a message and do nothing.
	 * No change in the step's status occurs immediately since the change in 
	 * state must be picked up by the thread executing the step.
	 * 
	 * @return true only if step could be resumed, i.e. is paused
	 */
	@Override
	public final boolean resume() {
		if (getStepStatus().equals(StepStatus.Paused)) {
			log.debug("Step [{}] resumed", getStepName());
			// Only flag the request here; it is picked up in 
			// checkForStepResume() by the thread waiting for it.
			resumeReqPending = true;
			return true;
		} else {
			log.info("Step [{}] cannot be resumed, since it is not currently paused. Status is [{}]", getStepName(), getStepStatus());
			return false;
		}
	}
	
	/**
	 * Called in the methods expecting to be resumed after a pause.
	 * @param statusToBeResumed the status to set if a resume request have been made
	 * @return true if a pending resume request was accomplished
	 */
	protected boolean checkForStepResume(StepStatus statusToBeResumed) {
		// Both conditions are required. The flag is cleared only once the status has been moved
		// back, so the polling thread consumes each request exactly once.
		if ((getStepStatus() == StepStatus.Paused) && resumeReqPending) {
			changeStepStatus(statusToBeResumed);
			resumeReqPending = false;
			return true;
		}
		return false;
	}

	/**
	 * The concrete step can implement this method to inform that it should be skipped, 
	 * e.g. by a setting in the "enclosing sequence" or other status of some sort. Make
	 * sure to check for thread interrupts in tight loops inside overriding methods.
	 * 
	 * @return true if the step should be skipped, else false
	 * @throws SequenceException if something has happened preventing the retrieval of current info
	 */
	protected boolean getDoSkip() throws SequenceException {
		return false; // Override in concrete steps when appropriate
	}
	
	/**
	 * Set whether the user has chosen to skip this step
	 * 
	 * @param userSkip if true, the step will be skipped
	 * @return true only when the step's status is something else than in_progress
	 */
	@Override
	public final boolean setUserSkip(boolean userSkip) {
		// Skip settings are frozen while the step is in progress, so the skip check in initStep
		// cannot change under a running step.
		if (isInProgress()) {
			log.debug("User skip settings cannot be changed when step is running");
			return false;
		}
		else {
			this.userSkip = userSkip;
			log.debug("User skip set to {}", userSkip);
			// Clearing the skip sets None. None is an end state, so this also calls stopStep and
			// cancels any timer.
			if (userSkip)
				changeStepStatus(StepStatus.DoUserSkip);
			else
				changeStepStatus(StepStatus.None);
			return true;
		}
	}
	
	/**
	 * @return true if user decided not to run this step
	 */
	@Override
	public final boolean getUserSkip() {
		return userSkip;
	}
	
	/**
	 * This method will return true when the step should not run. Lets the steps self determine
	 * if it should run, e.g. unit state restrictions, signal strength etc., and then checks
	 * whether the user has chosen to skip it.
	 */
	private boolean checkForSkip() {
		try {
			// The step's own skip is checked before the user skip, so it wins and reports Skipped
			// rather than UserSkipped.
			if (getDoSkip()) {
				log.debug("Skipped Sequence Step [{}] - enforced by step itself, not user", getStepName());
				changeStepStatus(StepStatus.Skipped);
				return true;
			}
			if (getUserSkip()) {
				log.debug("Skipped Sequence Step [{}] - enforced by user", getStepName());
				changeStepStatus(StepStatus.UserSkipped);
				return true;
			}
		}
		catch (SequenceException ex) {
			// A failing check counts as "do not run": the step is Failed and initStep stops.
			log.warn("Failure in getDoSkip() in step [" + getStepName() +"]", ex);
			changeStepStatus(StepStatus.Failed, ex);
			return true;
		}
		return false;
	}
	
	/**
	 * This method can be redefined by concrete steps in order to perform specific init
	 * functionality before the step is run. 
	 * 
	 * @throws SequenceException if any error condition occurred causing the step (and hence the sequence) to fail. 
	 */
	protected void doInit() throws SequenceException {}

	/**
	 * Performs the skip check, the step specific init, the initial delay and
	 * shows the step instruction before the step proceeds.
	 * 
	 * @return true if the step should go on running, else false
	 */
	protected final boolean initStep() {
		
		// The skip check comes before Initializing, so a skipped step never runs doInit and never
		// sleeps.
		if(checkForSkip()) {
			return false;
		}

		log.trace("Starting Sequence Step [{}]", getStepName());

		// Initializing is set before doInit so that pause() is accepted during init and the delay.
		changeStepStatus(StepStatus.Initializing);
		try {
			doInit();
		} catch (SequenceException ex) {
			log.warn("Failure in doInit() in step [" + getStepName() + "]", ex);
			changeStepStatus(StepStatus.Failed, ex);
			return false;
		}

		// After the delay the status must still be Initializing. An abort from another thread, or
		// an interrupted sleep that sets Aborted, ends the step here. A resumed pause restores
		// Initializing and continues.
		doDelay();
		
		// Handle user interaction (abort, pause, etc.) while delayed
		if (!getStepStatus().equals(StepStatus.Initializing)) {
			log.debug("Step interrupted and set to status [{}] during delay in Sequence Step [{}]", getStepStatus(), getStepName());
			return false;
		}
		
		// If process has not been interrupted, carry on running
		changeStepStatus(StepStatus.Running);
		
		// An empty instruction means nothing is shown, and changeStepStatus then never tries to
		// hide it either.
		if (!getStepInstruction().isEmpty()) {
			if ((getStepUserInterface() != null) && 
				getStepUserInterface().showInstruction(getStepName(), getStepInstruction(), getStepInstructionImage()))
			{
				log.trace("Showing instruction for step [{}]: [{}]", getStepName(), getStepInstruction());
			}
			else
				log.warn("Could not show instruction for step [{}]: [{}]", getStepName(), getStepInstruction());
		}
		
		return true;
	}
	
	/**
	 * Transmit the telegram through the transmitter set in this step.
	 * 
	 * @param tgToTransmit
	 * @return true only if no exception occurred
	 */
	protected boolean transmit(IProtocolPart tgToTransmit) {
		return transmit(tgToTransmit, null);
	}

	/**
	 * This method is similar to {@link #transmit(IProtocolPart)} but takes an 
	 * extra <code>context</code> parameter that is passed on to the transmitter.
	 * 
	 * @param tgToTransmit
	 * @param context
	 * @return true only if no exception occurred 
	 */
	protected boolean transmit(IProtocolPart tgToTransmit, IProtocolPart context) {
		// A missing transmitter fails the step instead of throwing, so callers only check the
		// return value.
		if (transmitter == null) {
			log.error("Transmitter not set in Sequence Step [{}]", getStepName());
			SequenceException exception = new SequenceException( "Failed to transmit telegram. " +
				"Transmitter not set");
			changeStepStatus(StepStatus.Failed, exception);
			return false;
		}
		try {
			// Context is null when called through the single-argument overload.
			transmitter.transmit(tgToTransmit, context);
		} catch (ProtocolPartException e) {
			log.error("Failed to transmit telegram in Sequence Step " + getStepName(), e);
			SequenceException exception = new SequenceException(e);
			changeStepStatus(StepStatus.Failed, exception);
			return false;
		}
		return true;
	}
	
	@Override
	public final String getCallbackId() {
		// The step name doubles as the callback id, so steps with equal names share one id.
		return getStepName();
	}
	
	/**
	 * Set the telegram comment of this step's recorded telegram.
	 * 
	 * @param rowNo the originating telegram row number
	 * @param comment
	 * @param append if true the comment will be appended to existing, else overwrite
	 * @return true if the comment was successfully set
	 */
	protected final boolean setTelegramComment(int rowNo, String comment, boolean append) {
		if (telegramRepos == null) {
			log.info("Cannot set comment. No telegram repos set");
			return false;
		} 
		else
			return telegramRepos.setTelegramComment(rowNo, comment, append); 
	}
		
	/**
	 * Proxy for getting user confirmation on a question as in YES/NO.
	 * 
	 * @param msg the question to ask the user for
	 * @param title the message title
	 * @return true on OK/Yes, false on Cancel/No
	 * @throws SequenceException if no ISequenceStepUserInterface has been set (see setStepUserInterface)
	 */
	protected final boolean getUserConfirmation(String msg, String title) throws SequenceException {
		// A missing UI throws instead of returning false, so it cannot be mistaken for a "No"
		// answer.
		if (uiHandler == null) {
			log.error("No ISequenceStepUserInterface has been set");
			throw new SequenceException("No user interface set");
		}
		return uiHandler.getUserConfirmation(msg, title);
	}

	/**
	 * Retrieve the remaining initial delay (see doDelay) by getting the system 
	 * current time and subtracting the start of delay timestamp, 
	 * which is set by setDelayStartTime() when delay starts.
	 */
	protected final synchronized int getRemainingStepDelayMillis()
	{
		// Example: a delay of 100 started at t=1000 and read at t=1030 gives 70. Once the delay
		// has passed, or before any delay was started, the full 100 is returned rather than 0 or a
		// negative value.
		int delayMillis = getStepDelayMillis();
		long remainingTime = (delayStartTime + delayMillis) - System.currentTimeMillis();
		if (remainingTime < 0)
			remainingTime = delayMillis;
		return (int)remainingTime;
	}

	@XStreamOmitField
	private long delayStartTime = 0;

	protected final synchronized void setDelayStartTime()
	{
		// Synchronized together with the getter, so a reader on another thread sees the current
		// start time.
		delayStartTime = System.currentTimeMillis();		
	}

	/**
	 * Delay the step execution for a specified number of milliseconds
	 * and handle interruption due to status "paused". Log a message 
	 * on the trace level when waiting.
	 */
	protected final void doDelay() {
	
		try {
			// A zero or negative delay skips the sleep, but a pending pause is still honoured
			// below.
			if (getStepDelayMillis() > 0) {
				log.trace("Sequence Step [{}] delayed for : [{}] milliseconds", getStepName(), getStepDelayMillis());
				setDelayStartTime();
				Thread.sleep(getStepDelayMillis());
			}

			// If pause is requested during step delay...
			while (getStepStatus() == StepStatus.Paused) {
				// If resume has been requested, move on...
				if (checkForStepResume(StepStatus.Initializing)) {
						break;
				}
				// If pause has not been interrupted, go to sleep again...
				Thread.sleep(10);
			}
		} catch (InterruptedException ex) {
			// An interrupt during the sleep or the pause polling aborts the step. initStep then
			// sees the changed status and stops.
			log.debug("Sleep interrupted in Sequence Step [{}]", getStepName());
			changeStepStatus(StepStatus.Aborted);
		}
	}
	
	////////////// Abstract or callback methods - implement in concrete steps ///////////////////

	/**
	 * This method will be called when the current step has reached it
	 * end state, caused by one reason or another. The timeout timer will 
	 * be cancelled by this base step after returning from this method. 
	 */
	protected abstract void stopStep();

	/**
	 * This method will change the step status and notify any listeners
	 */
	protected final synchronized void changeStepStatus(StepStatus stepStatus) {
		changeStepStatus(stepStatus, null);
	}
	
	/**
	 * This method will change the step status and notify any listeners
	 */
	protected final synchronized void changeStepStatus(StepStatus stepStatus, SequenceException exception) {
		// The status is stored before stopStep runs, so stopStep and listeners see the new value.
		this.stepStatus = stepStatus;
		log.debug("Sequence Step [{}] new status: [{}]", getStepName(), stepStatus);
		if (exception != null)  { 
			if (exception != null)
				exception.setStepName(getStepName());
			log.trace(exception.toString());
		}
		// Only these statuses are end states. None is included, so reset() and clearing a user
		// skip also run the cleanup. Paused, Running and the skip statuses do not.
		if ((stepStatus == StepStatus.Failed) ||
			(stepStatus == StepStatus.TimedOut) ||
			(stepStatus == StepStatus.Done) ||
			(stepStatus == StepStatus.Aborted) ||
			(stepStatus == StepStatus.None))
		{
				// stopStep runs before the timer is cancelled, as its contract states.
				stopStep();
				
				if (!getStepInstruction().isEmpty() && (uiHandler != null)) {
					if (uiHandler.hideInstruction())
						log.trace("Hide instruction for step [{}]: [{}]", getStepName(), getStepInstruction());
					else
						log.warn("Could not hide instruction for step [{}]: [{}]", getStepName(), getStepInstruction());
				}
				
				cancelTimeoutTimer();
		}
		// Listeners hear every status change, end state or not. For end states this happens after
		// the cleanup above.
		if (stepStatusChangeListener != null)
			stepStatusChangeListener.notifyStepStatusChange(this, stepStatus, exception);
	}

	/**
	 * Called when the timeout timer expires. Sets the step status to TimedOut.
	 * Meant to be overridden in concrete classes if any specific timeout 
	 * actions are necessary.
	 */
	protected void doTimeoutAction() {
		// Because TimedOut is an end state, this runs stopStep and cancels the timer.
		changeStepStatus(StepStatus.TimedOut);
	}

	/**
	 * Cancel any running timeout timer and start a new one.
	 * 
	 * @param timeoutInterval in seconds
	 */
	protected final void restartTimeoutTimer(int timeoutInterval) {
		// Cancelling first keeps at most one timer per step.
		cancelTimeoutTimer();
		startTimeoutTimer(timeoutInterval);
	}
	
	/**
	 * Start a timeout timer which calls doTimeoutAction() when it expires.
	 * While the step is paused, the timeout action is held back. The timer 
	 * is cancelled by changeStepStatus() when the step reaches an end state.
	 * 
	 * @param timeoutInterval in seconds
	 */
	protected final void startTimeoutTimer(int timeoutInterval) {
		
		// A zero or negative interval starts no timer. After restartTimeoutTimer this simply
		// leaves the step untimed.
		if (timeoutInterval <= 0) {
			log.debug("Cannot start timeout timer with timeoutInterval [{}]", timeoutInterval);
			return;
		}
		
		// Assigning here does not cancel a timer that is already running. Use restartTimeoutTimer
		// when one may exist.
		timeoutTimer = executor.schedule(new Runnable() {
				@Override
				public void run() {
					// While paused, the timeout is held back rather than extended. If the interval
					// has already elapsed, it fires as soon as the step leaves Paused. An
					// interrupt (timer cancelled) ends this wait without the timeout action.
					while (getStepStatus() == StepStatus.Paused) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException ex) {
							log.debug("Timer sleep interrupted in Sequence Step [{}]", getStepName());
							return;
						}
					}
					synchronized (SequenceStepCommon.this) {
						if (!Thread.currentThread().isInterrupted())
							doTimeoutAction();
					}
				}
			}, timeoutInterval, TimeUnit.SECONDS);
	}

	/**
	 * Use this method to cancel any running timeout timer. 
	 */
	protected final void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			// Passing true interrupts the task if it is already running, for instance while it
			// waits out a pause.
			timeoutTimer.cancel(true);
			timeoutTimer = null;
		}
	}

	protected final int getRemainingTimerDelay() {
		// Example: a 10-second timer started 3 seconds ago gives about 7000. With no timer, or
		// once it is cancelled or has fired, the result is 0.
		if ((timeoutTimer != null) && 
			!timeoutTimer.isCancelled() &&
			!timeoutTimer.isDone())
			return (int)timeoutTimer.getDelay(TimeUnit.MILLISECONDS);
		return 0;
	}

	/**
	 * A lightweight wrapper class for a matching filter together with the 
	 * timestamp and row number of the telegram it matched.
	 */
	protected class MatchingFilterFeedback {
		private ProtocolPartFilter filter;
		private long timestamp;
		private int telegramRowNo;
		
		MatchingFilterFeedback(ProtocolPartFilter filter, long timestamp, int telegramRowNo) {
			this.filter = filter;
			this.timestamp = timestamp;
			this.telegramRowNo = telegramRowNo;
		}
		
		public ProtocolPartFilter getFilter() {
			return filter;
		}
		
		public int getTelegramRowNo() {
			return telegramRowNo;
		}
		
		public long getTimestamp() {
			return timestamp;
		}
	}
}
