/*
 * Shows a titled list of DataValuePanels, one per value configuration, where each list row renders
 * the panel object itself. setConfiguration rebuilds the panels, start and stop pass through to
 * every child, and child updates come back through panelUpdated. panelUpdated schedules a row
 * refresh on the Swing event thread. PanelModel keeps the children twice, as a typed list for
 * start and stop and as list model elements for display, and both are cleared together.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.protocol.IProtocolPartTransmitter;

import java.awt.Component;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelDemo
	extends JPanel
	implements IPanelDemo, IPanelDemo.IPanelUpdateListener {

	private static Logger log = LoggerFactory.getLogger(PanelDemo.class);

	private PanelDemoConfiguration configuration = null;
	private PanelModel panelModel = new PanelModel();
	private IProtocolPartTransmitter transmitter;

	public PanelDemo() {
		initComponents();
		panelsList.setCellRenderer(new PanelCellRenderer());

    // This statement makes the panel look like a normal panel
    panelsList.setBackground(SystemColor.control);
	}

	@Override
	public void setTransmitter(IProtocolPartTransmitter transmitter) {
		this.transmitter = transmitter;
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JScrollPane jScrollPane;
	private javax.swing.JList panelsList;
	// End of variables declaration//GEN-END:variables

	private void initComponents() {//GEN-BEGIN:initComponents

		jScrollPane = new javax.swing.JScrollPane();
		panelsList = new javax.swing.JList();

		jScrollPane.setBorder(null);
		jScrollPane.setName("jScrollPane"); // NOI18N

		panelsList.setModel(panelModel);
		panelsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		panelsList.setName("panelsList"); // NOI18N
		jScrollPane.setViewportView(panelsList);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
		);
	}// </editor-fold>//GEN-END:initComponents

	@Override
	public boolean setConfiguration(PanelDemoConfiguration configuration) {
		// Stopping before clearing unregisters the old children's filters while they are still
		// reachable.
		stop();
		panelModel.dataValuePanels.clear();
		panelModel.clear();
		this.configuration = configuration;

		// A null configuration or value list leaves the list empty and returns false.
		if (configuration == null || configuration.getDataValueConfigurations() == null) {
			return false;
		}

		setPanelName(configuration.getDemoPanelName());
		for (DataValueConfiguration conf : configuration.getDataValueConfigurations()) {
			// Each child's own setConfiguration result is not checked here, so a rejected child is
			// still listed and only shows up when start fails.
			addDataValuePanel(conf);
		}

		return true;
	}

	@Override
	public boolean start() {
		stop();
		// Starting is all-or-nothing: if any child cannot start, every child is stopped again. For
		// example, with three children where the second fails, the first is unregistered and the
		// third is never started.
		for (DataValuePanel valuePanel : panelModel.dataValuePanels) {
			if (!valuePanel.start()) {
				stop();
				return false;
			}
		}
		return true;
	}

	@Override
	public void stop() {
		for (DataValuePanel valuePanel : panelModel.dataValuePanels) {
			valuePanel.stop();
		}
	}

	private void setPanelName(String panelname) {
		setBorder(BorderFactory.createTitledBorder(
				null,
				panelname,
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION,
				new java.awt.Font("Dialog", 1, 14))
		);
	}

	private void addDataValuePanel(DataValueConfiguration conf) {
		DataValuePanel valuePanel = new DataValuePanel();
		valuePanel.setConfiguration(conf);
		valuePanel.setUpdateListener(this);
		panelModel.addPanel(valuePanel);
	}

	@Override
	public void panelUpdated(final JPanel thisPanel) {
		// The refresh is queued with invokeLater so the list model changes on the Swing event
		// thread, whichever thread reported the update.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				panelModel.updatePanel(thisPanel);
			}
		});
	}

	private class PanelModel extends DefaultListModel {
		private List<DataValuePanel> dataValuePanels = new ArrayList<DataValuePanel>();

		@Override
		public Object getElementAt(int index) {
			// A negative index, such as -1, returns null instead of throwing; the renderer draws
			// null as a placeholder.
			if (index >= 0) {
				return super.getElementAt(index);
			}
			return null;
		}

		private void addPanel(JPanel panel) {
			if (panel instanceof DataValuePanel) {
				dataValuePanels.add((DataValuePanel)panel);
			}

			addElement(panel);
		}

		private void updatePanel(JPanel panel) {
			int index = -1;
			for (int i = 0 ; i < getSize() ; i++) {
				// The panel is found by equals across all rows; a panel that is not in the list is
				// ignored.
				if (getElementAt(i).equals(panel)) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				// Firing a content change for just that row makes the JList ask the renderer again
				// and repaint the row with the panel's new text.
				fireContentsChanged(this, index, index);
			}
		}
	}

	private class PanelCellRenderer
		implements ListCellRenderer {

		public PanelCellRenderer() {
			// The renderer is not a component, so this call reaches the enclosing PanelDemo.
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus
		) {

			// Normally the value is a JPanel but let's handle some error cases as well...
			if (value == null || !(value instanceof JPanel)) {
				JPanel dummy = new JPanel();

        dummy.setBorder(BorderFactory.createTitledBorder(
            null,
            "<NULL>",
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION,
            new java.awt.Font("Dialog", 1, 14)));
				return dummy;
			}

			// Returning the live panel lets the list paint it directly, so each row shows the
			// panel's current field text and colors.
			return (JPanel)value;
		}
	}
}
