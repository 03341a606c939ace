package com.belrarix.amm.client.diagnostics;

import com.belrarix.amm.client.diagnostics.datapoint.LogicalDevice;
import com.belrarix.amm.client.diagnostics.datapoint.LogicalDeviceSerializer;
import com.belrarix.amm.client.scripting.ISequencesExecuter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Window of the data point diagnostics: loads the logical devices of an XML file, monitors the
 * live telegrams with them, checks their timeouts every second and shows the rows of their event
 * processors, one MonitorTablePanel per kind of row.
 */
@SuppressWarnings("serial")
public class DiagnosticsFrame extends JFrame {
	private final ISequencesExecuter sequencesExecutor;
	private final JTextField txtXmlFile = new JTextField(40);
	private final JTextField txtLogDir = new JTextField(30);
	private final JTabbedPane tables = new JTabbedPane();
	private final JLabel lblStatus = new JLabel("No logical devices loaded");
	private final Timer timeoutTimer = new Timer(1000, e -> checkTimeout());
	private List<LogicalDevice> devices = new ArrayList<LogicalDevice>();
	private boolean running = false;

	/**
	 * @param sequencesExecutor runs the sequences the event processors queue
	 */
	public DiagnosticsFrame(ISequencesExecuter sequencesExecutor) {
		super("Diagnostics");
		this.sequencesExecutor = sequencesExecutor;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JButton btnBrowse = new JButton("Browse");
		btnBrowse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtXmlFile.setText(chooser.getSelectedFile().getPath());
			}
		});
		JButton btnLoad = new JButton("Load");
		btnLoad.addActionListener(e -> load());
		JButton btnStart = new JButton("Start");
		btnStart.addActionListener(e -> start());
		JButton btnStop = new JButton("Stop");
		btnStop.addActionListener(e -> stop());
		JPanel top = new JPanel();
		top.add(new JLabel("Logical devices XML:"));
		top.add(txtXmlFile);
		top.add(btnBrowse);
		top.add(btnLoad);
		top.add(new JLabel("Log directory:"));
		top.add(txtLogDir);
		top.add(btnStart);
		top.add(btnStop);
		getContentPane().add(top, BorderLayout.PAGE_START);
		tables.setPreferredSize(new Dimension(1000, 300));
		getContentPane().add(tables, BorderLayout.CENTER);
		getContentPane().add(lblStatus, BorderLayout.PAGE_END);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent evt) {
				stop();
			}
		});
		pack();
	}

	/**
	 * Replaces the devices by those of the XML file and lists their rows.
	 */
	private void load() {
		stop();
		try {
			devices = LogicalDeviceSerializer.importFromXML(txtXmlFile.getText().trim());
		} catch (LogicalDeviceSerializer.LogicalDeviceSerializeException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Load logical devices", JOptionPane.ERROR_MESSAGE);
			return;
		}
		tables.removeAll();
		for (LogicalDevice device : devices) {
			device.setSequencesExecutor(sequencesExecutor);
			for (IMonitorTableItem row : device.getMonitorRows()) {
				getTable(row).addItem(row);
			}
		}
		lblStatus.setText(devices.size() + " logical devices loaded");
	}

	/**
	 * @return the table of the row's kind, added when it is the first of its kind
	 */
	private MonitorTablePanel getTable(IMonitorTableItem row) {
		for (int i = 0; i < tables.getTabCount(); i++) {
			MonitorTablePanel table = (MonitorTablePanel) tables.getComponentAt(i);
			if (table.getItemType() == row.getClass()) {
				return table;
			}
		}
		MonitorTablePanel table = new MonitorTablePanel();
		table.setItemType(row);
		tables.addTab(row.getTableName(), table);
		return table;
	}

	/**
	 * Starts monitoring; the logs go below the log directory when it exists.
	 */
	private void start() {
		if (running) {
			return;
		}
		for (LogicalDevice device : devices) {
			device.setDeviceLogPath(txtLogDir.getText().trim());
			device.start();
		}
		running = true;
		timeoutTimer.start();
		lblStatus.setText("Monitoring " + devices.size() + " logical devices");
	}

	private void stop() {
		if (!running) {
			return;
		}
		timeoutTimer.stop();
		running = false;
		for (LogicalDevice device : devices) {
			device.stop();
		}
		lblStatus.setText("Monitoring stopped");
	}

	private void checkTimeout() {
		for (LogicalDevice device : devices) {
			device.checkTimeout();
		}
	}
}
