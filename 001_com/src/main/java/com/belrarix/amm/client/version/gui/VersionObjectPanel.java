/*
 * Provides one reusable row that shows a bold caption, a version string and, on a second line,
 * build date and author text. initComponents creates and lays out the three labels.
 * setVersionObject fills all three from the UpgradeAndVersionTool singleton for one version
 * object. setLabelText replaces only the caption, so a caller that wants a custom caption must
 * call it after setVersionObject.
 */
package com.belrarix.amm.client.version.gui;

import com.belrarix.amm.client.version.IVersionManager;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;

import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VersionObjectPanel extends JPanel {
    /**
     * Creates new form VersionObjectPanel
     */
    public VersionObjectPanel() {
        initComponents();
    }
 
    /**
     * Sets the caption from the enum's toString plus a colon. It then fetches the Version and
     * BuildDateAuthor texts for the same object from the singleton.
     */
    public void setVersionObject(IVersionManager.VersionObject object) {
    	this.setLabelText(object.toString());
    	lblVersion.setText(UpgradeAndVersionTool.getInstance().getVersionText(IVersionManager.VersionDataText.Version, object));
    	lblBuiltDateUser.setText(UpgradeAndVersionTool.getInstance().getVersionText(IVersionManager.VersionDataText.BuildDateAuthor, object));
    }
    
    /**
     * Always appends a colon, so "Tool Version" becomes "Tool Version:"; callers pass the caption
     * without one.
     */
    public void setLabelText(String objectLabelText) {
    	objectLabel.setText(objectLabelText + ":");
    }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        objectLabel = new JLabel();
        lblVersion = new JLabel();
        lblBuiltDateUser = new JLabel();

        objectLabel.setFont(objectLabel.getFont().deriveFont(objectLabel.getFont().getStyle() | Font.BOLD));
        objectLabel.setText("<<objectLabel>>:");
        objectLabel.setName("objectLabel"); // NOI18N

        lblVersion.setText("<<version>>");
        lblVersion.setName("lblVersion"); // NOI18N

        lblBuiltDateUser.setText("<<builtDateUser>>");
        lblBuiltDateUser.setName("lblBuiltDateUser"); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The caption is fixed at 164 pixels, followed by a 6-pixel gap. The second line is
        // indented 170 pixels, which is 164 + 6, so the build text lines up under the version
        // text.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(objectLabel, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addComponent(lblVersion))
            .addGroup(layout.createSequentialGroup()
                .addGap(170, 170, 170)
                .addComponent(lblBuiltDateUser))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(objectLabel)
                    .addComponent(lblVersion))
                .addGap(6, 6, 6)
                .addComponent(lblBuiltDateUser))
        );

        // Sets the accessible parent of each label for assistive technologies only; on-screen
        // layout is unaffected.
        objectLabel.getAccessibleContext().setAccessibleParent(null);
        lblBuiltDateUser.getAccessibleContext().setAccessibleParent(lblVersion);
    }// </editor-fold>


    // Variables declaration - do not modify
    private JLabel lblBuiltDateUser;
    private JLabel lblVersion;
    private JLabel objectLabel;
    // End of variables declaration
}
