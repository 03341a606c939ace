/*
 * Checks ConfigurationItem parts sent to the Configuration SAP, both as raw payload bytes and
 * decoded back into parts. send wraps an item in a SmartAMMTelegramProtocol and returns the hex.
 * telegramPayload reads the payload bytes back through SmartAMMTelegram, and received decodes the
 * same hex through the protocol parts. The cases cover get requests, the debug tunnel server
 * configuration, the gateway filter, out-of-range values and a tunnel item cut short.
 */
package com.belrarix.protocol.amm.gateway.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.gateway.config.GatewayConfigType;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;
import com.belrarix.protocol.amm.gateway.config.resources.FilterBitmap;

public class ConfigurationItemTest {

	/** Sends an item to the Configuration SAP as GwConfigurationPanel does; returns the telegram's hex. */
	private static String send(ConfigurationItemType type, IProtocolPart payload) throws ProtocolPartException {
		// The payload may be null, as for get requests and Reset, and the item is then the type
		// byte alone.
		ConfigurationItem item = new ConfigurationItem();
		item.setMessageType(type);
		item.setPayload(payload);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setDestSAP(GatewaySapId.Configuration);
		tg.setSmartAMMPayload(item);
		return tg.getToHexString();
	}

	/**
	 * Reads the payload through SmartAMMTelegram, apart from the protocol part code, so both
	 * encoders can be compared.
	 */
	private static byte[] telegramPayload(String hex) {
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		SmartAMMTelegram.populateTelegramFromBytes(telegram, Tools.hexStringToByteArray(hex));
		return telegram.payload();
	}

	/**
	 * Unmarshalls the telegram hex, and its single payload must be decoded as a ConfigurationItem.
	 */
	private static ConfigurationItem received(String hex) {
		IProtocolPart payload = ProtocolPartSerializer.unmarshall(hex, SmartAMMTelegramProtocol.class).getSinglePayload();
		assertTrue(payload instanceof ConfigurationItem);
		return (ConfigurationItem) payload;
	}

	@Test
	public void getRequestsAndSetItemsDecodeBackFromTheConfigurationSap() throws Exception {
		// a get request is the type byte alone; Reset is the byte 002's GatewayProxy.reset sends
		assertTrue(ConfigurationItemType.GetDebugTunnelServerConfig.isGetRequest());
		assertEquals("8B", Tools.toHexString(telegramPayload(send(ConfigurationItemType.GetDebugTunnelServerConfig, null))));
		// The first byte written for the Reset item equals GatewayConfigType.RESET's value, so the
		// two type sets agree on it.
		assertEquals(GatewayConfigType.RESET.value(), telegramPayload(send(ConfigurationItemType.Reset, null))[0]);
		assertEquals(ConfigurationItemType.GetDebugTunnelServerConfig,
				received(send(ConfigurationItemType.GetDebugTunnelServerConfig, null)).getEnum(ConfigurationItem.FieldId.TYPE, ConfigurationItemType.class));

		// SetDebugTunnelConfig's defaults
		DebugTunnelServerConfiguration tunnel = new DebugTunnelServerConfiguration();
		tunnel.setTunnelServerName("sshtunnel.domain.com");
		tunnel.setTunnelServerPort(22);
		// One type byte plus a 56-byte name field plus two port bytes gives 59; port 22 is 0x16
		// and sits at offset 57 as "1600", low byte first.
		byte[] bytes = telegramPayload(send(ConfigurationItemType.DebugTunnelServerConfig, tunnel));
		assertEquals(1 + 56 + 2, bytes.length);
		assertEquals("1600", Tools.toHexString(bytes, 57, 2));
		ConfigurationItem item = received(send(ConfigurationItemType.DebugTunnelServerConfig, tunnel));
		assertEquals(ConfigurationItemType.DebugTunnelServerConfig, item.getEnum(ConfigurationItem.FieldId.TYPE, ConfigurationItemType.class));
		DebugTunnelServerConfiguration tunnelBack = (DebugTunnelServerConfiguration) item.getSinglePayload();
		// The name and the port read back from the decoded tunnel part are the values that were
		// set.
		assertEquals("sshtunnel.domain.com", tunnelBack.getText(DebugTunnelServerConfiguration.FieldId.SERVER_NAME));
		assertEquals(22, tunnelBack.getLong(DebugTunnelServerConfiguration.FieldId.SERVER_PORT));

		// SetGwFilter with OTHER selected and "Valid permanent" checked
		GwFilterConfig filter = new GwFilterConfig();
		// Permanent validity reads back as VALID_UNTIL 0xFFFFFFFF. OTHER with every reserved bit
		// set fills the bitmap to 0xFFFFFFFF, and clearing the reserved bits leaves 0x80000000, so
		// OTHER is the top bit.
		filter.setValidUntilPermanent();
		FilterBitmap bitmap = new FilterBitmap(0L);
		bitmap.setBitFieldValue(FilterBitmap.BitFieldId.OTHER, true);
		bitmap.setBitFieldValue(FilterBitmap.BitFieldId.RESERVED, -1);
		filter.setFilters(bitmap);
		GwFilterConfig filterBack = (GwFilterConfig) received(send(ConfigurationItemType.WanFilterConfig, filter)).getSinglePayload();
		assertEquals(0xFFFFFFFFL, filterBack.getLong(GwFilterConfig.FieldId.FILTERS));
		assertEquals(0xFFFFFFFFL, filterBack.getLong(GwFilterConfig.FieldId.VALID_UNTIL));
		bitmap.setBitFieldValue(FilterBitmap.BitFieldId.RESERVED, 0);
		assertEquals(0x80000000L, bitmap.getBitmap());
	}

	@Test
	public void badValuesAndShortItemsAreRefused() throws Exception {
		DebugTunnelServerConfiguration tunnel = new DebugTunnelServerConfiguration();
		// Ports -1 and 0x10000 lie just outside 0..65535, and each must throw
		// ProtocolPartException.
		for (int port : new int[] { -1, 0x10000 }) {
			try {
				tunnel.setTunnelServerPort(port);
				fail("port " + port);
			} catch (ProtocolPartException expected) {
			}
		}
		try {
			// A name of 56 characters is refused even though the name field is 56 bytes long.
			tunnel.setTunnelServerName(new String(new char[56]).replace('\0', 'a'));
			fail("name of 56 characters");
		} catch (ProtocolPartException expected) {
		}
		try {
			// An item without a message type is refused with ProtocolPartException.
			new ConfigurationItem().setMessageType(null);
			fail("no type");
		} catch (ProtocolPartException expected) {
		}
		// a tunnel configuration cut short stays raw bytes
		IProtocolPart shortItem = ProtocolPartSerializer.unmarshall("0B7373681600", ConfigurationItem.class).getSinglePayload();
		assertFalse(shortItem instanceof DebugTunnelServerConfiguration);
		assertEquals("7373681600", shortItem.getToHexString());
	}
}
