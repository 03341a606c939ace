/*
 * Checks that EchelonFragmenter splits a telegram's payload into MEP frames and lists them in its
 * fragments table. The request and answer frames are signed with a session set up from fixed keys.
 * They are joined into one payload that ends in a partial frame, and the table model, found by its
 * component name, is checked row by row. clearSessions empties the session repository after each
 * test so those keys do not carry into the next.
 */
package com.belrarix.amm.client.gui.Echelon;

import static com.belrarix.amm.client.gui.SwingTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.echelon.EchelonRequestGenerator;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPAppLayerType;
import com.belrarix.protocol.echelon.MEPTableReadResponse;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.echelon.resources.MEPTableId;

public class EchelonFragmenterTest {
	static {
		// Set in a static block so it holds before the test builds any Swing component; the
		// fragmenter panel is created but never shown.
		System.setProperty("java.awt.headless", "true");
	}

	@After
	public void clearSessions() {
		ProtocolPartSessionRepos.enableRepos();
		// Enables the repository, then empties it, so the keys stored by setupSession are not seen
		// by the next test.
		ProtocolPartSessionRepos.getRepos().garbageCollect(0, 0L, false);
	}

	/** @return the frame MEPEncoder puts on the UART, signed with the session's keys */
	private static String frame(MEPAppLayerType type, IProtocolPart message) throws Exception {
		MEPAppLayer app = new MEPAppLayer();
		app.setType(type);
		app.setPayload(message);
		// The layer wraps the payload and builds the physical frame, returned as hex because
		// telegram() parses hex back into bytes.
		return app.generateMEPPhyLayer().getToHexString();
	}

	private static SmartAMMTelegram telegram(String payloadHex) {
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.payload(Tools.hexStringToByteArray(payloadHex));
		return telegram;
	}

	private static String row(TableModel rows, int row) {
		return rows.getValueAt(row, 0) + " | " + rows.getValueAt(row, 1) + " | " + rows.getValueAt(row, 2) + " | " + rows.getValueAt(row, 3);
	}

	@Test
	public void showsTheMepFramesAndTheFragmentOfATelegramsPayload() throws Exception {
		// Sets up the session whose keys frame() uses to sign both frames.
		new EchelonKeys("0011223344556677", Tools.hexStringToByteArray("000102030405060708090A0B0C0D0E0F")).setupSession();
		MEPTableReadResponse response = new MEPTableReadResponse();
		response.setPayload(DefaultProtocolPart.raw(Tools.hexStringToByteArray("CAFEBABE")));
		String request = frame(MEPAppLayerType.isRequest, EchelonRequestGenerator.readTable(MEPTableId.MT50, 4, null).get(0));
		String answer = frame(MEPAppLayerType.isResponse, response);

		// the last request starts in this telegram and goes on in the next
		EchelonFragmenter fragmenter = new EchelonFragmenter();
		// The payload is request, answer, then the first 20 hex digits (10 bytes) of another
		// request. Each frame is 43 bytes, so the rows start at 0, 43 and 86, and the last row
		// shows 10 of 43.
		fragmenter.fragmentTelegram(telegram(request + answer + request.substring(0, 20)));
		TableModel rows = ((JTable) find(fragmenter, "jTableFragments")).getModel();
		assertEquals(3, rows.getRowCount());
		assertTrue(row(rows, 0), row(rows, 0).matches("0 \\| 43 \\| MEP Request: .*MT50.*Offset: 0, Count: 4 \\| valid"));
		assertTrue(row(rows, 1), row(rows, 1).matches("43 \\| 43 \\| MEP Table Read Response: .*Data: CAFEBABE \\| valid"));
		assertTrue(row(rows, 2), row(rows, 2).matches("86 \\| 10 of 43 \\| Fragment: " + request.substring(0, 20) + " \\| "));

		// a payload that is no MEP
		fragmenter.fragmentTelegram(telegram("40020000FF03"));
		// The same model object is read again: the table is refilled for each telegram, so a
		// payload that does not parse as MEP leaves it empty.
		assertEquals(0, rows.getRowCount());
	}
}
