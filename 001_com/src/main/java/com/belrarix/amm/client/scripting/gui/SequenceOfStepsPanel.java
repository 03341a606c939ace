/*
 * Renders one sequence as a row with a status icon, name, HTML description, remaining post-delay
 * in seconds and a looping marker, and recolours the row to show selection. Run events may arrive
 * on any thread. Each one is queued to the event dispatch thread, where updateGUI maps it to an
 * icon, and only then is the optional change listener told. The icon name last loaded is cached so
 * that repeated events do not reload the same image, and reset clears that cache. The completed
 * flag is only stored for callers; nothing in the panel reads it.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the panel that shows one sequence of steps with an image,
 * sequence name, and sequence description. In addition this panels is also
 * responsible for showing when a step or set of steps is selected This is done
 * by changing the background and foreground color. The panel also changes its
 * status icon based on where in processing of the script file it
 * currently is.
 */
public class SequenceOfStepsPanel extends javax.swing.JPanel implements ISequenceRunner.SequenceRunEventListener {
	/**
	 * Called once per run event, on the event dispatch thread, after the icon and tooltip have
	 * been updated.
	 */
	public interface IPanelChangeListener {
		public void panelUpdated(SequenceOfStepsPanel panel);
	}

	/**
	 * Classpath folder that icon file names are appended to before the resource lookup.
	 */
	private static final String iconPath = "/com/belrarix/amm/client/scripting/gui/resources/";

	private static Logger log = LoggerFactory.getLogger(SequenceOfStepsPanel.class);

	private SequenceOfSteps sequenceOfSteps;
	private boolean isSelected;
	private boolean isCompleted = false;
	private IPanelChangeListener changeListener = null;

	private javax.swing.JLabel lblLooping;
	private javax.swing.JLabel lblSequenceDescription;
	private javax.swing.JLabel lblSequenceName;
	private javax.swing.JLabel lblSequencePostDelay;
	private javax.swing.JLabel lblStatus;

	/** Creates new form SequenceOfStepsPanel */
	public SequenceOfStepsPanel(final String name, final String description) {
		// A post delay of -1 hides the delay label from the start.
		this(name, description, -1);
	}

	/** Creates new form SequenceOfStepsPanel */
	public SequenceOfStepsPanel(final String name, final String description, final int postDelay) {
		// Labels must exist before setContent, setSelected and setLooping touch them.
		initComponents();
		setContent(name, description, postDelay);
		setSelected(false);
		setLooping(false);
	}

	public void setPanelChangeListener(final IPanelChangeListener listener) {
		this.changeListener = listener;
	}

	private void showRemaingDelay(final boolean show) {
		lblSequencePostDelay.setVisible(show);
	};

	/**
	 * A value of zero or more shows the label: 5 becomes "5s". A negative value still sets the
	 * text (for example "-1s") but hides the label.
	 */
	public final void updateRemainingDelay(final int delay) {
		lblSequencePostDelay.setText(delay + "s");

		showRemaingDelay(delay >= 0);
	}

	public final void setContent(final String name, final String description, final int postDelay) {
		this.setName(name);
		// After setName(null) getName returns null, so the row falls back to a fixed placeholder
		// name.
		if (null == this.getName()) {
			this.setName("Noname sequence");
		}

		this.lblSequenceName.setText(getName());

		// The HTML wrapper makes the label wrap long descriptions instead of cutting them to one
		// line.
		if (description == null) {
			this.lblSequenceDescription.setText("<html>" + "No description given" + "</html>");
		} else {
			this.lblSequenceDescription.setText("<html>" + description + "</html>");
		}
		updateRemainingDelay(postDelay);
	}

	public final void setLooping(final boolean looping) {
		this.lblLooping.setVisible(looping);
	}

	/**
	 * The looping state is just the label's visibility; there is no separate field to keep in
	 * sync.
	 */
	public boolean isLooping() {
		return this.lblLooping.isVisible();
	}

	/**
	 * Clears the icon, its cached name and the tooltip only; the selection and completed flags
	 * are kept.
	 */
	public void reset() {
		log.trace("Resetting step GUI for step [{}]", getName());

		this.lblStatus.setIcon(null);
		// Clearing the cached name forces the next updateGUI to load the icon again, even for the
		// same event.
		this.currentIconName = null;
		this.lblStatus.setToolTipText("");
	}

	/**
	 * Uses platform highlight colours when selected and normal control colours otherwise. Only the
	 * panel, status, name and description are recoloured; the delay and looping labels keep their
	 * colours.
	 */
	public final void setSelected(final boolean isSelected) {
		final Color bgndColor = isSelected ? SystemColor.textHighlight : SystemColor.control;
		final Color txtColor = isSelected ? SystemColor.textHighlightText : SystemColor.textText;

		setBackground(bgndColor);
		lblStatus.setBackground(bgndColor);
		lblSequenceDescription.setBackground(bgndColor);
		lblSequenceName.setBackground(bgndColor);

		setForeground(txtColor);
		lblStatus.setForeground(txtColor);
		lblSequenceDescription.setForeground(txtColor);
		lblSequenceName.setForeground(txtColor);

		this.isSelected = isSelected;
	}

	/**
	 * One-way: this class never sets the flag back to false, and reset leaves it alone.
	 */
	public final void setCompleted() {
		isCompleted = true;
	}

	public final boolean isCompleted() {
		return isCompleted;
	}

	public final boolean isSelected() {
		return isSelected;
	}

	/**
	 * Builds a GroupLayout with a 34-pixel status column, a 272-pixel name/description column and
	 * a 58-pixel delay/looping column. The status label is 54 pixels high, matching the panel's
	 * minimum height.
	 */
	private void initComponents() {
		lblSequenceName = new javax.swing.JLabel();
		lblSequenceDescription = new javax.swing.JLabel();
		lblStatus = new javax.swing.JLabel();
		lblSequencePostDelay = new javax.swing.JLabel();
		lblLooping = new javax.swing.JLabel();

		setMinimumSize(new java.awt.Dimension(150, 54));

		// AWT style 1 is bold; the description uses 2 (italic) and looping uses 3 (bold italic).
		lblSequenceName.setFont(new java.awt.Font("Tahoma", 1, 11));
		lblSequenceName.setHorizontalAlignment(SwingConstants.LEFT);
		lblSequenceName.setText("SequenceName");
		lblSequenceName.setMaximumSize(new java.awt.Dimension(100, 14));
		lblSequenceName.setName("lblSequenceName");
		lblSequenceName.setPreferredSize(new java.awt.Dimension(100, 14));

		lblSequenceDescription.setFont(new java.awt.Font("Tahoma", 2, 11));
		lblSequenceDescription.setText("SequenceDescription");
		lblSequenceDescription.setName("lblSequenceDescription");

		lblStatus.setHorizontalAlignment(SwingConstants.LEFT);
		lblStatus.setName("lblStatus");

		lblSequencePostDelay.setFont(new java.awt.Font("Tahoma", 1, 11));
		lblSequencePostDelay.setHorizontalAlignment(SwingConstants.LEFT);
		lblSequencePostDelay.setText("Delay");
		lblSequencePostDelay.setMaximumSize(new java.awt.Dimension(100, 14));
		lblSequencePostDelay.setName("lblSequencePostDelay");
		lblSequencePostDelay.setPreferredSize(new java.awt.Dimension(100, 14));

		lblLooping.setFont(new java.awt.Font("Tahoma", 3, 11));
		lblLooping.setHorizontalAlignment(SwingConstants.LEFT);
		lblLooping.setText("Looping");
		lblLooping.setMaximumSize(new java.awt.Dimension(100, 14));
		lblLooping.setName("lblLooping");
		lblLooping.setPreferredSize(new java.awt.Dimension(100, 14));

		final GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
						.addGap(6, 6, 6)
						.addGroup(
								layout.createParallelGroup(Alignment.LEADING)
										.addComponent(lblSequenceDescription, GroupLayout.DEFAULT_SIZE, 272,
												Short.MAX_VALUE)
										.addComponent(lblSequenceName, GroupLayout.PREFERRED_SIZE, 272,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(Alignment.LEADING)
										.addComponent(lblSequencePostDelay, GroupLayout.PREFERRED_SIZE, 58,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(lblLooping, GroupLayout.PREFERRED_SIZE, 58,
												GroupLayout.PREFERRED_SIZE)).addGap(66, 66, 66)));
		layout.setVerticalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addGroup(
										layout.createParallelGroup(Alignment.LEADING)
												.addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 54,
														GroupLayout.PREFERRED_SIZE)
												.addGroup(
														layout.createSequentialGroup()
																.addGap(4, 4, 4)
																.addGroup(
																		layout.createParallelGroup(Alignment.BASELINE)
																				.addComponent(lblSequenceName,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						lblSequencePostDelay,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE))
																.addGap(11, 11, 11)
																.addGroup(
																		layout.createParallelGroup(Alignment.BASELINE)
																				.addComponent(lblSequenceDescription,
																						GroupLayout.PREFERRED_SIZE, 25,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(lblLooping,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE))))
								.addContainerGap()));
		lblSequencePostDelay.getAccessibleContext().setAccessibleName("postDelay");
	}

	/**
	 * Name of the icon now on lblStatus, used to skip reloading an image that is already shown.
	 */
	private String currentIconName = null;

	/**
	 * Running, Completed and TimedOut each get their own icon. Failed, Aborted and
	 * FailedDoOnFailure share the error icon, and any other event clears the icon. The tooltip is
	 * always set to the event name, even when loading the icon failed.
	 */
	public void updateGUI(final SequenceRunEvent event) {
		lblStatus.setText("");

		String iconName = null;
		try {

			switch (event) {
				case Running:
					iconName = "processing.png";
					break;
				case Completed:
					iconName = "done.png";
					break;
				case TimedOut:
					iconName = "timeout.png";
					break;
				case Failed:
					iconName = "error.png";
					break;
				case Aborted:
					iconName = "error.png";
					break;
				case FailedDoOnFailure:
					iconName = "error.png";
					break;
				default:
					break;
			}

			if (iconName != null) {
				// The same icon as last time is only logged, so repeated Running events do not
				// reload the image.
				if (currentIconName != null && currentIconName.equals(iconName)) {
					log.trace("Updating panel [" + getName() + "] to event [{}]. Icon was already [{}]", event, iconName);
				} else {
					log.trace("Updating panel [" + getName() + "] to event [{}] with icon [{}]", event, iconName);
					// A missing resource makes this throw. The catch then clears the icon and
					// tooltip, and currentIconName is cleared as well.
					lblStatus.setIcon(new ImageIcon(getClass().getResource(iconPath + iconName)));
				}
			} else {
				log.trace("Updating panel [" + getName() + "] to event [{}] with null icon", event);
				lblStatus.setIcon(null);
			}
			// Only reached when no exception was thrown, so after a failed load the cache stays as
			// reset left it, which is null.
			currentIconName = iconName;

		} catch (final Exception iconExp) {
			log.error(
					"Failed updating Sequence Of Steps [" + getName() + "] icon based on event ["
							+ event + "]:", iconExp);
			// Clears the partly updated icon, its cached name and the tooltip; the tooltip is then
			// set again after the catch.
			reset();
		}
		lblStatus.setToolTipText(event.toString());
	}

	private void panelUpdated() {
		if (changeListener != null) {
			this.changeListener.panelUpdated(this);
		}
	}

	/**
	 * May be called from the runner's thread; all Swing work is moved to the event dispatch
	 * thread.
	 */
	@Override
	public void notifySequenceRunEvent(final SequenceRunEvent event, final ISequenceStep currentStep,
			final SequenceException eventException) {
		// Process event in UI thread
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The GUI is updated first so that the listener sees the new icon and tooltip.
				SequenceOfStepsPanel.this.updateGUI(event);
				SequenceOfStepsPanel.this.panelUpdated();
			}
		});
	}
}
