/*
 * Swing panel that gathers a list of device addresses, two hex file IDs and an erase flag, and
 * turns them into an InitiateOTAUpgradeRequest. The button handlers build the device list. Add
 * parses the address field into an EUI64Address and appends it to a DefaultListModel, creating
 * that model on first use. Remove last and remove all shrink or replace that model. Callers may
 * prefill the file IDs through the two setters, and getInitiateOTAUpgradeRequest then reads every
 * field and rebuilds each listed address from its string form.
 */
package com.belrarix.amm.client.gui.OTAupgrade;

import com.belrarix.amm.client.gui.tools.Verifier;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.amm.gatewayApp.InitiateOTAUpgradeRequest;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.resources.IEEEAddress;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Owns all its child components; every field below is created in initComponents, so they are null
 * until the constructor has run.
 */
public class InitiateOTAUpgradePanel extends JPanel {

    /** Creates new form InitiateOTAUpgradePanel */
    public InitiateOTAUpgradePanel() {
        // Must run first, because the handlers and the public setters and getter all dereference
        // the component fields that this call creates.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Components are created here, then configured, then placed by the GroupLayout at the end
        // of this method.
        txtPrimaryFile = new javax.swing.JTextField();
        txtSecondaryFile = new javax.swing.JTextField();
        lblPrimaryFile = new javax.swing.JLabel();
        lblSecondaryFile = new javax.swing.JLabel();
        chkEraseNvm = new javax.swing.JCheckBox();
        jScrollPane2 = new javax.swing.JScrollPane();
        lstOtaDevices = new javax.swing.JList();
        txtOtaIeeeAddr = new javax.swing.JTextField();
        btnOtaAddDevice = new javax.swing.JButton();
        btnOtaRemoveLast = new javax.swing.JButton();
        btnOtaRemoveAll = new javax.swing.JButton();
        lblNote = new javax.swing.JLabel();

        // The initial text "FFFF" is what getInitiateOTAUpgradeRequest parses when the field is
        // left untouched, giving 65535 through Integer.parseInt with radix 16.
        txtPrimaryFile.setText("FFFF");
        // The InputVerifier is consulted by Swing when focus tries to leave the field, so it
        // checks text typed by the user but not text placed by setPrimaryFileId.
        txtPrimaryFile.setInputVerifier(Verifier.hexVerify(2));
        txtPrimaryFile.setName("txtPrimaryFile"); // NOI18N

        txtSecondaryFile.setText("FFFF");
        txtSecondaryFile.setInputVerifier(Verifier.hexVerify(2));
        txtSecondaryFile.setName("txtSecondaryFile"); // NOI18N

        lblPrimaryFile.setText("Primary File"); // NOI18N
        lblPrimaryFile.setName("lblPrimaryFile"); // NOI18N

        lblSecondaryFile.setText("Secondary File"); // NOI18N
        lblSecondaryFile.setName("lblSecondaryFile"); // NOI18N

        chkEraseNvm.setLabel("Erase NVM");
        chkEraseNvm.setName("chkEraseNvm"); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        // A JList built with no arguments holds an empty read-only model, not a DefaultListModel,
        // which is why every handler below tests the model type before editing it.
        lstOtaDevices.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstOtaDevices.setName("lstOtaDevices"); // NOI18N
        jScrollPane2.setViewportView(lstOtaDevices);

        // This starting text goes through EUI64Address.unmarshall with the flag true when Add
        // device is pressed; the same call and flag are used again when the request is built.
        txtOtaIeeeAddr.setText("0015BC000D00FFFF");
        txtOtaIeeeAddr.setInputVerifier(Verifier.hexVerify(8));
        txtOtaIeeeAddr.setName("txtOtaIeeeAddr"); // NOI18N

        btnOtaAddDevice.setText("Add device");
        btnOtaAddDevice.setName("btnOtaAddDevice"); // NOI18N
        btnOtaAddDevice.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOtaAddDeviceActionPerformed(evt);
            }
        });

        btnOtaRemoveLast.setText("Remove last");
        btnOtaRemoveLast.setName("btnOtaRemoveLast"); // NOI18N
        btnOtaRemoveLast.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOtaRemoveLastActionPerformed(evt);
            }
        });

        btnOtaRemoveAll.setText("Remove All");
        btnOtaRemoveAll.setName("btnOtaRemoveAll"); // NOI18N
        btnOtaRemoveAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOtaRemoveAllActionPerformed(evt);
            }
        });

        // The red note tells the user to enter every hex value most-significant first; the setters
        // convert to that order when told the input is not MSB-first.
        lblNote.setForeground(new java.awt.Color(255, 0, 51));
        lblNote.setText("All MSB!");
        lblNote.setName("lblNote"); // NOI18N

        // The horizontal layout places four columns side by side: the 130-wide device list, the
        // 110-wide address field and buttons, the labels and the checkbox, and the 40-wide file ID
        // fields.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtOtaIeeeAddr, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnOtaAddDevice, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnOtaRemoveLast, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnOtaRemoveAll, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                                .addGap(20,20,20)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(chkEraseNvm)
                                .addComponent(lblSecondaryFile)))
                    .addGroup(layout.createSequentialGroup()
                            .addGap(20,20,20)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(lblNote)
                            .addComponent(lblPrimaryFile))))
                .addGap(3, 3, 3)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtPrimaryFile, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txtSecondaryFile, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // The vertical layout keeps the 120-high list level with the stacked address controls, and
        // puts the file labels and fields 30 pixels below the top so each label lines up with its
        // field.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(txtOtaIeeeAddr, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblNote))
                        .addGap(10, 10, 10)
                        .addComponent(btnOtaAddDevice)
                        .addGap(7, 7, 7)
                        .addComponent(btnOtaRemoveLast)
                        .addGap(7, 7, 7)
                        .addComponent(btnOtaRemoveAll))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(lblPrimaryFile)
                        .addGap(16, 16, 16)
                        .addComponent(lblSecondaryFile)
                        .addGap(18, 18, 18)
                        .addComponent(chkEraseNvm))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(30, 30, 30)
                        .addComponent(txtPrimaryFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10)
                        .addComponent(txtSecondaryFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each click parses the current field text and appends a new entry. The same address can be
     * added more than once, because addElement does not check for duplicates.
     */
    private void btnOtaAddDeviceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOtaAddDeviceActionPerformed
        EUI64Address device = EUI64Address.unmarshall(txtOtaIeeeAddr.getText(), true);
        // On the first add, the read-only default model is replaced by a DefaultListModel; after
        // that, later adds append to the same model.
        if (!(lstOtaDevices.getModel() instanceof DefaultListModel)) {
            lstOtaDevices.setModel(new DefaultListModel());
        }
        ((DefaultListModel) lstOtaDevices.getModel()).addElement(device);

    }//GEN-LAST:event_btnOtaAddDeviceActionPerformed

    private void btnOtaRemoveLastActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOtaRemoveLastActionPerformed

        // If nothing has been added yet, the model is still the initial read-only one, so there is
        // nothing to remove.
        if (!(lstOtaDevices.getModel() instanceof DefaultListModel)) {
            return;
        }
        // The entry removed is the one at the highest index. For example, with 3 entries, index 2
        // goes. An empty model returns early, which avoids remove(-1).
        int size = ((DefaultListModel) lstOtaDevices.getModel()).size();
        if (size < 1) {
            return;
        }
        ((DefaultListModel) lstOtaDevices.getModel()).remove(size - 1);

    }//GEN-LAST:event_btnOtaRemoveLastActionPerformed

    /**
     * Swapping in a fresh empty DefaultListModel clears the list. The other methods still pass
     * their type check afterwards, then see a size of 0.
     */
    private void btnOtaRemoveAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOtaRemoveAllActionPerformed
        lstOtaDevices.setModel(new DefaultListModel());
    }//GEN-LAST:event_btnOtaRemoveAllActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnOtaAddDevice;
    private javax.swing.JButton btnOtaRemoveAll;
    private javax.swing.JButton btnOtaRemoveLast;
    private javax.swing.JCheckBox chkEraseNvm;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblNote;
    private javax.swing.JLabel lblPrimaryFile;
    private javax.swing.JLabel lblSecondaryFile;
    /**
     * Holds the EUI64Address objects added by the Add device handler. The getter relies on their
     * toString output being accepted again by EUI64Address.unmarshall.
     */
    private javax.swing.JList lstOtaDevices;
    private javax.swing.JTextField txtOtaIeeeAddr;
    private javax.swing.JTextField txtPrimaryFile;
    private javax.swing.JTextField txtSecondaryFile;
    // End of variables declaration//GEN-END:variables

    public void setPrimaryFileId(final String fileIdHex, boolean msb ) {
        // When msb is false, the hex text goes through Tools.reverseHexString before it is shown,
        // so the field always holds the MSB-first form that the getter parses.
        String src=fileIdHex;
        if( !msb ){
            src=Tools.reverseHexString(src);
        }
        txtPrimaryFile.setText(src);
    }

    /**
     * Works the same way as setPrimaryFileId, but fills the secondary field. Text set here skips
     * the field's InputVerifier until the user edits it.
     */
    public void setSecondaryFileId(final String fileIdHex, boolean msb ) {
        String src=fileIdHex;
        if( !msb ){
            src=Tools.reverseHexString(src);
        }
        txtSecondaryFile.setText(src);
    }

    /**
     * Returns null after showing an error dialog when no device has been listed, so callers must
     * check for null before sending the request.
     */
    public InitiateOTAUpgradeRequest getInitiateOTAUpgradeRequest() {
        // Covers the case where Add device was never pressed, so the list still has its initial
        // read-only model.
        if (!(lstOtaDevices.getModel() instanceof DefaultListModel)) {
            JOptionPane.showMessageDialog(this.getParent(), "Please select a device", "Generate Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        int numDevices = ((DefaultListModel) lstOtaDevices.getModel()).size();
        // Covers the case where the list was emptied by Remove last or Remove All after devices
        // had been added.
        if (numDevices < 1) {
            JOptionPane.showMessageDialog(this.getParent(), "Please select a device", "Generate Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        InitiateOTAUpgradeRequest req = new InitiateOTAUpgradeRequest();
        // Parses both file IDs as base 16. For example, "0100" becomes 256. Integer.parseInt
        // throws NumberFormatException for empty or non-hex text, and nothing here catches it.
        req.setPrimaryFileId(Integer.parseInt(txtPrimaryFile.getText(), 16));
        req.setSecondaryFileId(Integer.parseInt(txtSecondaryFile.getText(), 16));
        req.setEraseNVM(chkEraseNvm.isSelected());
        for (int i = 0; i < numDevices; i++) {
            // Each entry is converted back to a string and re-parsed with the same flag that the
            // Add device handler used, then wrapped as an IEEEAddress. Devices are added to the
            // request in list order.
            final String eui = ((DefaultListModel) lstOtaDevices.getModel()).get(i).toString();
            req.addDeviceToUpgrade(new IEEEAddress(EUI64Address.unmarshall(eui, true)));
        }
        return req;
    }
}
