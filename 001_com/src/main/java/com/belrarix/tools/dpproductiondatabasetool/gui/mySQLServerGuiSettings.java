/*
 * A Swing panel with one row holding a username text field and a password field, each with its
 * label. getUsername and setUsername read and write the text field directly. getPassField passes
 * the password characters to mySQLCrypto.encrypt and returns the encrypted string, or null when
 * nothing was typed. The components are created in initComponents, which the constructor calls, so
 * the accessors work only on a fully constructed panel.
 */
package com.belrarix.tools.dpproductiondatabasetool.gui;

import com.belrarix.amm.client.production.MySQLSettings;
import com.belrarix.amm.client.production.mySQLCrypto;
import com.belrarix.amm.client.settings.UserSettings;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class mySQLServerGuiSettings extends JPanel {
    private static Logger log = LoggerFactory.getLogger(mySQLServerGuiSettings.class);
    
    private MySQLSettings settings = UserSettings.get(MySQLSettings.class, true);
    private JTextField fieldUsername;
    private JLabel lblPass;
    private JLabel lblUsername;
    private JPasswordField passFieldPassword;

    public mySQLServerGuiSettings()
    {
        initComponents();
    }
    
    public String getPassField() throws GeneralSecurityException, UnsupportedEncodingException
    {
        // A null array and a zero-length array both count as no password, so an empty box never
        // reaches the encryption call.
        if (passFieldPassword.getPassword() == null ||
            passFieldPassword.getPassword().length < 1)
        {
            return null;
        }
        else
        {
            return mySQLCrypto.encrypt(passFieldPassword.getPassword());
        }
    }
    
    public String getUsername()
    {
        // Returns the text as typed, which is an empty string rather than null when the box is
        // blank.
        return fieldUsername.getText();
    }
    
    public void setUsername(String username)
    {
        fieldUsername.setText(username);
    }
    
    /**
     * Creates the four components, names them, and places them with a GroupLayout bound to this
     * panel.
     */
    private void initComponents()
    {
        fieldUsername = new JTextField();
        passFieldPassword = new JPasswordField();
        lblUsername = new JLabel();
        lblPass = new JLabel();

        fieldUsername.setName("fieldUsername");

        passFieldPassword.setName("passFieldPassword");

        lblUsername.setText("Username: ");
        lblUsername.setName("lblUsername");

        lblPass.setText("Password: ");
        lblPass.setName("lblPass");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // From left to right: gap, username label, the username field held at a width of 104, the
        // password label, and then the password field, which starts at 116 and may grow without
        // limit, so any extra panel width goes to the password box.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(lblUsername).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(fieldUsername, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblPass).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(passFieldPassword, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addContainerGap())
        );
        // A single baseline-aligned row keeps the labels and fields level on their text, and the
        // stretchable gap below pins the row to the top of a taller panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblUsername).addComponent(fieldUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblPass).addComponent(passFieldPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
