/*
 * Provides three OTA tools in tabs. The first tab turns the request of InitiateOTAUpgradePanel
 * into a GatewayAppMessage of type InitiateOTAUpgrade. That message is wrapped in a
 * SmartAMMTelegramProtocol addressed to the gateway application SAP and sent through the gateway.
 * The second tab is the ZBF file converter on its own. The third tab builds a one-step
 * SequenceOfSteps holding a ZigbeeOtaUpgradeServerStep and hands it to the SequenceHandler, which
 * runs it. setGateway feeds both the direct send and the sequence handler, so it must be called
 * before either can reach a gateway.
 */
package com.belrarix.amm.client.gui.OTAupgrade;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.gui.SequenceHandler;
import com.belrarix.amm.client.scripting.otaupgrade.ZigbeeOtaUpgradeServerStep;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gatewayApp.GatewayAppMessage;
import com.belrarix.protocol.amm.gatewayApp.InitiateOTAUpgradeRequest;
import com.belrarix.protocol.amm.gatewayApp.resources.GatewayAppMessageType;
import com.belrarix.zigbee.EUI64Address;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window of the OTA upgrade tools: sends the gateway application the Initiate OTA Upgrade request
 * of InitiateOTAUpgradePanel, adds or strips the .zbf descriptor of a file (ZigBeeFileConverter),
 * and serves an OTA file to the devices that ask for it (ZigbeeOtaUpgradeServerStep).
 */
@SuppressWarnings("serial")
public class OTAUpgradeFrame extends JFrame implements IGatewayFrame {
	private static Logger log = LoggerFactory.getLogger(OTAUpgradeFrame.class);

	private final InitiateOTAUpgradePanel initiatePanel = new InitiateOTAUpgradePanel();
	private final ZigBeeFileConverter fileConverter = new ZigBeeFileConverter();
	private final JTextField txtOtaFile = new JTextField(40);
	private final JTextField txtDevice = new JTextField(16);
	private final SequenceHandler sequenceHandler = new SequenceHandler();
	/**
	 * Null until setGateway; sending then does nothing, with no message to the user.
	 */
	private ISmartAMMTelegramTransmitter gw;

	public OTAUpgradeFrame() {
		super("OTA Upgrade");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JButton btnSend = new JButton("Send to gateway");
		btnSend.addActionListener(e -> sendInitiateOTAUpgrade());
		JPanel initiate = new JPanel(new BorderLayout());
		initiate.add(initiatePanel, BorderLayout.CENTER);
		initiate.add(btnSend, BorderLayout.PAGE_END);

		JButton btnBrowse = new JButton("Browse");
		btnBrowse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtOtaFile.setText(chooser.getSelectedFile().getPath());
			}
		});
		JButton btnSetUp = new JButton("Set up server");
		btnSetUp.addActionListener(e -> setUpServer());
		JPanel fields = new JPanel();
		fields.add(new JLabel("OTA file:"));
		fields.add(txtOtaFile);
		fields.add(btnBrowse);
		fields.add(new JLabel("Device EUI64 (empty: any device):"));
		fields.add(txtDevice);
		fields.add(btnSetUp);
		JPanel server = new JPanel(new BorderLayout());
		server.add(fields, BorderLayout.PAGE_START);
		server.add(sequenceHandler, BorderLayout.CENTER);
		// With editing off, the handler only runs the sequence that setUpServer gives it.
		sequenceHandler.setAllowEditMode(false);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Initiate OTA upgrade", initiate);
		tabs.addTab("ZBF file converter", fileConverter);
		tabs.addTab("OTA upgrade server", server);
		getContentPane().add(tabs);
		pack();
	}

	@Override
	public void setGateway(ISmartAMMTelegramTransmitter gw) {
		this.gw = gw;
		// The handler gets the same transmitter, so a server step runs over the gateway this
		// window uses.
		sequenceHandler.setTransmitter(gw);
	}

	/**
	 * Sends the request of the panel to the gateway application; without devices the panel has
	 * told the user and there is nothing to send.
	 */
	private void sendInitiateOTAUpgrade() {
		InitiateOTAUpgradeRequest request = initiatePanel.getInitiateOTAUpgradeRequest();
		// A missing gateway is skipped silently, unlike a missing request, which the panel
		// reports.
		if (request == null || gw == null) {
			return;
		}
		try {
			GatewayAppMessage message = new GatewayAppMessage();
			message.setEnum(GatewayAppMessage.FieldId.MESSAGE_TYPE, GatewayAppMessageType.InitiateOTAUpgrade);
			// The request becomes the payload of the gateway message, and that message becomes the
			// telegram's SmartAMM payload, in this order of nesting.
			message.setPayload(request);
			SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
			tg.setSmartAMMPayload(message);
			// Addressed to the GwApp SAP so the gateway application, not a device, handles the
			// request.
			tg.setDestSAP(GatewaySapId.GwApp);
			gw.transmit(tg);
		} catch (ProtocolPartException ex) {
			log.warn("Failed sending the Initiate OTA Upgrade request", ex);
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Initiate OTA upgrade", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Puts a server step for the file, and for the device if one is given, in the sequence handler,
	 * whose run button starts it.
	 */
	private void setUpServer() {
		String eui = txtDevice.getText().trim();
		// An empty field gives a null device, which the label offers as "any device"; only
		// non-empty text is parsed.
		EUI64Address device = eui.isEmpty() ? null : EUI64Address.unmarshall(eui, true);
		// Non-empty text that unmarshall rejects (null) is an error, so "any device" is never
		// chosen by mistake.
		if (!eui.isEmpty() && device == null) {
			JOptionPane.showMessageDialog(this, "Invalid EUI64: " + eui, "OTA upgrade server", JOptionPane.ERROR_MESSAGE);
			return;
		}
		SequenceOfSteps sequence = new SequenceOfSteps();
		sequence.setName("OTA Upgrade Server");
		// The file path is passed as typed and trimmed; it is not checked here, even when empty.
		sequence.add(new ZigbeeOtaUpgradeServerStep(txtOtaFile.getText().trim(), device));
		// Each click builds a new sequence and replaces the one the handler held.
		sequenceHandler.setSequence(sequence);
	}
}
