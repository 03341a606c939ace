/*
 * Shows a message dialog through showUserMessage, with an optional success icon and an optional
 * close timeout. runComponent records the start time before the dialog opens and resets it to zero
 * afterwards. Meanwhile getEstimatedTimeAgain, which can be called from another thread, reads that
 * time to report how much of the timeout is left. Both sides synchronize on the instance so they
 * see a consistent timeoutStartTime.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayUserMessage extends SequenceStepComponent {
	private static Logger log=LoggerFactory.getLogger(DisplayUserMessage.class);
	private final static String
			MSG="msg",
			TITLE="title",
			ICON="icon",
			TIMEOUT="timeout_ms";
	private final static String iconPath="/com/belrarix/amm/client/scripting/gui/resources/";
	protected final static String COMPONENT_NAME="Display User Message";

	public DisplayUserMessage(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put(MSG,"Message to display to the ##SubstituteId##.");
		inputArgsMap.put(TITLE,"Info");
		inputArgsMap.put(ICON,"success");
		inputArgsMap.put(TIMEOUT,"0");
	}

	@Override
	public String getHelpText() {
		return "Displays a message to user,\n optionally with a success icon\n and a message close timeout.\n Updates its Estimated Time Again runtime";
	}

	@Override
	protected boolean dependsOnUserInput() {
		return true;
	}

	@Override
	public synchronized int getEstimatedTimeAgain() {
		if(getSubstituteTextRepos()==null)
			return super.getEstimatedTimeAgain();
		long remainingTime;
		try {
			int timeoutTime=getArgValue(TIMEOUT,false,false);
			if(timeoutTime==0)
				return super.getEstimatedTimeAgain();
			// With a 5000 ms timeout that started 2000 ms ago, this gives 3000. When no dialog is
			// open, timeoutStartTime is 0, so the result is far below zero and the full timeout is
			// reported.
			remainingTime=timeoutStartTime+timeoutTime-System.currentTimeMillis();
			if(remainingTime<0)
				remainingTime=timeoutTime; //Not running, report the full timeout
		} catch(SequenceException ex) {
			return super.getEstimatedTimeAgain();
		}
		//Cast should be okay, if for some crazy reason we have a long value.. time is irrelevant then.
		return (int)remainingTime;
	}

	/**
	 * Set only while showUserMessage is running; zero means no dialog is open.
	 */
	private long timeoutStartTime=0;
	private synchronized void setStartTimeoutTime() {
		timeoutStartTime=System.currentTimeMillis();
	}

	@Override
	public void runComponent() throws SequenceException {
		log.debug("Writing " + inputArgsMap.get(MSG));
		String msg=getArgText(MSG);
		// The regex matches a literal backslash followed by n. The replacement is a
		// backslash-escaped newline, so a typed "\n" in msg becomes a real line break.
		msg=msg.replaceAll("\\\\n", "\\\n");
		String title=getArgText(TITLE);
		int timeout=getArgValue(TIMEOUT, false, false);
		String icon=getArgText(ICON);
		ImageIcon imgIcon=null;
		// The comparison is case-insensitive; any value other than "success" shows no icon.
		if(icon.toLowerCase().equals("success"))
			imgIcon=new ImageIcon(getClass().getResource(iconPath+"done.png"));
		setStartTimeoutTime();
		showUserMessage(title,msg,imgIcon,timeout);
		// Resetting after the dialog returns makes later time estimates fall back to the full
		// timeout.
		synchronized(this) { timeoutStartTime=0; }
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.EndOfStep;
	}

}
