/*
 * Shows an about dialog with a header, a description, a logo, a version panel and a Close button.
 * The constructor builds the components and then makes Close the default button. The overridden
 * setTitle copies every title into the header label, so a custom tool name set by a caller shows
 * in both the window title and the header. Both the Close button and the window close box dispose
 * the dialog.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.version.gui.ToolVersionPanel;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

public class SequenceExecuterToolAbout extends JDialog
{

	private JButton btnClose;
	private JLabel lblDescription;
	private JLabel lblHeader;
	private JLabel lblToolAboutImage;
	private ToolVersionPanel toolVersionPanel;

	/**
	 * The modal flag is passed straight to JDialog; initComponents must run before
	 * setDefaultButton because btnClose is only created there.
	 */
	public SequenceExecuterToolAbout(final Frame parent, final boolean modal)
	{
		super(parent, modal);
		initComponents();
		// Pressing Enter anywhere in the dialog activates Close.
		getRootPane().setDefaultButton(btnClose);
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents()
	{

		lblHeader = new JLabel();
		lblDescription = new JLabel();
		lblToolAboutImage = new JLabel();
		btnClose = new JButton();
		toolVersionPanel = new ToolVersionPanel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// This goes through the setTitle override below, which also writes lblHeader, so lblHeader
		// must already exist at this point (it is created above).
		setTitle("Sequence Executor Tool");

		lblHeader.setFont(new Font("Tahoma", 1, 14)); // NOI18N
		lblHeader.setText("Sequence Executor Tool");

		lblDescription
				.setText("<html>This application can import and run an XML scripted sequence from Belrarix Products.<br /> It can via USB/TCP connect to a SmartAMM gateway supporting UART interface.</html>");

		// Loaded from the classpath by absolute resource path, so the image must be packaged with
		// the classes.
		lblToolAboutImage
				.setIcon(new ImageIcon(
						getClass()
								.getResource(
										"/com/belrarix/amm/sequenceexecutertool/resources/dp_logo.png")));

		btnClose.setText("Close");
		btnClose.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				btnCloseActionPerformed(evt);
			}
		});

		final GroupLayout layout = new GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, the description sits above a row with the header on the left and the logo
		// pushed to the right edge, with a stretchable gap of preferred width 199 between them.
		// The version panel (preferred 466) grows with the window, 18 px left of the Close button.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addGap(0, 135, Short.MAX_VALUE))
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(lblHeader).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 199, Short.MAX_VALUE).addComponent(lblToolAboutImage))
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addComponent(toolVersionPanel, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE).addGap(18).addComponent(btnClose)))
						.addContainerGap()));

		// Vertically, the logo and the 40 px high header share the top row. Below it are the
		// description and then the version panel (preferred 324, growable), with Close aligned to
		// the bottom of that column.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(lblToolAboutImage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(lblHeader, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(layout.createSequentialGroup().addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(toolVersionPanel, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)).addComponent(btnClose)).addContainerGap()));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void btnCloseActionPerformed(final ActionEvent evt)
	{
		dispose();
	}

	/**
	 * Keeps the header label equal to the window title.
	 */
	@Override
	public void setTitle(final String title)
	{
		super.setTitle(title);
		lblHeader.setText(title);
	}

}
