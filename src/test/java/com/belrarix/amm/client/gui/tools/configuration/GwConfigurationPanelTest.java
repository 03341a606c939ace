/*
 * Drives GwConfigurationPanel headless to check the bytes of the configuration items it sends. A
 * stub transmitter records each part passed to it. choose selects a command in the named combo box
 * and returns the payload editor the panel shows, and type fills a named text field. transmit
 * clicks Transmit, parses the last recorded part back as a SmartAMMTelegramProtocol and returns
 * its single payload. Payloads are checked as hex or read with the gateway's own config classes,
 * and invalid field values must leave getPayload returning null.
 */
package com.belrarix.amm.client.gui.tools.configuration;

import static com.belrarix.amm.client.gui.SwingTestSupport.find;
import static com.belrarix.amm.client.gui.SwingTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.gateway.config.GatewayWanConfig;
import com.belrarix.amm.gateway.config.LinkMode;
import com.belrarix.amm.protocol.configuration.GprsServiceConfiguration;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

public class GwConfigurationPanelTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh panel and
	 * an empty sent list.
	 */
	private final GwConfigurationPanel gw = new GwConfigurationPanel();
	private final List<IProtocolPart> sent = new ArrayList<IProtocolPart>();

	public GwConfigurationPanelTest() {
		// Only the one-argument transmit records the part, and that is what transmit() reads back.
		gw.setTransmitter(new IProtocolPartTransmitter() {
			public void transmit(IProtocolPart part) {
				sent.add(part);
			}
			public void transmit(IProtocolPart part, IProtocolPart context) {
			}
			public String getTransmitterId() {
				return null;
			}
		});
	}

	/** Picks the command; the panel builds its payload editor by reflection. */
	private IConfPayloadPanel choose(ConfigurationItemType type) {
		select((JComboBox<?>) find(gw, "cmdConfCommand"), type);
		return (IConfPayloadPanel) ((JScrollPane) find(gw, "jScrollPanePayloadSetup")).getViewport().getView();
	}

	private void type(String field, String text) {
		((JTextField) find(gw, field)).setText(text);
	}

	/** Presses Transmit; returns the configuration item, read back from the telegram's bytes. */
	private IProtocolPart transmit() throws Exception {
		((AbstractButton) find(gw, "btnTransmit")).doClick();
		// If a click sends nothing, this reads the telegram of an earlier click, or throws on an
		// empty list.
		SmartAMMTelegramProtocol tg = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(sent.get(sent.size() - 1).getToHexString(),
				SmartAMMTelegramProtocol.class);
		// The telegram must be addressed to the gateway's configuration SAP before its payload is
		// checked.
		assertEquals(GatewaySapId.Configuration, tg.getDestSAP());
		return tg.getSinglePayload();
	}

	private byte[] transmitBytes() throws Exception {
		return Tools.hexStringToByteArray(transmit().getToHexString());
	}

	@Test
	public void wanPanelSendsEthernetAndGprsItemsInTheLayoutOf002() throws Exception {
		// For EthernetWANConfig the editor is a SetWanConfig with the APN field hidden.
		assertTrue(choose(ConfigurationItemType.EthernetWANConfig) instanceof SetWanConfig);
		assertFalse(find(gw, "txtApn").isVisible());
		type("txtServerName", "server.domain.com");
		type("txtPortNo", "62000");
		select((JComboBox<?>) find(gw, "cmbLinkMode"), LinkMode.TcpAlwaysOn);
		type("txtTimeout", "30000");
		// the bytes read back with the 002 classes of the layout
		GatewayWanConfig ethernet = new GatewayWanConfig();
		// Parsing from offset 0 must succeed and give back each typed value.
		assertTrue(ethernet.setFromBytes(transmitBytes(), 0));
		// The expected text opens with a slash because the Ethernet item reads back an empty APN.
		assertEquals("/server.domain.com/62000/TcpAlwaysOn/30000", ethernet.getApn() + "/" + ethernet.getServerAddress() + "/"
				+ ethernet.getPort() + "/" + ethernet.getLinkMode() + "/" + ethernet.getReconnectTimeoutMillis());

		// the same panel, told GPRS_Service, sends the APN too
		choose(ConfigurationItemType.GPRS_Service);
		// For GPRS_Service the APN field is shown and its value goes into the payload.
		assertTrue(find(gw, "txtApn").isVisible());
		type("txtApn", "internet.apn");
		type("txtServerName", "gprs.domain.com");
		type("txtPortNo", "4059");
		select((JComboBox<?>) find(gw, "cmbLinkMode"), LinkMode.UdpOnDemand);
		type("txtTimeout", "120");
		GprsServiceConfiguration gprs = new GprsServiceConfiguration();
		assertTrue(gprs.setFromBytes(transmitBytes(), 0));
		// LinkMode.UdpOnDemand comes back as GprsServiceConfiguration's UDP_ON_DEMAND, and the
		// timeout 120 comes back as the idle timeout.
		assertEquals("internet.apn/gprs.domain.com/4059/UDP_ON_DEMAND/120", gprs.getAccessPointName() + "/" + gprs.getServerName() + "/"
				+ gprs.getPort() + "/" + gprs.getConnectionMode().name() + "/" + gprs.getGprsIdleTimeout());

		// a bad value gives no payload
		for (String[] bad : new String[][] { { "txtPortNo", "70000" }, { "txtTimeout", "-1" }, { "txtServerName", "x".repeat(56) } }) {
			// The command is chosen anew and the port reset on each pass, so only the field under
			// test holds a bad value.
			IConfPayloadPanel panel = choose(ConfigurationItemType.GPRS_Service);
			type("txtPortNo", "4059");
			type(bad[0], bad[1]);
			// The field name is the assertion message, telling which bad value got through.
			assertNull(bad[0], panel.getPayload());
		}
	}

	@Test
	public void ntpTimeZoneAndUplinkQueuePanelsSendTheirValues() throws Exception {
		IConfPayloadPanel panel = choose(ConfigurationItemType.NTPServerConfig);
		type("txtServerName", "ntp1.domain.com");
		// The expected payload is a leading byte 0D, then the name padded into 56 bytes by
		// stringToBytes.
		assertEquals("0D" + Tools.toHexString(Tools.stringToBytes("ntp1.domain.com", 56)), transmit().getToHexString());
		// A blank name, a single space, gives no payload.
		type("txtServerName", " ");
		assertNull(panel.getPayload());

		panel = choose(ConfigurationItemType.TimeZoneStringConfig);
		type("txtTimeZone", "GMT0BST,M3.5.0/1,M10.5.0");
		// Same shape with 0C and the zone string padded into 64 bytes.
		assertEquals("0C" + Tools.toHexString(Tools.stringToBytes("GMT0BST,M3.5.0/1,M10.5.0", 64)), transmit().getToHexString());
		// A zone of 64 characters gives no payload.
		type("txtTimeZone", "X".repeat(64));
		assertNull(panel.getPayload());

		choose(ConfigurationItemType.UplinkFlashQueueEnabled);
		// The checkbox starts selected, so the item goes out as 0A01; unchecking it sends 0A00.
		assertEquals("0A01", transmit().getToHexString());
		((AbstractButton) find(gw, "jCheckBoxEnabled")).setSelected(false);
		assertEquals("0A00", transmit().getToHexString());
	}
}
