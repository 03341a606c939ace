/*
 * Asks the user for database credentials in a dialog built from a JOptionPane, with a
 * mySQLServerGuiSettings panel above a Done button. JOptionPane.createDialog makes the dialog
 * modal, so the constructor returns only after the dialog closes. Pressing Done copies the
 * username and the encrypted password out of the panel and then disposes the dialog. If the dialog
 * is closed any other way, neither field is set and both getters return null.
 */
package com.belrarix.tools.dpproductiondatabasetool.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlCredentialsDialog {
    private static Logger log = LoggerFactory.getLogger(MySqlCredentialsDialog.class);

    private String username;
    private String password;
    
    private mySQLServerGuiSettings settings = new mySQLServerGuiSettings();
    
    private JButton btnDone = new JButton("Done");
    private JOptionPane optionPane = new JOptionPane();
    private JDialog dialog = optionPane.createDialog("Database credentials");
    
    public MySqlCredentialsDialog() {
        btnDone.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                btnDoneActionPerformed(evt);
            }
        });
        
        settings.setSize(new java.awt.Dimension(400, 100));
        
        dialog.setSize(new java.awt.Dimension(400, 100));
        // Replacing the content pane drops the option pane's own message and buttons, so only the
        // panel and Done appear.
        dialog.setContentPane(new javax.swing.JPanel());
        dialog.setLayout(new java.awt.BorderLayout());
        dialog.add(settings, BorderLayout.CENTER);
        dialog.add(btnDone, BorderLayout.SOUTH);
        dialog.setVisible(true);
    }
    private void btnDoneActionPerformed(java.awt.event.ActionEvent evt) {
        username = settings.getUsername();
        try {
            // Stays null when the password box is empty, because getPassField returns null then; a
            // failed encryption only logs at debug level and keeps the previous value.
            password = settings.getPassField();
        } catch (GeneralSecurityException | UnsupportedEncodingException ex) {
            log.debug("Failed encoding password: {}", ex.toString());
        }
        dialog.dispose();
    }
    
    public String getUsername() {return username;}
    
    public String getPassword() {return password;}
}
