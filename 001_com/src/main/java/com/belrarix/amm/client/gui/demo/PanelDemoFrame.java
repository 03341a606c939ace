/*
 * Wraps a PanelDemo panel in its own window and passes the panel's lifecycle through to it.
 * setGateway and setTransmitter store the transmitter and hand it to the panel. setConfiguration
 * then retitles the window and passes the configuration on, so a transmitter set before it is
 * available to GuiTools. start and stop delegate directly, and a user closing the window calls
 * stop before the frame is disposed.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.amm.client.GuiTools;
import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.protocol.IProtocolPartTransmitter;

/**
 * A PanelDemo in a stand alone Frame
 *
 */
public class PanelDemoFrame extends javax.swing.JFrame implements IPanelDemo, IGatewayFrame {

    /**
     * Kept only so setConfiguration can pass it to GuiTools; the panel gets the same reference in
     * setTransmitter.
     */
    private IProtocolPartTransmitter transmitter = null;

    /**
     * Creates new form PanelDemoFrame
     */
    public PanelDemoFrame() {
        initComponents();
    }

    /**
     * The gateway is handled as a plain protocol-part transmitter, so it takes the same path as
     * setTransmitter.
     */
    @Override
    public void setGateway(ISmartAMMTelegramTransmitter transmitter) {
        setTransmitter(transmitter);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        panelDemo = new com.belrarix.amm.client.gui.demo.PanelDemo();

        // DISPOSE_ON_CLOSE releases the frame, while the windowClosing listener below stops the
        // panel first, so a user closing the window also stops the demo.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("PanelDemo");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        panelDemo.setName("panelDemo"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Preferred size 523 by 190 with a maximum of Short.MAX_VALUE lets the panel stretch to
        // fill the whole content pane.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(panelDemo, javax.swing.GroupLayout.DEFAULT_SIZE, 523, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(panelDemo, javax.swing.GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
        );

        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
        stop();
    }                                  

    @Override
    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        this.transmitter = transmitter;
        panelDemo.setTransmitter(transmitter);
    }

    @Override
    public boolean setConfiguration(PanelDemoConfiguration configuration) {
        // The title is reset from the configuration before the frame and the stored transmitter
        // are passed to GuiTools.
        setTitle(configuration.getDemoPanelName());
        GuiTools.addGatewayToFrameTitle(this, transmitter);
        // The panel's result is returned unchanged, and the title has already changed even if the
        // panel rejects the configuration.
        return panelDemo.setConfiguration(configuration);
    }

    @Override
    public boolean start() {
        return panelDemo.start();
    }

    @Override
    public void stop() {
        panelDemo.stop();
    }

    // Variables declaration
    private com.belrarix.amm.client.gui.demo.PanelDemo panelDemo;
    // End of variables declaration

}
