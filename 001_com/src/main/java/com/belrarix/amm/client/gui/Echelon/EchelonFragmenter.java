package com.belrarix.amm.client.gui.Echelon;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.echelon.MEPPhyLayer;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.MEPTableReadResponse;
import com.belrarix.protocol.echelon.MEPTrailer;
import com.belrarix.protocol.echelon.resources.EchelonKeys;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the Echelon MEP frames that a SmartAMM telegram's payload carries, one row each. The frames
 * lie one after the other in the payload, each framed as on the UART ({@link MEPPhyLayer}: a length
 * of two bytes, most significant first, then that many bytes, as the 006 MEPDecoder splits them).
 * A frame cut off by the end of the payload is a fragment that goes on in a later telegram. A
 * payload that does not start with a whole MEP frame carries no MEP, and no row is shown.
 */
public class EchelonFragmenter extends JPanel {

	private static Logger log = LoggerFactory.getLogger(EchelonFragmenter.class);

	/** The bytes of the length field that starts each frame. */
	private static final int LENGTH_SIZE = 2;

	private static final String[] COLUMNS = { "Offset", "Length", "MEP Frame", "Digest" };

	private DefaultTableModel fragmentsModel;
	private JLabel lblSummary;
	private JScrollPane jScrollPaneFragments;
	private JTable jTableFragments;

	/**
	 * Creates new form EchelonFragmenter
	 */
	public EchelonFragmenter() {
		initComponents();
		clear();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblSummary = new JLabel();
		jScrollPaneFragments = new JScrollPane();
		jTableFragments = new JTable();

		setBorder(BorderFactory.createTitledBorder("Echelon MEP Fragments"));
		setLayout(new BorderLayout());

		lblSummary.setName("lblSummary"); // NOI18N
		add(lblSummary, BorderLayout.PAGE_START);

		jScrollPaneFragments.setName("jScrollPaneFragments"); // NOI18N
		jScrollPaneFragments.setPreferredSize(new java.awt.Dimension(0, 100));

		// Read-only: the rows only show what the telegram holds.
		fragmentsModel = new DefaultTableModel(COLUMNS, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		jTableFragments.setModel(fragmentsModel);
		jTableFragments.setName("jTableFragments"); // NOI18N
		jTableFragments.getColumnModel().getColumn(0).setPreferredWidth(50);
		jTableFragments.getColumnModel().getColumn(1).setPreferredWidth(60);
		jTableFragments.getColumnModel().getColumn(2).setPreferredWidth(400);
		jTableFragments.getColumnModel().getColumn(3).setPreferredWidth(60);
		jScrollPaneFragments.setViewportView(jTableFragments);

		add(jScrollPaneFragments, BorderLayout.CENTER);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Removes the rows of the telegram shown before.
	 */
	public void clear() {
		fragmentsModel.setRowCount(0);
		lblSummary.setText("No telegram");
	}

	/**
	 * Shows the MEP frames of the telegram's payload, replacing those shown before. The frames are
	 * checked with the keys of the open Echelon key session, if there is one.
	 */
	public void fragmentTelegram(SmartAMMTelegram telegram) {
		clear();
		byte[] payload = telegram == null ? null : telegram.payload();
		if (payload == null || payload.length == 0) {
			lblSummary.setText("No payload");
			return;
		}
		ProtocolPartContext context = EchelonKeys.getKeySessionContext();
		int frames = 0;
		int pos = 0;
		while (pos + LENGTH_SIZE <= payload.length) {
			int end = pos + LENGTH_SIZE + Tools.getIntFromBytes(payload, pos, LENGTH_SIZE, true);
			if (end > payload.length) {
				// goes on in a later telegram
				if (frames > 0) {
					fragmentsModel.addRow(new Object[] { pos, (payload.length - pos) + " of " + (end - pos), "Fragment: "
							+ Tools.toHexString(payload, pos, payload.length - pos), "" });
				}
				pos = payload.length;
				break;
			}
			MEPPhyLayer frame = decodeFrame(payload, pos, end, context);
			if (frame == null || (frames == 0 && !isMessage(frame))) {
				break;
			}
			fragmentsModel.addRow(new Object[] { pos, end - pos, frameText(frame), digestText(frame.getTrailer()) });
			frames++;
			pos = end;
		}
		if (frames == 0) {
			fragmentsModel.setRowCount(0);
			lblSummary.setText("No MEP frames in the payload (" + payload.length + " bytes)");
		} else {
			lblSummary.setText(frames + " MEP frame(s) in the payload (" + payload.length + " bytes)"
					+ (pos < payload.length ? ", " + (payload.length - pos) + " bytes after them" : ""));
		}
	}

	/**
	 * Reads a frame as a request (uplink) and, if its message is none, as a response (downlink).
	 * @return the frame, or null if the bytes are no MEP frame
	 */
	private static MEPPhyLayer decodeFrame(byte[] payload, int pos, int end, ProtocolPartContext context) {
		MEPPhyLayer frame = null;
		for (boolean forUplink : new boolean[] { true, false }) {
			try {
				MEPPhyLayer candidate = new MEPPhyLayer(context, forUplink);
				candidate.decode(payload, pos, end);
				if (frame == null || isMessage(candidate)) {
					frame = candidate;
				}
				if (isMessage(candidate)) {
					break;
				}
			} catch (ProtocolPartException e) {
				log.debug("No MEP frame at {}: {}", pos, e.getMessage());
			}
		}
		return frame;
	}

	/**
	 * @return whether the frame is an alert, or carries a request or a response
	 */
	private static boolean isMessage(MEPPhyLayer frame) {
		IProtocolPart message = frame.getSinglePayload();
		return frame.isAlert() || message instanceof MEPRequestFrame || message instanceof MEPTableReadResponse;
	}

	/**
	 * @return e.g. "MEP Request: Request code: PartialTableRead (0x3F), Table id: MT50 (0x0832), ..."
	 */
	private static String frameText(MEPPhyLayer frame) {
		IProtocolPart message = frame.getSinglePayload();
		try {
			if (frame.isAlert()) {
				return "Alert" + (message == null ? "" : ": " + message.getToHexString());
			}
			if (message == null) {
				return "No message";
			}
			StringBuilder text = new StringBuilder(message.getProtocolName()).append(": ");
			text.append(String.join(", ", message.getInterpretedFields(" ")));
			if (message.getSinglePayload() != null) {
				text.append(", Data: ").append(message.getSinglePayload().getToHexString());
			}
			return text.toString();
		} catch (ProtocolPartException e) {
			return frame.getProtocolName();
		}
	}

	private static String digestText(MEPTrailer trailer) {
		if (trailer == null) {
			return "none";
		}
		return trailer.isDigestValid() ? "valid" : "invalid";
	}
}
