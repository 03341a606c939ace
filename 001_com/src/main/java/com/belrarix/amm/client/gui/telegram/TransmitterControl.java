/*
 * Swing panel that sends one telegram repeatedly: the user enters a repetition count and an
 * interval in milliseconds, and a single button toggles between starting and stopping. The
 * telegram is fetched from an IProtocolPartProvider at click time. Sending is delegated to a
 * TelegramTransmitter wrapped around the IProtocolPartTransmitter passed to
 * setTelegramTransmitter. The button label shows the state: it reads "Stop" while a transmission
 * runs and goes back to "Transmit" after a click or after the transmitter's end-of-transmission
 * callback. setTelegramTransmitter must be called before the first click, because the click
 * handler uses the transmitter without a check; a missing provider is reported in a dialog.
 */
package com.belrarix.amm.client.gui.telegram;

import com.belrarix.amm.client.GenericTransmissionRepeater;
import com.belrarix.amm.client.TelegramTransmitter;
import com.belrarix.amm.client.telegram.IProtocolPartProvider;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmitterControl extends javax.swing.JPanel {
    /**
     * Null until setTelegramTransmitter runs, and every click reads it, so the panel cannot be
     * used before that call.
     */
    private TelegramTransmitter transmitter = null;
	/**
	 * Asked for the telegram on every click that starts a transmission, so the panel sends
	 * whatever the provider offers at that moment.
	 */
	private IProtocolPartProvider telegramProvider;
    private static Logger log = LoggerFactory.getLogger(TransmitterControl.class);
    
    /** Creates new form TransmitterControl */
    public TransmitterControl() {
        initComponents();
    }

	public void setTelegramProvider(IProtocolPartProvider provider) {
		telegramProvider = provider;
	}

    public void setTelegramTransmitter(IProtocolPartTransmitter mt) {
        // Each call wraps the given transmitter in a fresh TelegramTransmitter and drops the
        // reference to any earlier one.
        transmitter = new TelegramTransmitter(mt);
        // The listener resets the label when the transmitter reports that a transmission ended, so
        // the next click starts a new one rather than stopping.
        transmitter.setStatusListener(new GenericTransmissionRepeater.ITransmissionStatusListener() {
            public void transmissionEnded() {
                log.trace("Transmission ended");
                btnTransmit.setText("Transmit");
            }
        });
    }
 
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        textRepetitionCount = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        textIntervalMillis = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        btnTransmit = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        jPanel1.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("Repetition count:");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel1.add(jLabel1, gridBagConstraints);

        // Default count is 0, which the click handler accepts; only negative counts are rejected.
        textRepetitionCount.setText("0");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 44;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        jPanel1.add(textRepetitionCount, gridBagConstraints);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 0);
        add(jPanel1, gridBagConstraints1);

        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel2.setText("Interval:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(jLabel2, gridBagConstraints);

        // Default interval is 1000 ms; the click handler rejects values below 1.
        textIntervalMillis.setText("1000");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 47;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 5);
        jPanel2.add(textIntervalMillis, gridBagConstraints);

        jLabel3.setText("ms");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(jLabel3, gridBagConstraints);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(0, 20, 0, 0);
        add(jPanel2, gridBagConstraints1);

        jPanel3.setLayout(new java.awt.GridBagLayout());

        btnTransmit.setText("Transmit");
        btnTransmit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTransmitActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        jPanel3.add(btnTransmit, gridBagConstraints);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints1.weightx = 1.0;
        add(jPanel3, gridBagConstraints1);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * A click during a running transmission stops it at once. Otherwise validates both fields,
     * then fetches the telegram, then starts or stops.
     */
    private void btnTransmitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTransmitActionPerformed
        // A running transmission is stopped before any field is read, so invalid text in the
        // fields never prevents stopping.
        if (transmitter.isRunning()) {
            transmitter.stop();
            btnTransmit.setText("Transmit");
            return;
        }

        int count;

        try {
            // parseInt throws NumberFormatException for empty text, non-digits or values beyond
            // the int range (for example "abc" or "3000000000"), and the catch below turns that
            // into the "valid number" dialog; "-1" parses and fails the range check instead.
            count = Integer.parseInt(textRepetitionCount.getText());
            if (count < 0) {
                JOptionPane.showMessageDialog(this, "Repeat count must be at least 0");
                return;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Repeat count must be valid number");
            return;
        }

        int interval;

        try {
            // Same two-stage check as the count: "0" parses but fails the 1 ms minimum, while
            // "1.5" fails to parse.
            interval = Integer.parseInt(textIntervalMillis.getText());
            if (interval < 1) {
                JOptionPane.showMessageDialog(this, "Repeat interval must be at least 1");
                return;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Repeat interval must be valid number");
            return;
        }
        
        IProtocolPart t = null;

		// Checked only after both fields pass, so field errors are reported before a missing
		// provider.
		if (telegramProvider == null) {
            JOptionPane.showMessageDialog(this, "Telegramprovider must be supplied!");
			return;
		}
		// A null result is reported to the user and nothing is sent.
		t = telegramProvider.getProtocolPart();
 
        if (t == null) {
            JOptionPane.showMessageDialog(this, "No telegram found!");
            return;
        }

        if (transmitter.isRunning()) {
            transmitter.stop();
            btnTransmit.setText("Transmit");
        } else {
            // The label is set to "Stop" before transmit is called, so if the end callback sets it
            // back to "Transmit" during or right after the call, that value is not overwritten.
            btnTransmit.setText("Stop");

            if (transmitter.transmit(t, count, interval)) {
                log.trace("Delivering telegram to transmitter");
            } else {
                // A false return means nothing started, so the label is reverted and the user is
                // told.
                btnTransmit.setText("Transmit");
                JOptionPane.showMessageDialog(this, "Telegram transmission failed due to an unknown error!!");
            }
        }
    }//GEN-LAST:event_btnTransmitActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnTransmit;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JTextField textIntervalMillis;
    private javax.swing.JTextField textRepetitionCount;
    // End of variables declaration//GEN-END:variables

}
