/*
 * Swing panel where a user types a MySQL server address, username and password, and tests that
 * login with a Check button. The constructor builds and lays out every widget through
 * initComponents. Outside code reads the fields back through the getters, and the password comes
 * back only in the form produced by mySQLCrypto.encrypt. The button handler passes the same three
 * values, with the password encrypted the same way, to the object from
 * ProductionDatabaseUtils.getInstance, then shows the outcome in a coloured status label.
 */
package com.belrarix.amm.client.gui.tools;

import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.production.mySQLCrypto;
import com.belrarix.amm.client.settings.UserSettings;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a GUI element for setting login information for a mysql database.
*/
public class mySQLServerGuiSettings extends javax.swing.JPanel {
    /**
     * Static logger; the Check handler uses it to record the exception text at debug level.
     */
    private static Logger log = LoggerFactory.getLogger(mySQLServerGuiSettings.class);
    
    /**
     * Field initializers run before the constructor body, so these settings are loaded before
     * initComponents builds the widgets.
     */
    private mySQLSettings settings =
            UserSettings.get(mySQLSettings.class, true);
    /**
     * @return encrypted password from gui elements
     * @throws GeneralSecurityException
     * @throws UnsupportedEncodingException 
     */
    public String getPassField() throws GeneralSecurityException, UnsupportedEncodingException {
        // The password is encrypted straight from the char array, so callers never receive it as
        // plain text; encryption failures reach the caller as the declared exceptions.
        return mySQLCrypto.encrypt(this.passFieldPassword.getPassword());
    }

    /**
     * Returns the raw field text, untrimmed and unvalidated; an empty field gives an empty string.
     */
    public String getServerAddress() {
        return fieldServerAddress.getText();
    }

    public String getUsername() {
        return fieldUsername.getText();
    }
    
    /**
     * Setters let a caller prefill the form; the getters and the Check button read these same
     * fields back.
     */
    public void setUsername(String username) {
        fieldUsername.setText(username);
    }
    
    public void setServerAddress(String address) {
        fieldServerAddress.setText(address);
    }
    
    /** Creates new form mySQLServerGuiSettings */
    public mySQLServerGuiSettings() {
        
        // Every widget field is null until this call, so getters and setters only work after
        // construction has finished.
        initComponents();
    
    }


    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created first, because the layout code below refers to each of them.
        fieldUsername = new javax.swing.JTextField();
        passFieldPassword = new javax.swing.JPasswordField();
        lblUsername = new javax.swing.JLabel();
        lblPass = new javax.swing.JLabel();
        lblServerAddress = new javax.swing.JLabel();
        fieldServerAddress = new javax.swing.JTextField();
        btnCheck = new javax.swing.JButton();
        lblConnectionStatus = new javax.swing.JLabel();

        fieldUsername.setName("fieldUsername"); // NOI18N

        passFieldPassword.setName("passFieldPassword"); // NOI18N

        lblUsername.setText("Username: ");
        lblUsername.setName("lblUsername"); // NOI18N

        lblPass.setText("Password: ");
        lblPass.setName("lblPass"); // NOI18N

        lblServerAddress.setText("Server address:");
        lblServerAddress.setName("lblServerAddress"); // NOI18N

        fieldServerAddress.setName("fieldServerAddress"); // NOI18N

        btnCheck.setText("Check");
        btnCheck.setName("btnCheck"); // NOI18N
        // The anonymous listener forwards each click to btnCheckActionPerformed, which runs on the
        // event dispatch thread.
        btnCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCheckActionPerformed(evt);
            }
        });

        // Style 1 is Font.BOLD, so the status text appears bold at 14 points and centred in its
        // row.
        lblConnectionStatus.setFont(new java.awt.Font("Tahoma", 1, 14));
        lblConnectionStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblConnectionStatus.setToolTipText("");
        lblConnectionStatus.setName("lblConnectionStatus"); // NOI18N

        // GroupLayout needs every component placed in both a horizontal and a vertical group, or
        // layout fails at runtime.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the address field is fixed at 273 pixels with Check beside it; username is
        // fixed at 104, while the password field starts at 116 and the status label at 340, and
        // both stretch to Short.MAX_VALUE.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(fieldServerAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 273, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCheck)
                        .addContainerGap())
                    .addComponent(lblServerAddress)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lblUsername)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fieldUsername, javax.swing.GroupLayout.PREFERRED_SIZE, 104, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblPass)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passFieldPassword, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lblConnectionStatus, javax.swing.GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
                        .addContainerGap()))
            )
        );
        // Vertically the rows run: address label, address field and Check aligned on baseline,
        // then the username and password row, then the status label, which can grow taller from
        // 22.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblServerAddress)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fieldServerAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnCheck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblUsername)
                    .addComponent(fieldUsername, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblPass)
                    .addComponent(passFieldPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblConnectionStatus, javax.swing.GroupLayout.DEFAULT_SIZE, 22, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Check points the object returned by ProductionDatabaseUtils.getInstance at the typed
     * values, so it changes more than a test connection. It runs on the event thread, so the panel
     * waits until the connection attempt ends.
     */
    private void btnCheckActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCheckActionPerformed
         ProductionDatabaseUtils mySQLUtil;
        try {
            // getInstance returns one shared object, so the settings given below also apply to
            // whatever else uses it.
            mySQLUtil = ProductionDatabaseUtils.getInstance();
            // The password is encrypted before it is handed over, matching the format getPassField
            // returns.
            mySQLUtil.setDatabase(fieldServerAddress.getText(), fieldUsername.getText(), mySQLCrypto.encrypt(passFieldPassword.getPassword()));
            mySQLUtil.openConnection();
            // Success is judged by isConnected after openConnection, not by openConnection
            // returning without an exception.
            if(mySQLUtil.isConnected()){
                lblConnectionStatus.setText("The connection is working!");
                lblConnectionStatus.setForeground(Color.green);

       
            }
            else{
                lblConnectionStatus.setText("The connection is not working!");
                lblConnectionStatus.setForeground(Color.red);
            }
            

        } catch (SQLException | UnsupportedEncodingException | GeneralSecurityException ex) {
            
            // An exception shows the same red message as a refused connection, so the label alone
            // does not tell them apart; only the debug log records the cause.
            lblConnectionStatus.setText("The connection is not working!");
            lblConnectionStatus.setForeground(Color.red);
            log.debug("Exception while checking connection: "+ ex.getMessage());
        }
      
        
       
    }//GEN-LAST:event_btnCheckActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCheck;
    /**
     * These widget fields are assigned only in initComponents and then read by the getters,
     * setters and the Check handler.
     */
    private javax.swing.JTextField fieldServerAddress;
    private javax.swing.JTextField fieldUsername;
    private javax.swing.JLabel lblConnectionStatus;
    private javax.swing.JLabel lblPass;
    private javax.swing.JLabel lblServerAddress;
    private javax.swing.JLabel lblUsername;
    private javax.swing.JPasswordField passFieldPassword;
    // End of variables declaration//GEN-END:variables

}
