/*
 * Hosts four script-runner panels as tabs of one window and passes shared dependencies on to them.
 * The constructor builds the tabs and installs a pop-up step interface on XMLSequenceSerializer.
 * Callers then inject a transmitter and a telegram repository, which all four tabs receive, while
 * the decoder and the fields provider go only to the parallel runner. Closing the window stops
 * every runner before the frame is disposed.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.gui.telegram.ITelegramDecoder;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.telegram.ITelegramFieldsProvider;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import javax.swing.GroupLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLSequenceMultiFrame extends javax.swing.JFrame implements IGatewayFrame {

	private static Logger log = LoggerFactory.getLogger(XMLSequenceMultiFrame.class);
	    
    private javax.swing.JTabbedPane jTabbedPane;
    private com.belrarix.amm.client.scripting.gui.ParallelSequenceRunner parallelSequenceRunner;
    private com.belrarix.amm.client.scripting.gui.PeriodicSequenceRunner periodicSequenceRunner;
    private com.belrarix.amm.client.scripting.gui.SimpleXMLSequenceRunner simpleXMLSequenceRunner;
    private com.belrarix.amm.client.scripting.gui.XMLSequenceWizard xMLSequenceWizard;

    /** Creates new form XMLSequenceMultiFrame */
    public XMLSequenceMultiFrame() {
        initComponents();
        // This is a static setter, so the step interface belongs to the serializer class rather
        // than to this frame, and each new frame installs a fresh instance.
        XMLSequenceSerializer.setStepUserInterface(new PopUpStepUserInterface());
    }

    @Override
	public void setGateway(ISmartAMMTelegramTransmitter gw) {
		// The gateway is accepted where an IProtocolPartTransmitter is expected, and the same
		// object is given to all four tabs.
		setTransmitter(gw);
	}

	/**
	 * The runner fields are only non-null after initComponents has run, which the constructor
	 * guarantees, so these setters are valid on any constructed frame.
	 */
	public void setTransmitter(IProtocolPartTransmitter transmitter) {
    	simpleXMLSequenceRunner.setTransmitter(transmitter);
    	xMLSequenceWizard.setTransmitter(transmitter);
		periodicSequenceRunner.setTransmitter(transmitter);
		parallelSequenceRunner.setTransmitter(transmitter);
    }

	public void setTelegramRepos(ITelegramRepository telegramRepos) {
		simpleXMLSequenceRunner.setTelegramRepos(telegramRepos);
		xMLSequenceWizard.setTelegramRepos(telegramRepos);
		periodicSequenceRunner.setTelegramRepos(telegramRepos);
		parallelSequenceRunner.setTelegramRepos(telegramRepos);
	}
	
	/**
	 * Only the parallel runner is given a decoder, and the other tabs receive none from this
	 * frame.
	 */
	public void setTelegramDecoder(ITelegramDecoder myDecoder) {
		parallelSequenceRunner.setTelegramDecoder(myDecoder);
	}
	
	public void setTelegramFieldsProvider(ITelegramFieldsProvider telegramFieldsProvider) {
		parallelSequenceRunner.setTelegramFieldsProvider(telegramFieldsProvider);
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jTabbedPane = new javax.swing.JTabbedPane();
        simpleXMLSequenceRunner = new SimpleXMLSequenceRunner();
        xMLSequenceWizard = new XMLSequenceWizard();
        periodicSequenceRunner = new PeriodicSequenceRunner();
        parallelSequenceRunner = new ParallelSequenceRunner();

        // DISPOSE_ON_CLOSE frees only this window, not the application. The windowClosing listener
        // added below runs before disposal, so the runners are halted first.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Simple XML Script Runner");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jTabbedPane.setName("jTabbedPane");

        simpleXMLSequenceRunner.setName("simpleXMLSequenceRunner");
        jTabbedPane.addTab("Simple Runner", simpleXMLSequenceRunner);

        xMLSequenceWizard.setName("xMLSequenceWizard");
        jTabbedPane.addTab("Wizard Runner", xMLSequenceWizard);

        periodicSequenceRunner.setName("periodicSequenceRunner");
        jTabbedPane.addTab("Periodic Runner", periodicSequenceRunner);

        parallelSequenceRunner.setName("parallelSequenceRunner");
        jTabbedPane.addTab("Parallel Runner", parallelSequenceRunner);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tabbed pane fills the frame, starting at 828 by 655 pixels and stretching without
        // limit, and pack later sizes the frame to that preferred size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 828, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane, GroupLayout.DEFAULT_SIZE, 655, Short.MAX_VALUE)
        );

        jTabbedPane.getAccessibleContext().setAccessibleName("Wizard Runner");

        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
    	simpleXMLSequenceRunner.stop();
    	xMLSequenceWizard.stop();
		// Unlike the other three runners, the periodic runner is ended with kill instead of stop.
		periodicSequenceRunner.kill();
		parallelSequenceRunner.stop();
    }

}
