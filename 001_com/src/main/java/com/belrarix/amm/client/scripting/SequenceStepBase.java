package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.amm.client.scripting.component.SequenceStepComponent;
import com.belrarix.amm.client.scripting.component.SequenceStepComponent.RunCondition;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartFilter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SequenceStepBase extends SequenceStepCommon {

	private static Logger log = LoggerFactory.getLogger(SequenceStepBase.class);

	@XStreamOmitField
	private ProtocolPartFilter filterInUse = null;
	@XStreamOmitField
	private MatchingFilterFeedback filterFeedback = null;
	/**
	 * Default is to transmit once and then wait for a reply, with no retransmissions.
	 */
	private boolean transmitBeforeReceive = true;
	private int maxRetransmissions = 0;
	@XStreamOmitField
	private int transmitCounter = 0;

	public SequenceStepBase() {
		this(null, null);
	}

	public SequenceStepBase(String name, String description) {
		super(name, description);
	}

	public final int getMaxRetransmissions() {
		return maxRetransmissions;
	}

	public final void setMaxRetransmissions(int maxRetransmissions) {
		log.debug("Max retransmissions set to [{}] in Sequence Step [{}]", Integer.toString(maxRetransmissions), getStepName());
		this.maxRetransmissions = maxRetransmissions;
	}

	public final boolean doTransmitBeforeReceive() {
		return transmitBeforeReceive;
	}

	public final void setTransmitBeforeReceive(boolean transmitBeforeReceive) {
		this.transmitBeforeReceive = transmitBeforeReceive;
	}

	/*
	 * This method returns the telegram to transmit, or null if nothing is to be transmitted. A successful transmit is counted (and the respective method doAfterTransmit() is called)
	 */
	protected IProtocolPart telegramToTransmit() throws SequenceException {
		return null;
	}

	/*
	 * This method is called after successful transmit of the telegram returned in the telegramToTransmit() method above
	 */
	protected void doAfterTransmit() throws SequenceException {
	}

	/*
	 * This method allows for specifying a receive filter
	 */
	protected ProtocolPartFilter getReceiveFilter() throws SequenceException {
		return null;
	}

	/*
	 * This method provides access to information about the telegram that got a match with the filter returned by getReceiveFilter()
	 */
	protected void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
	}

	/*
	 * This method is called last in the step execution. It is called with both a filter-based run and a non-filter based run
	 */
	protected void doFinally() throws SequenceException {
	}

	/**
	 * Before start, e.g. delay 0, timeout 5000, 2 retransmissions, no components: 0 + 5000 * 3 =
	 * 15000 ms. While running with one transmission done: 5000 * (2 + 1 - 1) = 10000 plus the
	 * remaining timer delay. An active step never reports 0; it reports 1000 instead. Any other
	 * status reports 0.
	 */
	@Override
	public int getEstimatedTimeAgain() {
		int timeAgain = 0;
		int fixedTimeLeft = 1000; // 1000 ms

		if ((getStepStatus() == StepStatus.None) || (getStepStatus() == StepStatus.Initializing)) {
			timeAgain = getRemainingStepDelayMillis() + getWaitForTelegramTimeoutMillis() * (getMaxRetransmissions() + 1) + getStepComponentsTimeAgain();
			if (timeAgain == 0)
				timeAgain = fixedTimeLeft;
		} else if ((getStepStatus() == StepStatus.WaitingForTelegram) || (getStepStatus() == StepStatus.Running) || (getStepStatus() == StepStatus.Paused)) {
			if ((getMaxRetransmissions() > 0) && (transmitCounter <= getMaxRetransmissions()))
				timeAgain += getWaitForTelegramTimeoutMillis() * (getMaxRetransmissions() + 1 - transmitCounter);
			timeAgain += getRemainingTimerDelay();
			timeAgain += getStepComponentsTimeAgain();
			if (timeAgain == 0)
				timeAgain = fixedTimeLeft;
		} else {
			// steps in any other status have no time left
		}

		return timeAgain;
	}

	@Override
	public String getEstimatedTimeAgainDescription() {
		StringBuilder res = new StringBuilder();
		// Empty unless waiting with a timeout. Seconds are truncated, so 1999 ms shows as "1
		// seconds".
		if ((getStepStatus() == StepStatus.WaitingForTelegram) && (getTimeoutInterval() > 0)) {
			res.append(getEstimatedTimeAgain() / 1000);
			res.append(" seconds before step [");
			res.append(getStepName());
			res.append("] times out");
		}
		return res.toString();
	}

	@Override
	public final void run() {
		if (isInProgress()) {
			log.warn("Cannot run step [{}] as it is currently running", getStepName());
			return;
		}

		log.debug("Running Sequence Step [{}]", getStepName());

		if (!initStep()) {
			return;
		}

		startStep();

		// Replies are processed on this thread: the receiver only records the match, and this loop
		// polls every 10 ms. An interrupt is only logged, and polling goes on until the status
		// leaves WaitingForTelegram/Paused.
		while ((getStepStatus() == StepStatus.WaitingForTelegram) || (getStepStatus() == StepStatus.Paused)) {
			checkForStepResume(StepStatus.WaitingForTelegram);
			try {
				Thread.sleep(10);
				checkForFilterFeedback();
			} catch (InterruptedException ex) {
				log.debug("Sleep interrupted in Sequence Step [{}]", getStepName());
			}
		}

		cancelTimeoutTimer();

		log.debug("Done runnning Sequence Step [{}]. End status is [{}]", getStepName(), getStepStatus());
	}

	private void startStep() {
		try {
			runStepComponents(null, RunCondition.AfterInit); // take components that is set to run after initialization
			filterInUse = getReceiveFilter();
			// The filter and timeout are set up before transmitting, so a reply that arrives right
			// after transmission can still match.
			if (filterInUse != null) {
				TelegramReceiver.getInstance().addFilter(filterInUse, this);
				int timeoutinterval = getTimeoutInterval();
				if (timeoutinterval > 0) {
					startTimeoutTimer(timeoutinterval);
				}
				// Drops a match from an earlier run so its telegram is not used as transmit
				// context.
				filterFeedback = null;
			}
			transmitCounter = 0;
			if (transmitBeforeReceive && (!transmitTelegram())) {
				return; // failed to transmit telegram
			}
			if (filterInUse != null) {
				changeStepStatus(StepStatus.WaitingForTelegram);
				runStepComponents(null, RunCondition.WaitingForTelegram); // take components that is set to run after transmission (but prior to telegram reception)
				// The step stays in WaitingForTelegram; the run() loop finishes it through
				// checkForFilterFeedback().
				return; //execution will continue in the checkForFilterFeedback() method
			}
			if (!transmitBeforeReceive) { // transmitting after receive requires a receive filter
				throw new SequenceException("Invalid step configuration: Transmit cannot be after receive when no receive filter is set!");
			}
			// Each phase checks status again because a component or hook may have paused, aborted
			// or failed the step.
			if (isInProgress()) {
				runStepComponents(null, RunCondition.EndOfStep); // take components that is set to run in the last phase
			}
			if (isInProgress()) {
				doFinally();
			}
			if (isInProgress()) {
				changeStepStatus(StepStatus.Done);
			} else {
				log.info("Step [{}] is not running and can therefore not be declared Done", getStepName());
			}
		} catch (SequenceException ex) {
			log.info("Failure in step [" + getStepName() + "]", ex);
			changeStepStatus(StepStatus.Failed, ex);
		}
	}

	private boolean transmitTelegram() {
		try {
			IProtocolPart tgToTransmit = telegramToTransmit();
			// A null telegram counts as success without incrementing transmitCounter.
			if ((isInProgress()) && (tgToTransmit != null)) { //if status not Running, then transmission has already been handled, e.g. Pause or Abort was pressed
				IProtocolPart context = null;
				// Once a reply has matched (transmit after receive), the matched telegram is
				// passed as context.
				if (filterFeedback != null) {
					context = filterFeedback.getFilter().getMatch(); // use the match of the received telegram as context
				} // else: no context
				if (transmit(tgToTransmit, context)) {
					transmitCounter++;
					if (isInProgress()) {
						doAfterTransmit(); // in case status is not running, then transmission has already been handled, e.g. Pause or Abort was pressed
					}
				} else {
					return false; // failure to transmit
				}
			}
		} catch (SequenceException ex) {
			log.trace("Failure when attempting to transmit telegram in step [" + getStepName() + "]", ex);
			changeStepStatus(StepStatus.Failed, ex);
			return false;
		}
		return true;
	}

	@Override
	public final synchronized void handleMatchingFilter(ProtocolPartFilter filter, long timestamp, int telegramRowNo) {
		// Called from the receiver. Removing the filter and cancelling the timer keeps only the
		// first match; the match is only stored here.
		cancelTimeoutTimer();
		TelegramReceiver.getInstance().removeFilter(filter);
		log.trace("Received a matching filter in step [{}]", getStepName());
		filterFeedback = new MatchingFilterFeedback(filter, timestamp, telegramRowNo);
		if (!isInProgress()) {
			log.warn("Received incomming telegram even though status is not running in Sequence Step [{}]", getStepName());
		}
	}

	private void checkForFilterFeedback() {
		// While Paused the stored match is held until the step resumes. Switching to Running first
		// stops it from being processed twice.
		if ((filterFeedback != null) && (getStepStatus().equals(StepStatus.WaitingForTelegram))) {
			changeStepStatus(StepStatus.Running);
			try {
				log.trace("Processing matching filter in step [{}]", getStepName());
				runStepComponents(filterFeedback.getFilter(), RunCondition.BeforeReceivedTelegramProcessing); // take components that is set to run in the before receive telegram processing phase
				if (isInProgress()) {
					doAfterReceive(filterFeedback.getFilter(), filterFeedback.getTimestamp(), filterFeedback.getTelegramRowNo());
				}
				if (isInProgress()) {
					runStepComponents(filterFeedback.getFilter(), RunCondition.EndOfStep); // take components that is set to run in the last phase
				}
				// Transmit after receive happens after the EndOfStep components and before
				// doFinally().
				if ((!transmitBeforeReceive) && (isInProgress()) && (!transmitTelegram())) {
					return; // failed to transmit telegram
				}
				if (isInProgress()) {
					doFinally();
				}
				if (isInProgress()) {
					changeStepStatus(StepStatus.Done);
				} else {
					log.info("Step [{}] is not running and can therefore not be declared Done", getStepName());
				}
			} catch (SequenceException ex) {
				log.trace("Failure in step [" + getStepName() + "]", ex);
				changeStepStatus(StepStatus.Failed, ex);
			}
		}
	}

	private int getStepComponentsTimeAgain() {
		// Sums components of every run condition. On SequenceException the sum so far is returned,
		// which is 0 if the list could not be obtained.
		int timeAgain = 0;
		try {
			List<SequenceStepComponent> components = getStepComponentsToRun();
			if (components != null) {
				for (SequenceStepComponent component : components) {
					timeAgain += component.getEstimatedTimeAgain();
				}
			}
		} catch (SequenceException ex) {
			log.warn("Failed getting step components time again");
		}
		return timeAgain;
	}

	private void runStepComponents(ProtocolPartFilter filter, RunCondition runCondition) throws SequenceException {
		List<SequenceStepComponent> components = getStepComponentsToRun();
		if (components != null) {
			for (SequenceStepComponent component : components) {
				if (isInProgress()) {
					if (runCondition == component.getRunCondition()) {
						log.trace("Running component [{}] in step [{}] based on run condition [" + runCondition + "]", component.getComponentName(), getStepName());
						// Each component is wired again before it runs. The filter is null in
						// phases before a reply has matched.
						component.setFilter(filter);
						component.setStepUserInterface(getStepUserInterface());
						component.setSubstituteTextRepos(getSubstituteTextRepos());
						component.setParentStep(this);
						component.setTransmitter(getTransmitter());
						component.setTelegramRepos(getTelegramRepos());
						component.runComponent();
					}
				} else {
					return;
				}
			}
		}
	}

	/*
	 * Use this method for specifying the sequence components of the step. These components will be executed bound to their RunCondition
	 */
	protected List<SequenceStepComponent> getStepComponentsToRun() throws SequenceException {
		return null;
	}

	@Override
	protected void doTimeoutAction() {
		// With 2 retransmissions: first send makes the count 1, then timeouts resend at counts 1
		// and 2, and the timeout at 3 fails the step. That is max + 1 transmissions in all. The
		// timer restarts before the resend.
		if ((getMaxRetransmissions() > 0) && (transmitCounter <= getMaxRetransmissions())) {
			log.debug("Timeout has occurred in step [{}]. Re-transmitting telegram for the [{}] time out of [" + getMaxRetransmissions() + "] allowed retransmissions", getStepName(), transmitCounter);
			int timeoutinterval = getTimeoutInterval();
			if (timeoutinterval > 0) {
				startTimeoutTimer(timeoutinterval); // re-start the timer
			}
			transmitTelegram();
		} else {
			super.doTimeoutAction();
		}
	}

	@Override
	protected void stopStep() {
		// The filter may already have been removed by handleMatchingFilter().
		if ((filterInUse != null) && (TelegramReceiver.getInstance().hasFilter(filterInUse))) {
			TelegramReceiver.getInstance().removeFilter(filterInUse);
		}
		filterInUse = null;
	}
}
