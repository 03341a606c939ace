/*
 * Shows a borderless window with one step's name in a header strip and its instruction, optionally
 * with an image, in the body below. The constructor builds the components, fills the two labels,
 * sets the title and makes the window visible before centering it, so constructing the popup is
 * enough to display it. Callers end it with close(), and the frame's own close action also
 * disposes it.
 */
package com.belrarix.amm.client.scripting.gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class StepInstructionPopup extends JFrame {

    /**
     * Creates new form StepInstructionPopup
     */
    public StepInstructionPopup(String stepName, String instruction, ImageIcon instructionImage) {
        initComponents();
        
        lblStepName.setText(stepName);
        if (instructionImage != null) {
            lblInstruction.setIcon(instructionImage);
            // Three leading spaces keep the text from touching the icon, which the label draws
            // beside it.
            lblInstruction.setText("   " + instruction);
        } else {
            lblInstruction.setText(instruction);
        }
                
        setTitle("Instruction: " + stepName);
        // The frame is shown here, and then centerWindow moves it to the middle of the screen.
        setVisible(true);
        centerWindow(this);
    }
    
    
    /**
     * Hiding first and then disposing releases the frame's native screen resources.
     */
    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlInstructionPopUp = new javax.swing.JPanel();
        pnlStepName = new javax.swing.JPanel();
        lblStepName = new javax.swing.JLabel();
        pnlInstruction = new javax.swing.JPanel();
        lblInstruction = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // No title bar or border is drawn, so the title set in the constructor isn't drawn on the
        // window itself and the frame has no built-in close button.
        setUndecorated(true);

        // Backgrounds and text colors come from the look and feel's text selection colors, so the
        // popup follows the platform's highlight scheme.
        pnlInstructionPopUp.setBackground(UIManager.getDefaults().getColor("textHighlight"));
        pnlInstructionPopUp.setName("pnlInstructionPopUp"); // NOI18N
        pnlInstructionPopUp.setLayout(new java.awt.BorderLayout());

        pnlStepName.setBackground(UIManager.getDefaults().getColor("textHighlight"));
        pnlStepName.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 4));
        pnlStepName.setName("pnlStepName"); // NOI18N
        pnlStepName.setLayout(new java.awt.BorderLayout());

        lblStepName.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        lblStepName.setForeground(UIManager.getDefaults().getColor("textHighlightText"));
        lblStepName.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblStepName.setText("Step Name");
        lblStepName.setName("lblStepName"); // NOI18N
        lblStepName.setPreferredSize(new java.awt.Dimension(61, 25));
        pnlStepName.add(lblStepName, java.awt.BorderLayout.PAGE_START);

        pnlInstructionPopUp.add(pnlStepName, java.awt.BorderLayout.PAGE_START);

        pnlInstruction.setBackground(UIManager.getDefaults().getColor("textHighlight"));
        pnlInstruction.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 4));
        pnlInstruction.setName("pnlInstruction"); // NOI18N
        pnlInstruction.setLayout(new java.awt.BorderLayout());

        lblInstruction.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblInstruction.setForeground(UIManager.getDefaults().getColor("textHighlightText"));
        lblInstruction.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblInstruction.setText("Instruction");
        lblInstruction.setName("lblInstruction"); // NOI18N
        pnlInstruction.add(lblInstruction, java.awt.BorderLayout.CENTER);

        pnlInstructionPopUp.add(pnlInstruction, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel fills the content pane, with a preferred size of 453 by 101 pixels that may
        // grow without limit in either direction.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlInstructionPopUp, javax.swing.GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlInstructionPopUp, javax.swing.GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)
        );

        // This sizes the frame to the placeholder texts, and the constructor then replaces them,
        // which is why centerWindow packs again.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Places the window in the middle of the default screen, packing first so the size reflects
     * the current label contents. For a 453 by 101 window on a 1920 by 1080 screen, x = (1920 -
     * 453) / 2 = 733 and y = (1080 - 101) / 2 = 489, with the halves truncated by integer
     * division. A window larger than the screen gets negative coordinates.
     */
    private void centerWindow(JFrame window) {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        window.pack();
        int w = window.getSize().width;
        int h = window.getSize().height;

        int x = (dim.width - w) / 2;
        int y = (dim.height - h) / 2;

        window.setLocation(x, y);
    }

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel lblInstruction;
    private javax.swing.JLabel lblStepName;
    private javax.swing.JPanel pnlInstruction;
    private javax.swing.JPanel pnlInstructionPopUp;
    private javax.swing.JPanel pnlStepName;
    // End of variables declaration//GEN-END:variables
}
