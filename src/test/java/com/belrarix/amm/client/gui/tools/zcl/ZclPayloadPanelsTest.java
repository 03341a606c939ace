/*
 * Checks that the ZCL payload editors build the records of their commands. setUp wires a panel as
 * ZclTransmitPanel would, with a listener that stores each payload the panel reports, and add
 * picks an attribute, types a value and clicks Add Entry. sentRecords compares the payload's hex
 * with an expected string, wraps it in a ZclFrame with the stored direction, serializes and parses
 * the frame back, and returns the parsed records. Read Attributes Response, Write Attributes and
 * Read Reporting Configuration are covered, along with the refusal of a value too large for its
 * data type.
 */
package com.belrarix.amm.client.gui.tools.zcl;

import static com.belrarix.amm.client.gui.SwingTestSupport.find;
import static com.belrarix.amm.client.gui.SwingTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttributeSet;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

public class ZclPayloadPanelsTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** What the panel last told ZclTransmitPanel. */
	private IZclData payload;
	/**
	 * Kept from setUp because the payload carries cluster and command, but the frame built in
	 * sentRecords also needs a direction.
	 */
	private Direction direction;

	/** Sets up the panel as ZclTransmitPanel.updatePayload does. */
	private <T extends ReadAttributesPanel> T setUp(T panel, ZclCommand command, ZclClusterId cluster, Direction direction) {
		this.direction = direction;
		// Each report replaces the previous one, so sentRecords sees the panel's latest state.
		panel.setZclPayloadListener(data -> payload = data);
		panel.setZclParams(command, cluster, direction, ManufacturerCode.None);
		return panel;
	}

	/** Picks the attribute (in its set, if any), types the value and presses Add Entry. */
	private static void add(ReadAttributesPanel panel, ZclAttributeSet set, ZclAttribute attribute, String value) {
		// In this test only the reporting panel picks its attributes through a set; the other
		// panels pass null.
		if (set != null) {
			select(panel.jComboBoxAttributeSet, set);
		}
		select(panel.jComboBoxAttributeId, attribute);
		// With null the value field keeps whatever it already holds.
		if (value != null) {
			((JTextField) find(panel, "txtValue")).setText(value);
		}
		panel.btnAdd.doClick();
	}

	/** @return the records of the frame ZclTransmitPanel sends with the panel's hex, read back from its bytes */
	private List<IProtocolPart> sentRecords(String payloadHex) throws Exception {
		assertEquals(payloadHex, payload.getToHexString());
		ZclFrame frame = new ZclFrame(payload.getZclClusterId());
		frame.setCommand(payload.getZclCommand());
		frame.setDirection(direction);
		frame.setPayload(payload.getToHexString(), true);
		// The cluster id is passed to unmarshall along with the hex and the class.
		ZclFrame back = (ZclFrame) ProtocolPartSerializer.unmarshall(frame.getToHexString(), ZclFrame.class, payload.getZclClusterId());
		// The parsed payload must report the same command, so command and payload bytes survive
		// the round trip together.
		assertEquals(payload.getZclCommand(), ((IZclData) back.getSinglePayload()).getZclCommand());
		return back.getSinglePayload().getSubProtocolParts();
	}

	@Test
	public void payloadPanelsBuildTheRecordsOfTheirCommands() throws Exception {
		// a response goes server to client and lists the server's attributes
		ReadAttributesRspPanel rsp = setUp(new ReadAttributesRspPanel(), ZclCommand.ReadAttributesResponse, ZclClusterId.Basic,
				Direction.server2client);
		add(rsp, null, ZclAttribute.ManufacturerName, "Belrarix");
		// ManufacturerName was added before this, so only the entries added after it take the
		// UnsupportedAttribute status.
		select((JComboBox<?>) find(rsp, "jComboBoxStatus"), ZclStatus.UnsupportedAttribute);
		add(rsp, null, ZclAttribute.HWVersion, null);
		add(rsp, null, ZclAttribute.StackVersion, null);
		// Remove Last drops StackVersion, so two records reach the frame.
		rsp.btnRemoveLast.doClick();
		assertEquals(2, sentRecords("0400" + "00" + "42" + "08" + "42656C7261726978" + "0300" + "86").size());

		WriteAttributesPanel write = setUp(new WriteAttributesPanel(), ZclCommand.WriteAttributes, ZclClusterId.Time, Direction.client2server);
		// -3600 as a little-endian Int32: 0xFFFFF1F0 sent low byte first gives F0F1FFFF.
		add(write, null, ZclAttribute.TimeZone, "-3600");
		add(write, null, ZclAttribute.TimeStatus, "0x02");
		// 0x12345678 likewise goes out low byte first as 78563412.
		add(write, null, ZclAttribute.LocalTime, "0x12345678");
		assertEquals(3, sentRecords("0200" + "2B" + "F0F1FFFF" + "0100" + "18" + "02" + "0700" + "23" + "78563412").size());

		// a value the data type cannot hold is refused, so the panels add no record for it
		ReadAttributeResponseRecord record = new ReadAttributeResponseRecord(ZclCommand.WriteAttributes);
		record.setAttribute(ZclAttribute.TimeZone);
		try {
			// 2147483648 is 2^31, one above the Int32 maximum 2147483647, so setValue throws.
			record.setValue("2147483648");
			fail("Int32 of 2^31");
		} catch (ProtocolPartException expected) {
		}

		ReadReportingConf conf = setUp(new ReadReportingConf(), ZclCommand.ReadReportingConfiguration, ZclClusterId.Metering,
				Direction.client2server);
		// The Metering attributes are picked through their attribute set first.
		add(conf, ZclAttributeSet.ReadingInformation, ZclAttribute.CurrentSummationDelivered, null);
		// Switching the direction before the second entry makes that record start with 01, where
		// the first starts with 00.
		select((JComboBox<?>) find(conf, "jComboBoxDirection"), ZclReportingDirection.AttributeReceived);
		add(conf, ZclAttributeSet.HistoricalConsumption, ZclAttribute.InstantaneousDemand, null);
		assertEquals(2, sentRecords("00" + "0000" + "01" + "0004").size());
	}
}
