/*
 * Turns sequence-runner, step-status and logger events into error messages shown through the user
 * interface handler passed to the constructor. Step status changes Aborted, Failed and TimedOut
 * are mapped onto run events and routed through notifySequenceRunEvent, so both listener paths
 * share one message format. Only timeouts, failures and three logger failure events produce a
 * message; all other events are just trace-logged.
 */
package com.belrarix.amm.client.scripting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete handler class for events produced by ISequenceLogger and 
 * ISequenceRunner instances. It will show warning and error messages 
 * using a specified ISequenceStepUserInterface.
 * 
 * @see com.belrarix.amm.client.scripting.ISequenceStepUserInterface 
 * 
 */
public class SimpleSequenceEventHandler implements ISequenceRunner.SequenceRunEventListener,
		ISequenceStep.StepStatusChangeListener, ISequenceLogger.SequenceLoggerEventListener {

	private static Logger log = LoggerFactory
			.getLogger(SimpleSequenceEventHandler.class);

	/**
	 * Used as the heading of every message box; setTitle affects only messages shown afterwards.
	 */
	private String title = "Sequence Message";
	private ISequenceStepUserInterface uiHandler;

	public SimpleSequenceEventHandler(ISequenceStepUserInterface uiHandler) {
		this.uiHandler = uiHandler;	
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event,
			ISequenceStep step, SequenceException ex) {

		log.trace(	"Received sequence run event [{}] with step [{}]", 
					event, (step != null ? step.getStepName() : null));

		// The TimedOut and failure cases read the step name, so callers must pass a non-null step
		// for these events.
		switch (event) {
		case TimedOut:
			showUserMessage("Step [" + step.getStepName() + "] has timed out",
					true);
			break;
		case FailedDoOnFailure:
		case Failed:
			String failMsg = (ex == null ? "" : ex.getMessage());
			// Failures whose exception is marked as caused by the user are only logged at debug
			// level and never shown.
			if (ex != null && (ex.isCausedByUser() == true)) {
				log.debug("User caused failure - don't display to user");
				break;
			}
			showUserMessage("Step [" + step.getStepName()
					+ "] has failed. " + failMsg, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyStepStatusChange(ISequenceStep step, ISequenceStep.StepStatus status,
			SequenceException ex) {
		log.trace("Received single step status [{}] from step [{}]", status,
				(step != null ? step.getStepName() : null));
		// Aborted is mapped too, but the default case of notifySequenceRunEvent ignores it, so an
		// aborted step shows no message.
		ISequenceRunner.SequenceRunEvent runEvent = null;
		switch (status) {
		case Aborted:
			runEvent = ISequenceRunner.SequenceRunEvent.Aborted;
			break;
		case Failed:
			runEvent = ISequenceRunner.SequenceRunEvent.Failed;
			break;
		case TimedOut:
			runEvent = ISequenceRunner.SequenceRunEvent.TimedOut;
			break; 
		default:
			break;
		}
		if (runEvent != null)
			notifySequenceRunEvent(runEvent, step, ex);
	}

	@Override
	public void notifySequenceLoggerEvent(ISequenceLogger.SequenceLoggerEvent event) {
		log.trace("Received sequence logger event [{}]", event);
		
		switch (event) {
		case TelegramLogClearFailed:
		case TelegramLogSaveFailed:
		case ExecutionLogSaveFailed:
			showUserMessage("Sequence logger failed with event [" + event + "] has failed. ", true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Without a handler the message is dropped after logging an error, rather than throwing.
	 */
	private void showUserMessage(String msg, boolean isError)
	{
		if (uiHandler == null) {
			log.error("No ISequenceStepUserInterface has been set");
			return;
		}
		uiHandler.showUserMessage(title, msg, isError);
	}
}
