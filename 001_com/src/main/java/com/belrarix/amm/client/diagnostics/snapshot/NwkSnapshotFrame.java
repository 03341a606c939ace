/*
 * Takes and exports network snapshots. "Take snapshot" builds an RssiRouteSnapshotReq from the two
 * delay fields and hands it to NwkSnapshotTool.takeSnapshot, along with a new transaction number,
 * the gateway, the directory and this window as listener; the tool reports the end through
 * snapshotDone. "Stop and save" calls NwkSnapshotTool directly, so it needs no gateway. Export
 * first parses every chosen XML file with NwkSnapshot.getFromXML. It then writes them through
 * GEXF_Util or GraphML_Util, with the check box deciding whether unknown neighbours are added.
 * setGateway must come before a snapshot, or only the status label changes.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotReq;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window of the network snapshot: has NwkSnapshotTool ask the gateway's devices for their
 * neighbours and routes and write the snapshot XML into the directory, and exports snapshot files
 * as one dynamic GEXF graph or as a GraphML graph each.
 */
@SuppressWarnings("serial")
public class NwkSnapshotFrame extends JFrame implements IGatewayFrame, NwkSnapshotTool.SnapshotStatusListener {
	private static Logger log = LoggerFactory.getLogger(NwkSnapshotFrame.class);

	private final JTextField txtDir = new JTextField(System.getProperty("user.home"), 30);
	private final JTextField txtMaxResponseDelay = new JTextField("30", 4);
	private final JTextField txtInterPacketDelay = new JTextField("5", 4);
	private final JCheckBox chkAddUnknownNeighbors = new JCheckBox("Export unknown neighbours", true);
	private final JLabel lblStatus = new JLabel(" ");
	private ISmartAMMTelegramTransmitter gw;
	/**
	 * Raised before each request and kept to one byte, so the first request carries 1.
	 */
	private int zclTransactionNo = 0;

	public NwkSnapshotFrame() {
		super("Network Snapshot");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JButton btnTake = new JButton("Take snapshot");
		btnTake.addActionListener(e -> takeSnapshot());
		JButton btnStop = new JButton("Stop and save");
		btnStop.addActionListener(e -> NwkSnapshotTool.stopSnapshotParsing());
		JButton btnGexf = new JButton("Export GEXF...");
		btnGexf.addActionListener(e -> export(true));
		JButton btnGraphML = new JButton("Export GraphML...");
		btnGraphML.addActionListener(e -> export(false));
		JPanel snapshot = new JPanel();
		snapshot.add(new JLabel("Directory:"));
		snapshot.add(txtDir);
		snapshot.add(new JLabel("Max response delay (s):"));
		snapshot.add(txtMaxResponseDelay);
		snapshot.add(new JLabel("Inter packet delay (s):"));
		snapshot.add(txtInterPacketDelay);
		snapshot.add(btnTake);
		snapshot.add(btnStop);
		JPanel export = new JPanel();
		export.add(chkAddUnknownNeighbors);
		export.add(btnGexf);
		export.add(btnGraphML);
		getContentPane().add(snapshot, BorderLayout.PAGE_START);
		getContentPane().add(export, BorderLayout.CENTER);
		getContentPane().add(lblStatus, BorderLayout.PAGE_END);
		pack();
	}

	@Override
	public void setGateway(ISmartAMMTelegramTransmitter gw) {
		this.gw = gw;
	}

	private void takeSnapshot() {
		if (gw == null) {
			lblStatus.setText("No gateway chosen");
			return;
		}
		RssiRouteSnapshotReq request = new RssiRouteSnapshotReq();
		try {
			// Both fields are trimmed and parsed as int; text such as "30s" raises
			// NumberFormatException, shows the dialog and sends nothing.
			request.setLong(RssiRouteSnapshotReq.FieldId.MAX_RESPONSE_DELAY, Integer.parseInt(txtMaxResponseDelay.getText().trim()));
			request.setLong(RssiRouteSnapshotReq.FieldId.INTER_PACKET_DELAY, Integer.parseInt(txtInterPacketDelay.getText().trim()));
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, "Invalid delay", "Network snapshot", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The mask wraps the number within 0..255: after 255 comes (255 + 1) & 0xFF = 0.
		zclTransactionNo = (zclTransactionNo + 1) & 0xFF;
		lblStatus.setText("Taking snapshot...");
		NwkSnapshotTool.takeSnapshot(request, zclTransactionNo, gw, new File(txtDir.getText().trim()), this);
	}

	@Override
	public void snapshotDone() {
		// Posted with invokeLater so the label is changed on the Swing event thread, whichever
		// thread the tool calls from.
		SwingUtilities.invokeLater(() -> lblStatus.setText("Snapshot done, saved in " + txtDir.getText()));
	}

	private void export(boolean gexf) {
		// The chooser opens in the directory of the field, where snapshots are written.
		JFileChooser chooser = new JFileChooser(txtDir.getText().trim());
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("Snapshot XML", "xml"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			// The label shows the list's toString, e.g. "Exported [/home/u/snap.gexf]".
			lblStatus.setText("Exported " + exportSnapshots(chooser.getSelectedFiles(), gexf));
		} catch (IOException | RuntimeException ex) {
			log.warn("Failed exporting snapshots", ex);
			JOptionPane.showMessageDialog(this, ex.toString(), "Export snapshots", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes the snapshots of the files as one GEXF graph next to the first file, or each as a
	 * GraphML graph next to its file, named as the file with .gexf or .graphml for .xml.
	 * @return the files written
	 */
	List<File> exportSnapshots(File[] files, boolean gexf) throws IOException {
		List<NwkSnapshot> snapshots = new ArrayList<NwkSnapshot>();
		List<File> written = new ArrayList<File>();
		for (File file : files) {
			// Every file is parsed before any output is opened, so a file that fails to parse
			// stops the export before anything is written.
			snapshots.add(NwkSnapshot.getFromXML(file));
			// The regex removes only a trailing lowercase ".xml": "snap1.xml" becomes
			// "snap1.gexf", while "snap1.XML" becomes "snap1.XML.gexf".
			written.add(new File(file.getPath().replaceFirst("\\.xml$", "") + (gexf ? ".gexf" : ".graphml")));
		}
		// GEXF runs once and puts all snapshots into the first name; GraphML runs once per file,
		// writing snapshot i to name i.
		for (int i = 0; i < (gexf ? 1 : files.length); i++) {
			// FileOutputStream truncates an existing file of that name, and try-with-resources
			// closes it even when the export throws.
			try (OutputStream out = new FileOutputStream(written.get(i))) {
				if (gexf) {
					GEXF_Util.exportSnapshots(snapshots, out, chkAddUnknownNeighbors.isSelected());
				} else {
					GraphML_Util.exportSnapshot(snapshots.get(i), out, chkAddUnknownNeighbors.isSelected());
				}
			}
		}
		// For GEXF only the first name was written, so the other computed names are left out.
		return gexf ? written.subList(0, 1) : written;
	}
}
