/*
 * Shows sequence-step messages, confirmations, input prompts and instruction pop-ups through Swing
 * dialogs. The timed message variant keeps its dialog and close timer in fields while the dialog
 * is open, and clears both once it returns. The instruction pop-up is created and closed only
 * inside tasks queued on the event dispatch thread. Because of that queue, a show followed by a
 * hide runs in the order the calls were made.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.SequenceException;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a pop-up GUI interface
 * 
 */
public class PopUpStepUserInterface implements ISequenceStepUserInterface {
	private static Logger log = LoggerFactory
			.getLogger(PopUpStepUserInterface.class);

	/**
	 * Dialog of the timed message currently on screen, or null when none is open; the close timer
	 * reads it.
	 */
	private JDialog dialog = null;
	/**
	 * Timer that hides the timed message dialog; non-null only while such a dialog is showing.
	 */
	private Timer dialogTimer = null;
	/**
	 * Owner component for every dialog; while null, Swing centres dialogs on the screen.
	 */
	private Component parent = null;
	/**
	 * The one open instruction pop-up, or null; read and written only on the event dispatch
	 * thread.
	 */
	private StepInstructionPopup instructionPopup;

	public void setParent(Component parent) {
		this.parent = parent;
	}

	@Override
	public boolean showUserMessage(String title, String msg, boolean isError) {
		JOptionPane.showMessageDialog(parent, msg, title,
				isError ? JOptionPane.ERROR_MESSAGE
						: JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	@Override
	public boolean showUserMessage(String title, String msg,
			ImageIcon imgIcon, int continueTimeout) {
		JOptionPane pane = new JOptionPane(msg, JOptionPane.INFORMATION_MESSAGE,JOptionPane.DEFAULT_OPTION,imgIcon);
		// The dialog from createDialog is modal, so showing it below blocks this call until the
		// dialog is hidden.
		dialog = pane.createDialog(parent, title);

		// The Swing Timer delay is in milliseconds, and zero means the dialog stays until the user
		// closes it. For example, 5000 hides it after five seconds; the timer fires on the event
		// dispatch thread.
		if (continueTimeout != 0) {
			// Start timer that will close the dialog
			dialogTimer = new Timer(continueTimeout, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (dialog != null)
						dialog.setVisible(false);
				}
			});
			dialogTimer.start();
		}
		// Blocks until the user dismisses the dialog or the timer hides it.
		dialog.setVisible(true);

		// Stops the timer so it does not fire again after this call has returned.
		if (dialogTimer != null) {
			// Closed
			dialogTimer.stop();
			dialogTimer = null;
		}
		dialog.dispose();
		dialog = null;
		return true;
	}
	
	@Override
	public boolean showInstruction(String title, String msg, ImageIcon imgIcon) {
		showInstructionPopup(title, msg, imgIcon);
		return true;
	}

	@Override
	public boolean hideInstruction() {
		closeInstructionPopup();
		return true;
	}

	@Override
	public boolean getUserConfirmation(String msg, String title)
			throws SequenceException {
		int result = JOptionPane.showConfirmDialog(parent, getTextArea(msg),
				title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Any answer other than Yes, including closing the window, counts as refusal.
		return result == JOptionPane.YES_OPTION ? true : false;
	}

	@Override
	public String getUserInput(String msg, String title,
			String initialSelectionValue) throws SequenceException {
		// Passing no selection values makes this a free-text field prefilled with
		// initialSelectionValue; JOptionPane returns null on cancel.
		return (String) JOptionPane.showInputDialog(parent, msg, title,
				JOptionPane.QUESTION_MESSAGE, null, null, initialSelectionValue);
	}

	/**
	 * A read-only, transparent text area lets multi-line messages keep their line breaks and blend
	 * into the dialog background.
	 */
	private JTextArea getTextArea(String text) {
		JTextArea textArea = new JTextArea();
		textArea.setText(text);
		textArea.setEditable(false);
		textArea.setOpaque(false);
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 11));
		return textArea;
	}

	/**
	 * Note: Interrupting is not supported; the call is only logged.
	 */
	@Override
	public void interrupt() {
		log.trace("Interrupting the Pop-up Step User Interface is not supported");
	}
	
	private void showInstructionPopup(final String title, final String instruction, final ImageIcon instructionImage) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Allows only one pop-up at a time: a second show while one is open is ignored. A
				// null or empty instruction shows nothing.
				if (instructionPopup == null && instruction!= null && !instruction.isEmpty()) {
					instructionPopup = new StepInstructionPopup(title,instruction,instructionImage);
				} 
			}
		});
	}
	
	private void closeInstructionPopup() {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// Hiding when nothing is open does nothing.
				if (instructionPopup != null) {
					instructionPopup.close();
					instructionPopup = null;
				} 
			}
		});
	}

}
