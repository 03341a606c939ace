/*
 * Contract for a demo panel: supply a configuration, then start and stop its live updates.
 * Listeners hear when a child panel changes.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.protocol.IProtocolPartTransmitter;

import javax.swing.JPanel;

public interface IPanelDemo {
	void setTransmitter(IProtocolPartTransmitter transmitter);
	boolean setConfiguration(PanelDemoConfiguration configurations);
	boolean start();
	void stop();

	interface IPanelUpdateListener {
		void panelUpdated(JPanel thisPanel);
	}
}
