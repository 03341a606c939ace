/*
 * Draws one row of a sequence step list: a status icon on the left, with the step's name in bold
 * and its description in italics beneath it. The constructor builds the labels and fills in the
 * name and description. setSelected switches the whole row between selection and normal colors,
 * and updateGUI turns a step status into an icon and a tooltip. The last icon name shown is kept
 * in currentIconName so that repeated updates with the same icon skip reloading the image, and
 * reset() clears that name together with the icon and tooltip.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceStep;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a Panel that shows the current status of a Sequence step 
 */
public class StepPanel extends javax.swing.JPanel {
    /**
     * The leading slash makes getResource look this folder up from the classpath root instead of
     * relative to this class's package.
     */
    private static final String iconPath = "/com/belrarix/amm/client/scripting/gui/resources/";
  private static Logger log = LoggerFactory.getLogger(StepPanel.class);
    
  /**
   * Creates new form StepPanel
   */
  public StepPanel(String stepName, String description) {
    initComponents();
    setNameAndDescription(stepName, description);
  }

  /**
   * Also sets the component name, which the log messages in reset() and updateGUI print. The html
   * tags make the label render the description as HTML, which can wrap long text. Because the
   * method is final, a subclass can't override it while the constructor calls it.
   */
  public final void setNameAndDescription(String stepName, String description) {
    setName(stepName);
    lblStepName.setText(stepName);
    lblStepDescription.setText("<html>" + description + "</html>");
  }
  
  /**
   * Clears the icon, tooltip and currentIconName.
   */
  public void reset() {
        log.trace("Resetting step GUI for step [{}]", getName());  
    lblStatus.setIcon(null);
    // Clearing the cached name makes the next updateGUI load the icon again instead of assuming it
    // is still displayed.
    currentIconName = null;
    lblStatus.setToolTipText("");
  }
  
  
  /**
   * The panel and all three labels get the same colors, so the row reads as one highlighted block
   * when selected and as ordinary control-colored text otherwise.
   */
  public final void setSelected(boolean isSelected) {
    Color bgndColor;
    Color txtColor;
    if (isSelected) {
      bgndColor = SystemColor.textHighlight;
      txtColor = SystemColor.textHighlightText;
    } else {
      bgndColor = SystemColor.control;
      txtColor = SystemColor.textText;
    }
    setBackground(bgndColor);
    lblStatus.setBackground(bgndColor);
    lblStepDescription.setBackground(bgndColor);
    lblStepName.setBackground(bgndColor);
    
    setForeground(txtColor);
    lblStatus.setForeground(txtColor);
    lblStepDescription.setForeground(txtColor);
    lblStepName.setForeground(txtColor);
  }
  
    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblStatus = new javax.swing.JLabel();
        lblStepName = new javax.swing.JLabel();
        lblStepDescription = new javax.swing.JLabel();

        setMinimumSize(new java.awt.Dimension(150, 54));

        lblStatus.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lblStatus.setName("lblStatus"); // NOI18N

        lblStepName.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblStepName.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lblStepName.setText("StepName");
        lblStepName.setMaximumSize(new java.awt.Dimension(100, 14));
        lblStepName.setName("lblStepName"); // NOI18N
        lblStepName.setPreferredSize(new java.awt.Dimension(100, 14));

        lblStepDescription.setFont(new java.awt.Font("Tahoma", 2, 11)); // NOI18N
        lblStepDescription.setText("StepDescription");
        lblStepDescription.setName("lblStepDescription"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the status icon takes a fixed 34 pixels, then a 6-pixel gap, then the name
        // and description stacked in a column that absorbs any extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(lblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblStepName, javax.swing.GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                        .addGap(45, 45, 45))
                    .addComponent(lblStepDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 54, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addComponent(lblStepName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addComponent(lblStepDescription, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Holds the name of the icon file last set on lblStatus, or null when none is shown.
     */
    private String currentIconName = null;
    
    /**
     * Maps the status to an icon file: the three in-progress statuses share one, Failed and
     * Aborted share one, and both user-skip statuses share one. For example, Running followed by
     * WaitingForTelegram both map to processing.png, so the second call only logs and leaves the
     * icon in place. The tooltip ends up as the status text even when loading the icon fails.
     */
    public void updateGUI(ISequenceStep.StepStatus status) {
      lblStatus.setText("");        
        try {
      String iconName = null;
        
            switch (status) {
                case Initializing:
                case Running: // Will use the processing.png icon when running a step!
                case WaitingForTelegram:
                    iconName = "processing.png";
                    break;
                case Done:
                    iconName = "done.png";
                    break;
                case TimedOut:
                    iconName = "timeout.png";
                    break;
                case Failed:
                case Aborted:
                    iconName = "error.png";
                    break;
                case Skipped:
                    iconName = "skip.png";
                    break;
                case UserSkipped:
                case DoUserSkip:
                    iconName = "userSkip.png";
                    break;
                case Paused:
                    iconName = "pause.png";
                    break;
                default:
                    // A status with no case clears the icon here, and because iconName stays null,
                    // currentIconName also ends up null, matching what reset() set.
                    reset();
                    break;
            }
            if (iconName != null) {
                // Only update the icon if it is different that what's already displayed
                if (null != currentIconName && currentIconName.equals(iconName)) {
                    log.trace("Updating step panel [" +  getName() +  "] to status [{}]. Icon was already [{}]", status, iconName);
                    // no need to update icon. It's already displayed!!
                } else {
              log.trace("Updating step panel [" +  getName() +  "] to status [{}] with icon [{}]", status, iconName);    
                  lblStatus.setIcon(new ImageIcon(getClass().getResource(iconPath + iconName)));
                }                
            }            
      // Skipped when loading throws; reset() in the catch clears the name in that case.
      currentIconName = iconName;
        } catch (Exception iconExp) {
            log.error("Failed updating Sequence Step [" +  getName() +  "] icon based on status [" + status + "]:", iconExp);
            // A failure while loading leaves the status without an icon rather than showing the
            // previous one.
            reset();
        }
    lblStatus.setToolTipText(status.toString());
  }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel lblStatus;
    private javax.swing.JLabel lblStepDescription;
    private javax.swing.JLabel lblStepName;
    // End of variables declaration//GEN-END:variables
}
