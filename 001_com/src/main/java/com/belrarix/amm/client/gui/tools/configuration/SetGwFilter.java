/*
 * Edits a gateway filter configuration: which filter bits to set and until when the filter holds,
 * either a ZigBee time or permanently. The constructor fills the valid-until field with the
 * current time plus one day, and the list offers every filter bit except RESERVED. getPayload
 * turns the current form state into a GwFilterConfig each time GwConfigurationPanel sends.
 */
package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.gateway.config.GwFilterConfig;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;
import com.belrarix.protocol.amm.gateway.config.resources.FilterBitmap;
import com.belrarix.protocol.zigbee.resources.ZigBeeTime;

import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway Filter config panel
 */
public class SetGwFilter extends javax.swing.JPanel implements IConfPayloadPanel {

    private static Logger log = LoggerFactory.getLogger(SetGwFilter.class);

    /**
     * Default validity window in seconds: 60 * 60 * 24 = 86400, added to the current ZigBee time
     * in the constructor.
     */
    private static int defaultDurationTime = 60 * 60 * 24; // 24 hours
    
    /**
     * Creates new form SetGwFilter
     */
    public SetGwFilter() {
        initComponents();
        // Converts the current time to ZigBee seconds and adds the default window, so for a
        // current value of T seconds the field shows the time for T + 86400. The text written here
        // is what getPayload later parses, so ZigBeeTime's toString and parse need to agree on the
        // format.
        ZigBeeTime zigbeeTime = new ZigBeeTime(new Date());
        zigbeeTime.setZigBeeTimeSecs(zigbeeTime.getZigBeeTimeSecs() + defaultDurationTime);
        txtValidUntil.setText(zigbeeTime.toString());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelFilters = new javax.swing.JLabel();
        jScrollPane = new javax.swing.JScrollPane();
        jListFilterBits = new javax.swing.JList();
        jLabelValudUntil = new javax.swing.JLabel();
        txtValidUntil = new javax.swing.JTextField();
        jCheckBoxValidPermanent = new javax.swing.JCheckBox();

        setBorder(javax.swing.BorderFactory.createTitledBorder("Set Gateway Filter"));

        jLabelFilters.setText("Filters:");
        jLabelFilters.setName("jLabelFilters"); // NOI18N

        jScrollPane.setName("jScrollPane"); // NOI18N

        // The list shows FilterBitmap bit ids and keeps JList's default selection mode, so several
        // filters can be chosen at once.
        jListFilterBits.setModel(setConfCommands());
        jListFilterBits.setName("jListFilterBits"); // NOI18N
        jScrollPane.setViewportView(jListFilterBits);

        jLabelValudUntil.setText("Valid Until:");
        jLabelValudUntil.setName("jLabelValudUntil"); // NOI18N

        txtValidUntil.setName("txtValidUntil"); // NOI18N

        jCheckBoxValidPermanent.setText("Valid permanent");
        jCheckBoxValidPermanent.setName("jCheckBoxValidPermanent"); // NOI18N
        jCheckBoxValidPermanent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxValidPermanentActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelValudUntil)
                    .addComponent(jLabelFilters))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxValidPermanent)
                    .addComponent(jScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                    .addComponent(txtValidUntil, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelValudUntil)
                    .addComponent(txtValidUntil, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxValidPermanent)
                .addGap(8, 8, 8)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelFilters)
                    .addComponent(jScrollPane))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Makes the date field read-only while permanent validity is ticked; its text is kept, but
     * getPayload ignores it in that case.
     */
    private void jCheckBoxValidPermanentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxValidPermanentActionPerformed
        txtValidUntil.setEditable(!jCheckBoxValidPermanent.isSelected());
    }//GEN-LAST:event_jCheckBoxValidPermanentActionPerformed

    /**
     * Lists every FilterBitmap.BitFieldId in declaration order except RESERVED; that field has no
     * entry of its own and is filled in getPayload when OTHER is selected.
     */
    private ListModel setConfCommands() {
        DefaultListModel myList = new DefaultListModel();

        for (FilterBitmap.BitFieldId bitField : FilterBitmap.BitFieldId.values()) {
            if (bitField != FilterBitmap.BitFieldId.RESERVED) {
                myList.addElement(bitField);
            }
        }
        return myList;
    }

    /**
     * Only one item type maps to this panel, so the type is not needed.
     */
    @Override
    public void setParam(ConfigurationItemType cmd) {

    }

    /**
     * Reads the form anew on each call. With permanent validity the date text is not parsed at
     * all; otherwise it goes through ZigBeeTime.parse exactly as typed.
     */
    @Override
    public IProtocolPart getPayload() {
        GwFilterConfig config = new GwFilterConfig();
        if (jCheckBoxValidPermanent.isSelected()) {
            config.setValidUntilPermanent();
        } else {
            config.setValidUntil(ZigBeeTime.parse(txtValidUntil.getText()));
        }
        // Selected values come back in list order; the bitmap starts from zero, so only the chosen
        // ids end up set.
        List bitsSelected = jListFilterBits.getSelectedValuesList();
        FilterBitmap bitmap = new FilterBitmap(0L);
        for (Object bit : bitsSelected) {
            if (bit instanceof FilterBitmap.BitFieldId) {
                bitmap.setBitFieldValue((FilterBitmap.BitFieldId) bit, true);
            }
            // Selecting OTHER also sets the RESERVED field to -1; for example, selecting only
            // OTHER gives a bitmap with OTHER set to true and RESERVED set to -1.
            if (bit == FilterBitmap.BitFieldId.OTHER) {
                bitmap.setBitFieldValue(FilterBitmap.BitFieldId.RESERVED, -1);
            }
        }
        config.setFilters(bitmap);
        return config;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox jCheckBoxValidPermanent;
    private javax.swing.JLabel jLabelFilters;
    private javax.swing.JLabel jLabelValudUntil;
    /**
     * Model built by setConfCommands; its selection decides the filter bits.
     */
    private javax.swing.JList jListFilterBits;
    private javax.swing.JScrollPane jScrollPane;
    /**
     * Holds the valid-until time as text in ZigBeeTime's string form; ignored while permanent is
     * ticked.
     */
    private javax.swing.JTextField txtValidUntil;
    // End of variables declaration//GEN-END:variables
}
