/*
 * Swing window that edits the gateway connection, tool title and sequence path settings kept in
 * UserSettings. The constructor only builds and lays out the widgets. The settings objects stay
 * null until setVisible(true) loads them through loadInSettings and rebuilds the COM port list
 * from the serial ports present at that moment. While the window is open, the gateway type combo
 * switches which connection fields can be edited, and the three path buttons change the in-memory
 * SequenceSettings directly. Nothing is stored until the save button runs storeSettings, which
 * copies the widgets into the objects and hands all three back to UserSettings.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.singlegateway.uartconnection.UartFramingMode;

import gnu.io.CommPortIdentifier;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsEditor extends javax.swing.JFrame
{
    /**
     * Shared by every instance; logs debug and trace messages on load, save and port discovery.
     */
    private static Logger log = LoggerFactory.getLogger(SettingsEditor.class);

    /**
     * Read from UserSettings each time the window is shown and null before that, so every handler
     * that reads it relies on the window having been shown first.
     */
    private com.belrarix.amm.sequenceexecutertool.GatewayConnectionSettings gatewaySettings;
    /**
     * Holds the tool name edited in txtToolTitle; it is loaded with the other settings and written
     * back on save.
     */
    private com.belrarix.amm.sequenceexecutertool.SequenceExecuterSkin toolSkin;
    /**
     * Holds the script file and the two log base paths. The path buttons modify this object
     * directly, and their choices reach storage when save writes it back.
     */
    private com.belrarix.amm.client.settings.SequenceSettings sequenceSettings;

    private javax.swing.JButton btnProductionLogBasePath;
    private javax.swing.JButton btnSaveSettings;
    private javax.swing.JButton btnScriptFile;
    private javax.swing.JButton btnTelegramLogBasePath;
    private javax.swing.JComboBox comboComPort;
    private javax.swing.JComboBox comboFramingMode;
    private javax.swing.JComboBox comboGatewayType;
    private javax.swing.JCheckBox jCheckBoxAllowSeveralToolInstances;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel lblComPort;
    private javax.swing.JLabel lblFramingMode;
    private javax.swing.JLabel lblGatewayType;
    private javax.swing.JLabel lblTcpPortNo;
    private javax.swing.JLabel lblToolTitle;
    private javax.swing.JPanel pnlGatewaySettings;
    private javax.swing.JPanel pnlScriptSettings;
    private javax.swing.JPanel pnlToolSettings;
    private javax.swing.JPanel pnlToolSkin;
    private javax.swing.JTextField txtHostName;
    private javax.swing.JTextField txtTcpPortNo;
    private javax.swing.JTextField txtToolTitle;


    /** Constructor: Creates a new instance of SettingsEditor */
    public SettingsEditor()
    {
        // Only widgets are created here; their values are filled in by setVisible(true), because
        // that is where the settings objects are loaded.
        initComponents();
    }

    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);

        // Each show re-reads the stored settings, so the widgets reset to the stored values;
        // hiding the window loads nothing.
        if (visible == true)
        {
            // This must run before updateComPortsList, because setComPorts reads the configured
            // port from gatewaySettings.
            loadInSettings();
            updateComPortsList();
        }
    }

    // Generated form code
    @SuppressWarnings("unchecked")
    private void initComponents()
    { //GEN-BEGIN:initComponents
        pnlGatewaySettings = new javax.swing.JPanel();
        lblComPort = new javax.swing.JLabel();
        lblFramingMode = new javax.swing.JLabel();
        comboComPort = new javax.swing.JComboBox();
        lblGatewayType = new javax.swing.JLabel();
        comboGatewayType = new javax.swing.JComboBox();
        lblTcpPortNo = new javax.swing.JLabel();
        txtTcpPortNo = new javax.swing.JTextField();
        comboFramingMode = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        txtHostName = new javax.swing.JTextField();
        pnlScriptSettings = new javax.swing.JPanel();
        btnScriptFile = new javax.swing.JButton();
        btnTelegramLogBasePath = new javax.swing.JButton();
        btnProductionLogBasePath = new javax.swing.JButton();
        pnlToolSettings = new javax.swing.JPanel();
        jCheckBoxAllowSeveralToolInstances = new javax.swing.JCheckBox();
        pnlToolSkin = new javax.swing.JPanel();
        lblToolTitle = new javax.swing.JLabel();
        txtToolTitle = new javax.swing.JTextField();
        btnSaveSettings = new javax.swing.JButton();

        setTitle("Settings Editor");
        // The content pane uses absolute positioning, so each child's place and size come from the
        // AbsoluteConstraints (x, y, width, height) given when it is added.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        pnlGatewaySettings.setBorder(javax.swing.BorderFactory.createTitledBorder("UART Settings"));
        lblComPort.setText("COM Port:");

        lblFramingMode.setText("Framing Mode:");

        lblGatewayType.setText("Gateway Type");

        // The model lists the GatewayType constants. The listener is attached afterwards, so
        // filling the model triggers no enabling logic.
        comboGatewayType.setModel(setGatewayType());
        comboGatewayType.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                comboGatewayTypeActionPerformed(evt);
            }
        });

        lblTcpPortNo.setText("TCP Port No:");

        // The framing mode combo has no listener; its value is only read on save.
        comboFramingMode.setModel(setFramingMode());

        jLabel1.setText("Server Address:");

        // The labels sit in one column and the fields in a second, with the server address row
        // running beneath both columns.
        GroupLayout pnlGatewaySettingsLayout = new GroupLayout(pnlGatewaySettings);
        pnlGatewaySettings.setLayout(pnlGatewaySettingsLayout);
        pnlGatewaySettingsLayout.setHorizontalGroup(
            pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlGatewaySettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(pnlGatewaySettingsLayout.createSequentialGroup()
                        .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblComPort)
                            .addComponent(lblFramingMode)
                            .addComponent(lblGatewayType)
                            .addComponent(lblTcpPortNo))
                        .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(pnlGatewaySettingsLayout.createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(comboFramingMode, 0, 137, Short.MAX_VALUE)
                                    .addComponent(txtTcpPortNo)))
                            .addGroup(GroupLayout.Alignment.TRAILING, pnlGatewaySettingsLayout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(comboGatewayType, 0, 135, Short.MAX_VALUE)
                                    .addComponent(comboComPort, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                    .addGroup(pnlGatewaySettingsLayout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(18, 18, 18)
                        .addComponent(txtHostName)))
                .addContainerGap(95, Short.MAX_VALUE))
        );
        pnlGatewaySettingsLayout.setVerticalGroup(
            pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlGatewaySettingsLayout.createSequentialGroup()
                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblGatewayType)
                    .addComponent(comboGatewayType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblComPort)
                    .addComponent(comboComPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(9, 9, 9)
                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFramingMode)
                    .addComponent(comboFramingMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtTcpPortNo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblTcpPortNo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlGatewaySettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtHostName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 10, Short.MAX_VALUE))
        );
        // The content pane stacks its children at fixed y positions: save button 10, gateway panel
        // 45, script panel 220, skin panel 370, tool panel 440. Every panel is 350 wide.
        getContentPane().add(pnlGatewaySettings, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 45, 350, 160));

        pnlScriptSettings.setBorder(javax.swing.BorderFactory.createTitledBorder("Script Settings"));
        btnScriptFile.setText("Set Script File");
        // Each path button opens a chooser and writes the result into sequenceSettings at once;
        // see setFile.
        btnScriptFile.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnScriptFileActionPerformed(evt);
            }
        });

        btnTelegramLogBasePath.setText("Set Telegram Log Base Path");
        btnTelegramLogBasePath.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnTelegramLogBasePathActionPerformed(evt);
            }
        });

        btnProductionLogBasePath.setText("Set Production Log Base Path");
        btnProductionLogBasePath.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnProductionLogBasePathActionPerformed(evt);
            }
        });

        GroupLayout pnlScriptSettingsLayout = new GroupLayout(pnlScriptSettings);
        pnlScriptSettings.setLayout(pnlScriptSettingsLayout);
        pnlScriptSettingsLayout.setHorizontalGroup(
            pnlScriptSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlScriptSettingsLayout.createSequentialGroup()
                .addGap(50, 50, 50)
                .addGroup(pnlScriptSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(btnScriptFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnTelegramLogBasePath, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnProductionLogBasePath, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE))
                .addContainerGap(68, Short.MAX_VALUE))
        );
        pnlScriptSettingsLayout.setVerticalGroup(
            pnlScriptSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlScriptSettingsLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(btnScriptFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnTelegramLogBasePath)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnProductionLogBasePath)
                .addContainerGap(21, Short.MAX_VALUE))
        );
        getContentPane().add(pnlScriptSettings, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 220, 350, 140));

        pnlToolSettings.setBorder(javax.swing.BorderFactory.createTitledBorder("Tool Settings"));
        // The checkbox shows the inverse of limitToOneInstance, so ticked means the one-instance
        // limit is off.
        jCheckBoxAllowSeveralToolInstances.setText("Allow more than 1 tool to be open at the same time");

        GroupLayout pnlToolSettingsLayout = new GroupLayout(pnlToolSettings);
        pnlToolSettings.setLayout(pnlToolSettingsLayout);
        pnlToolSettingsLayout.setHorizontalGroup(
            pnlToolSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlToolSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxAllowSeveralToolInstances)
                .addContainerGap(61, Short.MAX_VALUE))
        );
        pnlToolSettingsLayout.setVerticalGroup(
            pnlToolSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlToolSettingsLayout.createSequentialGroup()
                .addComponent(jCheckBoxAllowSeveralToolInstances, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 14, Short.MAX_VALUE))
        );
        getContentPane().add(pnlToolSettings, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 440, 350, 60));

        pnlToolSkin.setBorder(javax.swing.BorderFactory.createTitledBorder("Tool Skin"));
        lblToolTitle.setText("Tool Title:");

        GroupLayout pnlToolSkinLayout = new GroupLayout(pnlToolSkin);
        pnlToolSkin.setLayout(pnlToolSkinLayout);
        pnlToolSkinLayout.setHorizontalGroup(
            pnlToolSkinLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlToolSkinLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblToolTitle)
                .addGap(18, 18, 18)
                .addComponent(txtToolTitle, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlToolSkinLayout.setVerticalGroup(
            pnlToolSkinLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlToolSkinLayout.createSequentialGroup()
                .addGroup(pnlToolSkinLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblToolTitle)
                    .addComponent(txtToolTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(17, Short.MAX_VALUE))
        );
        getContentPane().add(pnlToolSkin, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 370, 350, 60));

        btnSaveSettings.setFont(new java.awt.Font("Tahoma", 1, 12));
        // The label notes that this window only stores the values; the running tool picks them up
        // after a restart.
        btnSaveSettings.setText("Save (Restart to put into effect)");
        btnSaveSettings.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnSaveSettingsActionPerformed(evt);
            }
        });

        getContentPane().add(btnSaveSettings, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 250, -1));

        // Sizes the frame from the preferred sizes of its absolutely placed children.
        pack();
    }//GEN-END:initComponents

    private void btnSaveSettingsActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_btnSaveSettingsActionPerformed
        // Edits made in the widgets are written back to UserSettings only from here.
        storeSettings();
    }//GEN-LAST:event_btnSaveSettingsActionPerformed

    private void btnScriptFileActionPerformed(ActionEvent evt)
    {
        // File mode preselects the current script file. Cancelling returns that same file, so the
        // setter receives an unchanged value.
        File file = setFile(sequenceSettings.getLastSelectedXMLFile(), true);
        sequenceSettings.setLastSelectedXMLFile(file);
    }

    private void btnTelegramLogBasePathActionPerformed(ActionEvent evt)
    {
        // Directory mode; the chooser starts in the stored directory when one exists.
        File file = setFile(sequenceSettings.getTelegramLogBasePath(), false);
        sequenceSettings.setTelegramLogBasePath(file);
    }

    private void btnProductionLogBasePathActionPerformed(ActionEvent evt)
    {
        File file = setFile(sequenceSettings.getProductionLogBasePath(), false);
        sequenceSettings.setProductionLogBasePath(file);
    }

    private void comboGatewayTypeActionPerformed(ActionEvent evt)
    {
        // Re-applies the enabling rules whenever the selected gateway type changes.
        enableGwTypeElements();
    }

    /**
     * Returns the chosen file or directory, or currentFile if the dialog ends any other way, which
     * means null after a cancel with no earlier value. selectFile picks both the chooser mode and
     * how currentFile seeds it.
     */
    private File setFile(File currentFile, boolean selectFile)
    {
        File file = null;
        int approved;

        JFileChooser jFileChooser = new JFileChooser();

        if (currentFile != null)
        {
            // A file is preselected so its name shows, while a directory only sets the starting
            // folder.
            if (selectFile)
            {
                jFileChooser.setSelectedFile(currentFile);
            }
            else
            {
                jFileChooser.setCurrentDirectory(currentFile);
            }
        }

        if (selectFile)
        {
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        else
        {
            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }

        // The chooser itself is the dialog parent, and its approve button reads "Set File" or "Set
        // Directory".
        approved = jFileChooser.showDialog(jFileChooser, (selectFile) ? "Set File" : "Set Directory");

        if (approved == JFileChooser.APPROVE_OPTION)
        {
            file = jFileChooser.getSelectedFile();
        }
        else
        {
            // Any result other than APPROVE_OPTION, such as cancel or a dialog error, keeps the
            // previous value.
            file = currentFile;
        }

        return file;
    }

    private void updateComPortsList()
    {
        log.debug("Updated Com Ports list");
        // Replaces the whole model, so ports attached since the last show appear; setComPorts
        // restores the selection to the configured port.
        comboComPort.setModel(setComPorts());
    }

    @SuppressWarnings("unchecked")
    private ComboBoxModel setComPorts()
    {
        DefaultComboBoxModel comPorts = new DefaultComboBoxModel();
        // gnu.io enumerates every port the driver knows about; only PORT_SERIAL entries are kept
        // below, so other port types never appear.
        Enumeration comPortsList = CommPortIdentifier.getPortIdentifiers();

        if ((comPortsList != null) && comPortsList.hasMoreElements())
        {
            while (comPortsList.hasMoreElements())
            {
                CommPortIdentifier id = (CommPortIdentifier) comPortsList.nextElement();
                if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
                {
                    log.trace("Added com port [{}] to list", id.getName());
                    comPorts.addElement(id.getName());
                }
            }
        }

        // Keep the configured port selectable even when it is not currently present
        if (comPorts.getIndexOf(gatewaySettings.getComPort()) < 0)
        {
            // Example: ports COM1 and COM3 are found and COM7 is configured, so the model becomes
            // COM1, COM3, COM7. If COM3 were configured, nothing would be added.
            comPorts.removeElement(gatewaySettings.getComPort());
            comPorts.addElement(gatewaySettings.getComPort());
        }

        // The selection always follows the stored port, so the combo opens on the configured
        // value.
        comPorts.setSelectedItem(gatewaySettings.getComPort());

        return comPorts;
    }

    @SuppressWarnings("unchecked")
    private ComboBoxModel setGatewayType()
    {
        DefaultComboBoxModel modes = new DefaultComboBoxModel();
        // values() returns the constants in declaration order. The first one added becomes the
        // selection of the empty model until loadInSettings replaces it.
        GatewayConnectionSettings.GatewayType[] modesValues = GatewayConnectionSettings.GatewayType.values();

        for (GatewayConnectionSettings.GatewayType mode : modesValues)
        {
            modes.addElement(mode);
        }

        return modes;
    }

    @SuppressWarnings("unchecked")
    private ComboBoxModel setFramingMode()
    {
        DefaultComboBoxModel modes = new DefaultComboBoxModel();
        // Same pattern as setGatewayType, over the UartFramingMode constants.
        UartFramingMode[] modesValues = UartFramingMode.values();

        for (UartFramingMode mode : modesValues)
        {
            modes.addElement(mode);
        }

        return modes;
    }

    /**
     * Pulls all three settings objects from UserSettings and pushes their values into the widgets.
     * It runs on every show, before the port list is rebuilt.
     */
    private void loadInSettings()
    {
        log.debug("Loading in all tool settings");

        gatewaySettings = UserSettings.get(GatewayConnectionSettings.class);
        comboGatewayType.setSelectedItem(gatewaySettings.getGatewayType());
        comboFramingMode.setSelectedItem(gatewaySettings.getFramingMode());
        // Shows the port as decimal text; storeSettings parses it back.
        txtTcpPortNo.setText(Integer.toString(gatewaySettings.getPortNo()));
        txtHostName.setText(gatewaySettings.getHostName());

        // Called explicitly so the enabled fields match the loaded type even if selecting it
        // raised no action event.
        enableGwTypeElements();

        // The stored flag means "limit" and the checkbox means "allow", hence the negation.
        jCheckBoxAllowSeveralToolInstances.setSelected(!gatewaySettings.getLimitToOneInstance());

        toolSkin = UserSettings.get(SequenceExecuterSkin.class);
        txtToolTitle.setText(toolSkin.getToolName());

        // Not shown in any widget; only the path buttons read and change it.
        sequenceSettings = UserSettings.get(SequenceSettings.class);
    }

    /**
     * Enables exactly the fields the selected type uses: ActiveMq all four, UART the COM port and
     * framing mode, TCP the port number and host name. Disabled fields are still saved with
     * whatever they hold.
     */
    private void enableGwTypeElements()
    {
        switch((GatewayConnectionSettings.GatewayType)comboGatewayType.getSelectedItem())
        {
            case ActiveMq:
                comboComPort.setEnabled(true);
                comboFramingMode.setEnabled(true);
                txtTcpPortNo.setEnabled(true);
                txtHostName.setEnabled(true);
                break;
            case UART:
                comboComPort.setEnabled(true);
                comboFramingMode.setEnabled(true);
                txtTcpPortNo.setEnabled(false);
                txtHostName.setEnabled(false);
                break;
            case TCP:
                comboComPort.setEnabled(false);
                comboFramingMode.setEnabled(false);
                txtTcpPortNo.setEnabled(true);
                txtHostName.setEnabled(true);
                break;
            // Covers any GatewayType constant not listed above and leaves every connection field
            // disabled.
            default:
                comboComPort.setEnabled(false);
                comboFramingMode.setEnabled(false);
                txtTcpPortNo.setEnabled(false);
                txtHostName.setEnabled(false);
                break;
        }
    }

    /**
     * Copies the widget values into the loaded objects, then stores gatewaySettings, toolSkin and
     * sequenceSettings in that order. It relies on loadInSettings having set all three.
     */
    private void storeSettings()
    {
        log.debug("Storing all tool settings");

        // Empty or non-numeric text is refused before any setting changes.
        int portNo;
        try {
            // Example: "61001" gives 61001. Text such as "" or "61 001" throws
            // NumberFormatException, so every setting is left unchanged.
            portNo = Integer.parseInt(txtTcpPortNo.getText());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "The TCP port must be a number: " + txtTcpPortNo.getText(), "Settings not saved", JOptionPane.ERROR_MESSAGE);
            return;
        }
        gatewaySettings.setGatewayType((GatewayConnectionSettings.GatewayType)comboGatewayType.getSelectedItem());
        // The combo holds port names as Strings, which is the form setComPorts adds them in.
        gatewaySettings.setComPort((String)comboComPort.getSelectedItem());
        gatewaySettings.setFramingMode((UartFramingMode)comboFramingMode.getSelectedItem());
        gatewaySettings.setPortNo(portNo);
        gatewaySettings.setHostName(txtHostName.getText());
        // Inverse of the checkbox, matching the negation applied on load.
        gatewaySettings.setLimitToOneInstance(!jCheckBoxAllowSeveralToolInstances.isSelected());

        UserSettings.set(gatewaySettings);
        toolSkin.setToolName(txtToolTitle.getText());
        UserSettings.set(toolSkin);
        // Path choices made with the buttons reach storage only through this call.
        UserSettings.set(sequenceSettings);
    }
}
