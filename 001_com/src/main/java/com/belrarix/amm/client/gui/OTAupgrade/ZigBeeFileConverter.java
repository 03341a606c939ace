/*
 * Converts a file between its raw form and a ".zbf" form: a 12-byte descriptor, then the payload,
 * then a 2-byte CRC-16 trailer. The descriptor holds a 2-byte file ID, a 2-byte file type, a
 * 4-byte timestamp and a 4-byte length, and the CRC is seeded with 0xFFFF and run over the
 * descriptor and payload. The panel's text fields are the state the handlers and conversion
 * methods share: appending reads the ID, type and timestamp from them and writes back length and
 * checksum, while stripping fills every field from the file and then checks the trailer. The
 * convert button picks the direction from the ".zbf" suffix and notifies the listener only when
 * the conversion returns normally. Choosing a file first pre-fills the ID from its name and the
 * timestamp from its modification time.
 */
package com.belrarix.amm.client.gui.OTAupgrade;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.zigbee.zcl.resources.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JFileChooser;

/**
 * Every method reads or writes the Swing components declared below, so the visible field values
 * are also the inputs and outputs of the conversion methods.
 */
public class ZigBeeFileConverter extends javax.swing.JPanel {

	/**
	 * Subtracted from Unix seconds to get descriptor timestamps, so a Unix time of 946684860
	 * seconds becomes 60.
	 */
	private static long zigBeeEpoch = 946684800; // 01/01/2000

	/**
	 * Descriptor layout in write order: ID (2), type (2), timestamp (4), length (4), giving
	 * 2+2+4+4 = 12 bytes.
	 */
	private static int fileDescriptorLength = 12; // fileIdentifier,fileType - 4 bytes
													// timestamp/date info, length of file -
													// 8 bytes

	private static int versionInfoLength = 3;

	/**
	 * Stays null until setListener is called, in which case conversions notify no one.
	 */
	private ZigBeeFileConverterUpdateListener listener = null;

	/**
	 * Callback fired after a conversion has finished without an exception and its results are in
	 * the fields.
	 */
	public interface ZigBeeFileConverterUpdateListener {
		public void fieldsUpdated();
	}

	/** Creates new form ZigBeeFileConverter */
	public ZigBeeFileConverter() {
		initComponents();
	}

	public void setListener(ZigBeeFileConverterUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the form; pressing Enter in the path, hex ID or ASCII ID field runs its handler, as
	 * do the Browse, Set timestamp and Convert buttons.
	 */
	private void initComponents() {
		jLabel2 = new javax.swing.JLabel();
		jTxtFilePath = new javax.swing.JTextField();
		jButtonBrowse = new javax.swing.JButton();
		jCheckBoxIsBinFile = new javax.swing.JCheckBox();
		jPanelFileDescriptor = new javax.swing.JPanel();
		jLabel82 = new javax.swing.JLabel();
		jLabel84 = new javax.swing.JLabel();
		txtFileType = new javax.swing.JTextField();
		txtFileIDHex = new javax.swing.JTextField();
		jLabel83 = new javax.swing.JLabel();
		txtTimestamp = new javax.swing.JTextField();
		jLabel85 = new javax.swing.JLabel();
		txtLength = new javax.swing.JTextField();
		txtChecksum = new javax.swing.JTextField();
		jLabel86 = new javax.swing.JLabel();
		jLabel87 = new javax.swing.JLabel();
		jLabel89 = new javax.swing.JLabel();
		jLabel90 = new javax.swing.JLabel();
		jLabel91 = new javax.swing.JLabel();
		jButtonSetTime = new javax.swing.JButton();
		jLabel92 = new javax.swing.JLabel();
		jLabel93 = new javax.swing.JLabel();
		txtFileIDAscii = new javax.swing.JTextField();
		jButtonConvertToFromZBFfile = new javax.swing.JButton();
		jLabelImageVersion = new javax.swing.JLabel();

		jLabel2.setText("File path:");
		jLabel2.setName("jLabel2"); // NOI18N

		jTxtFilePath.setName("jTxtFilePath"); // NOI18N
		jTxtFilePath.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTxtFilePathActionPerformed(evt);
			}
		});

		jButtonBrowse.setText("Browse");
		jButtonBrowse.setName("jButtonBrowse"); // NOI18N
		jButtonBrowse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonBrowseActionPerformed(evt);
			}
		});

		// Ticked by default, so append strips the first three bytes and overwrites the file type
		// unless the user unticks it.
		jCheckBoxIsBinFile.setSelected(true);
		jCheckBoxIsBinFile
				.setText("File is firmware image bin file (strips version no and extracts file type)");
		jCheckBoxIsBinFile.setToolTipText("");
		jCheckBoxIsBinFile.setName("jCheckBoxIsBinFile"); // NOI18N

		jPanelFileDescriptor.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				"File Descriptor and Checksum", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), new java.awt.Color(
						51, 51, 255)));
		jPanelFileDescriptor.setName("jPanelFileDescriptor"); // NOI18N
		jPanelFileDescriptor.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

		jLabel82.setText("File Type:");
		jLabel82.setName("jLabel82"); // NOI18N
		jPanelFileDescriptor.add(jLabel82, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 60, -1));

		jLabel84.setFont(new java.awt.Font("Tahoma", 2, 11));
		jLabel84.setText("Hex");
		jLabel84.setName("jLabel84"); // NOI18N
		jPanelFileDescriptor.add(jLabel84, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 150, -1, -1));

		// Default type used by append when the box is unticked and no strip has replaced the
		// value.
		txtFileType.setText("0000");
		txtFileType.setName("txtFileType"); // NOI18N
		jPanelFileDescriptor.add(txtFileType, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 60, 50, -1));

		txtFileIDHex.setName("txtFileIDHex"); // NOI18N
		txtFileIDHex.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txtFileIDHexActionPerformed(evt);
			}
		});
		jPanelFileDescriptor.add(txtFileIDHex, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 30, 50, -1));

		jLabel83.setText("Timestamp:");
		jLabel83.setName("jLabel83"); // NOI18N
		jPanelFileDescriptor.add(jLabel83, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, 60, -1));

		txtTimestamp.setName("txtTimestamp"); // NOI18N
		jPanelFileDescriptor.add(txtTimestamp, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 90, 90, -1));

		jLabel85.setText("Length:");
		jLabel85.setName("jLabel85"); // NOI18N
		jPanelFileDescriptor.add(jLabel85, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, -1, -1));

		// Grey fields are results: append and strip set length and checksum here; append reads
		// length back only after setting it.
		txtLength.setBackground(new java.awt.Color(234, 234, 234));
		txtLength.setName("txtLength"); // NOI18N
		jPanelFileDescriptor.add(txtLength, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 120, 90, -1));

		txtChecksum.setBackground(new java.awt.Color(234, 234, 234));
		txtChecksum.setName("txtChecksum"); // NOI18N
		jPanelFileDescriptor.add(txtChecksum, new org.netbeans.lib.awtextra.AbsoluteConstraints(90, 150, 50, -1));

		jLabel86.setText("Checksum:");
		jLabel86.setName("jLabel86"); // NOI18N
		jPanelFileDescriptor.add(jLabel86, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, 60, -1));

		jLabel87.setText("File ID:");
		jLabel87.setName("jLabel87"); // NOI18N
		jPanelFileDescriptor.add(jLabel87, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, -1, -1));

		jLabel89.setFont(jLabel89.getFont().deriveFont(jLabel89.getFont().getStyle() | java.awt.Font.ITALIC));
		jLabel89.setText("Hex");
		jLabel89.setName("jLabel89"); // NOI18N
		jPanelFileDescriptor.add(jLabel89, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 30, -1, -1));

		jLabel90.setFont(jLabel90.getFont().deriveFont(jLabel90.getFont().getStyle() | java.awt.Font.ITALIC));
		jLabel90.setText("Decimal");
		jLabel90.setName("jLabel90"); // NOI18N
		jPanelFileDescriptor.add(jLabel90, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 90, -1, -1));

		jLabel91.setFont(jLabel91.getFont().deriveFont(jLabel91.getFont().getStyle() | java.awt.Font.ITALIC));
		jLabel91.setText("Decimal");
		jLabel91.setName("jLabel91"); // NOI18N
		jPanelFileDescriptor.add(jLabel91, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 120, -1, -1));

		jButtonSetTime.setText("Set timestamp to now");
		jButtonSetTime.setName("jButtonSetTime"); // NOI18N
		jButtonSetTime.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSetTimeActionPerformed(evt);
			}
		});
		jPanelFileDescriptor.add(jButtonSetTime, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 90, -1, -1));

		jLabel92.setFont(jLabel92.getFont().deriveFont(jLabel92.getFont().getStyle() | java.awt.Font.ITALIC));
		jLabel92.setText("Hex");
		jLabel92.setName("jLabel92"); // NOI18N
		jPanelFileDescriptor.add(jLabel92, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 60, -1, -1));

		jLabel93.setFont(jLabel93.getFont().deriveFont(jLabel93.getFont().getStyle() | java.awt.Font.ITALIC));
		jLabel93.setText("ASCII");
		jLabel93.setName("jLabel93"); // NOI18N
		jPanelFileDescriptor.add(jLabel93, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 30, -1, -1));

		txtFileIDAscii.setName("txtFileIDAscii"); // NOI18N
		txtFileIDAscii.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txtFileIDAsciiActionPerformed(evt);
			}
		});
		jPanelFileDescriptor.add(txtFileIDAscii, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 30, 50, -1));

		jButtonConvertToFromZBFfile.setText("Convert to/from ZBF file");
		jButtonConvertToFromZBFfile
				.setToolTipText("Use this if you want to append/strip the file descriptor and checksum from a file");
		jButtonConvertToFromZBFfile.setName("jButtonConvertToFromZBFfile"); // NOI18N
		jButtonConvertToFromZBFfile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonConvertToFromZBFfileActionPerformed(evt);
			}
		});

		jLabelImageVersion.setName("jLabelImageVersion"); // NOI18N

		// Stacks the path row, the checkbox, the descriptor panel, and the convert button with the
		// image version label.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
								layout
										.createSequentialGroup()
										.addComponent(jLabel2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												layout
														.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
														.addComponent(jCheckBoxIsBinFile)
														.addGroup(
																layout.createSequentialGroup().addComponent(jTxtFilePath, -2, 341, -2)
																		.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(jButtonBrowse)))).addGroup(
								layout
										.createSequentialGroup()
										.addComponent(jButtonConvertToFromZBFfile, -2, 173, -2).addGap(59, 59, 59).addComponent(
												jLabelImageVersion)).addComponent(jPanelFileDescriptor, -2, 459, -2)).addContainerGap(-1,
								Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addGap(25, 25, 25).addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jLabel2).addComponent(jTxtFilePath,
								-2, -1, -2).addComponent(jButtonBrowse)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jCheckBoxIsBinFile).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
								jPanelFileDescriptor, -2, 188, -2).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
								layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jButtonConvertToFromZBFfile)
										.addComponent(jLabelImageVersion)).addContainerGap(29, Short.MAX_VALUE)));
	}

	/**
	 * Pre-fills descriptor fields from the chosen path; called on Enter and after Browse.
	 */
	private void jTxtFilePathActionPerformed(java.awt.event.ActionEvent evt) {
		File temp = new File(jTxtFilePath.getText());
		// Uses the first two characters of the file name as the ASCII ID, which also sets the hex
		// ID.
		setFileIdAscii(temp.getName().substring(0, 2));
		// For a path that does not exist, lastModified returns 0, giving a timestamp of
		// -946684800.
		txtTimestamp.setText(convertToZigBeeData(temp.lastModified()));

	}

	private void jButtonBrowseActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser jfc = new JFileChooser();
		int dRes = jfc.showDialog(jfc, "Select file");
		if (dRes == JFileChooser.APPROVE_OPTION) {
			File f = jfc.getSelectedFile();

			String filename = f.getAbsolutePath();
			jTxtFilePath.setText(filename);
			// The event is unused, so null is passed to reuse the Enter-key handling.
			jTxtFilePathActionPerformed(null);
		}

	}

	private void jButtonConvertToFromZBFfileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonConvertToFromZBFfileActionPerformed

		String filePath = getFilePath();
		String newFilePath = "";
		// The suffix decides the direction: "fw.bin.zbf" is stripped to "fw.bin", while "fw.bin"
		// is wrapped into "fw.bin.zbf".
		if (filePath.endsWith(".zbf")) {
			newFilePath = filePath.substring(0, filePath.length() - ".zbf".length());
			try {
				stripFileDescriptorAndChecksum(filePath, newFilePath);
			} catch (IOException ex) {
				javax.swing.JOptionPane.showMessageDialog(this, "Failed to strip file descriptor and checksum to \n" + filePath,
						"Convert Error", javax.swing.JOptionPane.ERROR_MESSAGE);
				// Returning here means the listener hears only about conversions that finished
				// without an exception.
				return;
			}

		} else {
			newFilePath = filePath + ".zbf";
			try {
				appendFileDescriptorAndChecksum(filePath, newFilePath);
			} catch (IOException | NumberFormatException ex) {
				javax.swing.JOptionPane.showMessageDialog(this, "Failed to append file descriptor and checksum to \n" + filePath,
						"Convert Error", javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Runs after either branch completes, including a strip whose checksum did not match,
		// since that case only shows a dialog.
		if (listener != null) {
			listener.fieldsUpdated();
		}

	}// GEN-LAST:event_jButtonConvertToFromZBFfileActionPerformed

	private void jButtonSetTimeActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonSetTimeActionPerformed
		// Fills the timestamp from the current clock using the same seconds offset as file times.
		txtTimestamp.setText(convertToZigBeeData(System.currentTimeMillis()));
	}// GEN-LAST:event_jButtonSetTimeActionPerformed

	private void txtFileIDAsciiActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_txtFileIDAsciiActionPerformed
		setFileIdAscii(txtFileIDAscii.getText());
	}// GEN-LAST:event_txtFileIDAsciiActionPerformed

	private void txtFileIDHexActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_txtFileIDHexActionPerformed
		setFileIdHex(txtFileIDHex.getText());
	}// GEN-LAST:event_txtFileIDHexActionPerformed

	private String convertToZigBeeData(long systemTime) {
		// Integer division drops milliseconds: 946684860500 ms gives 946684860 s, minus 946684800,
		// which is 60.
		long zigbeeTime = (systemTime / 1000) - zigBeeEpoch;
		return Long.toString(zigbeeTime);
	}

	/**
	 * Keeps the hex and ASCII ID fields in step; setText does not fire their Enter listeners, so
	 * the two setters never call each other.
	 */
	public void setFileIdHex(String hex) {
		txtFileIDHex.setText(hex);
		byte[] hexData = Tools.hexStringToByteArray(hex);
		txtFileIDAscii.setText(new String(hexData));
	}

	/**
	 * Mirror of setFileIdHex: the ASCII text is the source and the hex field is derived from its
	 * bytes.
	 */
	public void setFileIdAscii(String ascii) {
		txtFileIDAscii.setText(ascii);
		byte[] hexData = Tools.stringToBytes(ascii);
		txtFileIDHex.setText(Tools.toHexString(hexData));
	}

	public String getFileIdAscii() {
		return txtFileIDAscii.getText();
	}

	public String getFileIdHex() {
		return txtFileIDHex.getText();
	}

	public String getFilePath() {
		return jTxtFilePath.getText();
	}

	/**
	 * Returns the field as it stands, which a strip or a bin-file append may have overwritten.
	 */
	public String getFileTypeHex() {
		return txtFileType.getText();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonBrowse;

	private javax.swing.JButton jButtonConvertToFromZBFfile;

	private javax.swing.JButton jButtonSetTime;

	private javax.swing.JCheckBox jCheckBoxIsBinFile;

	private javax.swing.JLabel jLabel2;

	private javax.swing.JLabel jLabel82;

	private javax.swing.JLabel jLabel83;

	private javax.swing.JLabel jLabel84;

	private javax.swing.JLabel jLabel85;

	private javax.swing.JLabel jLabel86;

	private javax.swing.JLabel jLabel87;

	private javax.swing.JLabel jLabel89;

	private javax.swing.JLabel jLabel90;

	private javax.swing.JLabel jLabel91;

	private javax.swing.JLabel jLabel92;

	private javax.swing.JLabel jLabel93;

	private javax.swing.JLabel jLabelImageVersion;

	private javax.swing.JPanel jPanelFileDescriptor;

	private javax.swing.JTextField jTxtFilePath;

	private javax.swing.JTextField txtChecksum;

	private javax.swing.JTextField txtFileIDAscii;

	private javax.swing.JTextField txtFileIDHex;

	private javax.swing.JTextField txtFileType;

	private javax.swing.JTextField txtLength;

	private javax.swing.JTextField txtTimestamp;

	// End of variables declaration//GEN-END:variables

	public void stripFileDescriptorAndChecksum(String receivedFileName, String resultFileName) throws IOException {
		// Reads a .zbf file, fills the fields from its descriptor, writes the payload without
		// descriptor or trailer, and checks the CRC.
		File receivedFile = new File(receivedFileName);
		File resultFile = new File(resultFileName);
		FileInputStream receivedInStream = new FileInputStream(receivedFile);
		FileOutputStream finalOutStream = new FileOutputStream(resultFile);

		int fileLength = 0;
		int offset = 0;
		// Same 0xFFFF seed as append, so a file made by append reproduces its own trailer here.
		int checksum = 0xFFFF;
		// Cleared first so that an empty field after the loop shows the trailer was never reached.
		txtChecksum.setText("");

		byte[] fileDescriptor = new byte[fileDescriptorLength];
		int length = receivedInStream.read(fileDescriptor);
		// Fields are filled only on a full 12-byte read, which leaves offset at 12, the number of
		// bytes consumed so far.
		if (length == fileDescriptorLength) {
			setFileIdHex(Tools.toHexString(fileDescriptor, offset, 2));
			offset += 2;
			txtFileType.setText(
					Tools.toHexString(fileDescriptor, offset, 2));
			offset += 2;
			long timestamp = Tools.getLongFromBytes(fileDescriptor,
					offset, 4, true);
			txtTimestamp.setText(Long.toString(timestamp));
			offset += 4;
			fileLength = Tools.getIntFromBytes(fileDescriptor, offset, 4,
					true);
			txtLength.setText(Integer.toString(fileLength));
			offset += 4;
		}

		// The descriptor enters the CRC before the payload, matching the order append uses.
		checksum = ChecksumUtility.computeCrc16(checksum, fileDescriptor, 0,
				fileDescriptor.length);
		// Example with a 19-byte file: after the descriptor, offset is 12; the first read asks for
		// max(19-12-2, 2) = 5 bytes and moves offset to 17; the next asks for 2 and reaches 19.
		byte[] buffer = new byte[1024];

		// Offset counts every byte consumed, descriptor included. A read stops short of the 2-byte
		// trailer, so offset equals the file size only on the final read, which holds the trailer
		// alone.
		while ((length = receivedInStream.read(buffer, 0, (int) Math.min(buffer.length, Math.max(receivedFile.length() - offset - 2, 2)))) > 0) {
			offset += length;
			// When offset equals the file size, the buffer holds the trailer alone, so length
			// drops to 0 and buffer[0..1] are the stored checksum.
			if (offset == receivedFile.length()) { // last chunk of file
				// ends with the checksum
				length -= 2;
				// After subtracting 2, length points at the first trailer byte, so these two bytes
				// become the displayed checksum.
				txtChecksum.setText(Tools.toHexString(buffer, length, 2));
			}

			// Only payload bytes are written and added to the CRC; the trailer is excluded because
			// length was reduced.
			finalOutStream.write(buffer, 0, length);
			checksum = ChecksumUtility.computeCrc16(checksum, buffer, 0,
					length);

		}
		receivedInStream.close();
		finalOutStream.close();

		// Both streams are already closed, so the output file remains even when this dialog
		// reports a missing or mismatched checksum.
		if (txtChecksum.getText().isEmpty() || Integer.parseInt(txtChecksum.getText(), 16) != checksum) {
			javax.swing.JOptionPane.showMessageDialog(this, "Invalid checksum. Checksum in file ["
					+ txtChecksum.getText() + "] \nis not equal to derived checksum ["
					+ Integer.toHexString(checksum) + "]", "Convert Error", javax.swing.JOptionPane.ERROR_MESSAGE);
		}

	}

	public void appendFileDescriptorAndChecksum(String orgFileName, String newFileName) throws IOException {
		// Reads the box once so the version stripping and the file-type extraction below use the
		// same choice.
		boolean isBinFile = jCheckBoxIsBinFile.isSelected();
		int stripFromBeginning = isBinFile ? versionInfoLength : 0; // strip
		// version
		// number
		// from
		// file
		// if
		// bin
		// file

		int checksum = 0xFFFF;
		File orgFile = new File(orgFileName);
		File newFile = new File(newFileName);

		// Files over 1048576 bytes are refused after the dialog, by the failed open that follows.
		if (orgFile.length() > (1024 * 1024)) {
			javax.swing.JOptionPane.showMessageDialog(this, "File [" + orgFile.getName() + "] too large (> 1 MB)",
					"Convert Error", javax.swing.JOptionPane.ERROR_MESSAGE);
			orgFile = new File("");// makes opening the file below fail
			// with an exception
		}
		// The timestamp must be a decimal number; it is read before the files are opened, so a
		// NumberFormatException leaves no file open and no .zbf file behind.
		long timestamp = Long.parseLong(txtTimestamp.getText());
		// With orgFile set to File(""), this throws FileNotFoundException, an IOException the
		// convert handler reports in a second dialog.
		FileInputStream orgInStream = new FileInputStream(orgFile);
		FileOutputStream newOutStream = new FileOutputStream(newFile);

		// For bin files the first three bytes are a version number shown in the label, and the two
		// bytes after four more become the file type.
		if (isBinFile) {
			byte[] versionNo = new byte[3];
			orgInStream.read(versionNo);
			jLabelImageVersion.setText("Firmware image version no -  "
					+ VersionNumber.valueInterpreter.getValueInterpretation(versionNo));

			// After 3 + 4 bytes, the two type bytes are read at zero-based offsets 7 and 8.
			orgInStream.skip(4); // skip odd 4 bytes in image file
			byte[] magicNumber = new byte[2];
			orgInStream.read(magicNumber);
			txtFileType.setText(Tools.toHexString(magicNumber));
			orgInStream.close();
			// FileInputStream cannot rewind, so the file is opened again to copy it from its first
			// byte.
			orgInStream = new FileInputStream(orgFile); // reopen to read
			// from the start again

		}
		// Zero for non-bin files, so the whole file becomes the payload.
		orgInStream.skip(stripFromBeginning); // skip version no of bin
		// files

		byte[] fileDescriptor = new byte[fileDescriptorLength];
		int offset = 0;
		// copyOf pads or truncates to exactly 2 bytes: hex "41" gives {0x41, 0x00}, and "414243"
		// gives {0x41, 0x42}.
		byte[] fileID = Arrays.copyOf(Tools.hexStringToByteArray(txtFileIDHex.getText()),
				2); // can only contain 2 bytes!, copyOf works with longer
		// values as well
		System.arraycopy(fileID, 0, fileDescriptor, offset, fileID.length);
		offset += fileID.length;
		// The type gets the same 2-byte padding or truncation, whether typed in or taken from a
		// bin file.
		byte[] fileType = Arrays.copyOf(Tools.hexStringToByteArray(txtFileType.getText()),
				2);
		System.arraycopy(fileType, 0, fileDescriptor, offset, fileType.length);
		offset += fileType.length;
		// Only the low 4 bytes of the timestamp are placed in the descriptor.
		Tools.insertLongAsBytes(timestamp, fileDescriptor, offset, 4, true);
		offset += 4;
		// The length excludes stripped bytes: a 1000-byte bin file records 997, which is the
		// payload written below.
		txtLength.setText(Long.toString(orgFile.length() - stripFromBeginning));
		Tools.insertLongAsBytes(Long.parseLong(txtLength.getText()),
				fileDescriptor, offset, 4, true);
		offset += 4;

		// The descriptor is written and added to the CRC before any payload, matching the order
		// strip reads it.
		newOutStream.write(fileDescriptor);
		checksum = ChecksumUtility.computeCrc16(checksum, fileDescriptor, 0,
				fileDescriptor.length);

		byte[] buffer = new byte[1024];
		int length;

		// Copies the rest of the input, after any stripped version bytes, into both the output and
		// the CRC.
		while ((length = orgInStream.read(buffer)) > 0) {
			newOutStream.write(buffer, 0, length);
			checksum = ChecksumUtility.computeCrc16(checksum, buffer, 0,
					length);
			offset += length;
		}

		// toHexString drops leading zeros (0x0abc shows as "abc"); strip parses with radix 16, so
		// the comparison still holds.
		txtChecksum.setText(Integer.toHexString(checksum));
		byte[] checksumBytes = new byte[2]; // can only contain 2 bytes
		// Packs the CRC into exactly two bytes, using the same flag as the other descriptor
		// fields.
		Tools.insertLongAsBytes(checksum, checksumBytes, 0, 2, true);
		// The trailer goes last, where strip expects the final two bytes of the file.
		newOutStream.write(checksumBytes);

		orgInStream.close();
		newOutStream.close();

	}

}
