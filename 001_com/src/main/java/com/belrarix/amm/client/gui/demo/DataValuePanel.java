/*
 * Shows one labelled value that changes as matching telegrams arrive. setConfiguration turns the
 * configuration's newline-separated receive filters into a ProtocolPartFilter, and start registers
 * that filter with the shared TelegramReceiver. handleMatchingFilter then formats each match
 * through the configuration, colors the text field, optionally plays a sound and tells the update
 * listener. stop unregisters the filter, and both setConfiguration and start call it first so a
 * panel does not leave an older registration behind.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.amm.client.IFilteredTelegramHandler;
import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.client.sound.SoundFilePlayback;
import com.belrarix.protocol.ProtocolPartFilter;

import java.awt.Color;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataValuePanel
	extends JPanel
	implements IFilteredTelegramHandler {

  private static final Logger log = LoggerFactory.getLogger(DataValuePanel.class);

	/**
	 * Told after every displayed change; PanelDemo uses it to repaint this panel's list row.
	 */
	private IPanelDemo.IPanelUpdateListener updateListener = null; 
	private DataValueConfiguration configuration = null;
	/**
	 * Null until setConfiguration succeeds, and reset to null on any rejected configuration, which
	 * makes start return false.
	 */
	private ProtocolPartFilter myFilter = null;

	public DataValuePanel() {
		initComponents();
	}

	public void setUpdateListener(IPanelDemo.IPanelUpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	public boolean setConfiguration(DataValueConfiguration configuration) {
		// Unregistering before the field is cleared matters, otherwise this panel would lose its
		// reference to a filter that is still registered.
		stop();
		myFilter = null;

		this.configuration = configuration;
		if (configuration == null) {
			return false;
		}

		// The label is set before the filter checks, so a configuration without usable filters
		// still shows its text but returns false.
		lblDataText.setText(configuration.getDataText());

		String receiveFilters = configuration.getReceiveFilters();
		if (receiveFilters == null || receiveFilters.isEmpty()) {
			return false;
		}

		String[] interpretedTexts;
		// When a repository is attached, substitute ids inside the filters are replaced with their
		// texts before the split into lines.
		if (configuration.getSubstituteTextRepos() != null) {
			String cleanedReceiveFilters = SubstituteText.substituteIdsWithTexts(
				receiveFilters,	configuration.getSubstituteTextRepos().getSubstituteTexts()	);
			interpretedTexts = cleanedReceiveFilters.split("\n");
		}
		else {
			interpretedTexts = receiveFilters.split("\n");
		}

		myFilter = new ProtocolPartFilter("DataValuePanel: " + configuration.getDataText());
		for (String interpretedText : interpretedTexts) {
			// One invalid line rejects the whole configuration. For example, with three lines
			// where the second fails, no filter remains at all, not a filter holding only the
			// first line.
			if (myFilter.addInterpretedText(interpretedText, "") == null) {
        log.warn("Invalid receive filter: " + interpretedText);
				myFilter = null;
				return false;
			}
		}

		return true;
	}

	public boolean start() {
		stop();

		// Registration needs both a configuration and a successfully built filter. The value field
		// is blanked and reset to black on white as the panel starts.
		if (configuration != null && myFilter != null) {
			TelegramReceiver.getInstance().addFilter(myFilter, this);
			setValueText("", null, null);
			return true;
		}

		return false;
	}

	public void stop() {
		// Removing only when the receiver has the filter lets stop be called repeatedly or before
		// start without effect.
		if (myFilter != null && TelegramReceiver.getInstance().hasFilter(myFilter)) {
			TelegramReceiver.getInstance().removeFilter(myFilter);
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel lblDataText;
	private javax.swing.JTextField txtDataValue;
	// End of variables declaration//GEN-END:variables

	private void initComponents() {//GEN-BEGIN:initComponents

		lblDataText = new javax.swing.JLabel();
		txtDataValue = new javax.swing.JTextField();

		lblDataText.setFont(new java.awt.Font("Dialog", 1, 14)); // NOI18N
		lblDataText.setText("<Data Text>");
		lblDataText.setName("lblDataText"); // NOI18N

		txtDataValue.setEditable(false);
		txtDataValue.setFont(new java.awt.Font("Dialog", 1, 14)); // NOI18N
		txtDataValue.setName("txtDataValue"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblDataText, javax.swing.GroupLayout.PREFERRED_SIZE, 229, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(txtDataValue, javax.swing.GroupLayout.DEFAULT_SIZE, 219, Short.MAX_VALUE)
					.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(lblDataText)
						.addComponent(txtDataValue, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	@Override
	public String getCallbackId() {
		if (myFilter != null) {
			return myFilter.getFilterName();
		}
		return "DataValuePanel";
	}

	@Override
	public void handleMatchingFilter(
		final ProtocolPartFilter filter,
		long timestamp,
		int telegramRowNo
	) {

		// Colors are read only after the update, so they belong to this match rather than to the
		// previous one.
		String text = configuration.getUpdatedValue(filter.getMatch());
		Color backgroundColor = configuration.getBackgroundColor();
    Color foregroundColor = configuration.getForegroundColor();
		// A null text leaves the previous value and colors on screen and does not notify the
		// listener, but the sound step below still runs.
		if (text == null) {
			log.warn("Failed to get updated text for DataValuePanel {}", configuration.getDataText());
		}
		else {
			setValueText(text, backgroundColor, foregroundColor);
		}

		String soundTxt = configuration.getSoundToPlay();
		if (soundTxt != null) {
			try {
				// The text must exactly match a Sound constant name. Any other text throws
				// IllegalArgumentException, which is logged and otherwise ignored.
				SoundFilePlayback.Sound sound = SoundFilePlayback.Sound.valueOf(soundTxt);
				SoundFilePlayback playback = new SoundFilePlayback(sound);
				playback.play();
			}
			catch (IllegalArgumentException e) {
				log.warn("Invalid sound [" + soundTxt + "]", e);
			}
			catch (LineUnavailableException | UnsupportedAudioFileException | IOException ex) {
				log.warn("Failure playing sound [" + soundTxt + "]: ", ex);
			}
		}
	}

	/**
	 * Null colors fall back to a white background and black text, so a null from the formatter
	 * clears colors left by an earlier match.
	 */
	private void setValueText(String text, Color backgroundColor, Color foregroundColor) {
		txtDataValue.setText(text);
    if (backgroundColor != null) {
      txtDataValue.setBackground(backgroundColor);
    }
    else {
      txtDataValue.setBackground(Color.WHITE);
    }
    if (foregroundColor != null) {
      txtDataValue.setForeground(foregroundColor);
    }
    else {
      txtDataValue.setForeground(Color.BLACK);
    }

		if (updateListener != null) {
			updateListener.panelUpdated(DataValuePanel.this);
		}
	}
}
