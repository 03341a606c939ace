/*
 * A password field that reads and writes its contents in mySQLCrypto form: getEncryptedPassword
 * hands the typed characters to mySQLCrypto.encrypt, and setEncryptedPassword shows the result of
 * mySQLCrypto.decrypt.
 */
package com.belrarix.tools.dpproductiondatabasetool.gui;

import com.belrarix.amm.client.production.mySQLCrypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.swing.JPasswordField;

public class MySQLPassField extends JPasswordField
{
    public String getEncryptedPassword()
    {
        try {
            return mySQLCrypto.encrypt(getPassword());
        } catch (GeneralSecurityException | IOException  ex) {
            // A crypto or IO failure reaches the caller only as a null return.
            return null;
        }
    }
    
    public void setEncryptedPassword(String pass)
    {
        try {
            setText(mySQLCrypto.decrypt(pass));
        } catch (GeneralSecurityException | IOException  ex) {
            ex.printStackTrace();
        }
    }
}
