package com.belrarix.amm.client;

import java.awt.BorderLayout;
import java.util.function.BiConsumer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import com.belrarix.protocol.IProtocolPartTransmitter;

/**
 * A small window around one of the tool panels that send through a transmitter; the gateway the
 * main window hands on becomes the panel's transmitter.
 */
@SuppressWarnings("serial")
class GatewayPanelFrame<P extends JPanel> extends JFrame implements IGatewayFrame {
	private final P panel;
	private final BiConsumer<P, IProtocolPartTransmitter> setTransmitter;

	/**
	 * @param setTransmitter how the panel takes its transmitter
	 */
	GatewayPanelFrame(String title, P panel, BiConsumer<P, IProtocolPartTransmitter> setTransmitter) {
		super(title);
		this.panel = panel;
		this.setTransmitter = setTransmitter;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
	}

	@Override
	public void setGateway(ISmartAMMTelegramTransmitter newGateway) {
		setTransmitter.accept(panel, newGateway);
	}
}
