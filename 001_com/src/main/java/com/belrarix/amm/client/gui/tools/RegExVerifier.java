/*
 * Swing input verifier that accepts a text field only when its entire text matches the stored
 * regular expression, then paints the field white on a match or red otherwise; any component other
 * than a JTextField fails.
 */
package com.belrarix.amm.client.gui.tools;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class RegExVerifier extends javax.swing.InputVerifier {
    private static final Color col_ok = Color.white;
    private static final Color col_fail = Color.red;
    private String regex;

    RegExVerifier(String regex) {
        this.regex = regex;
    }

    public boolean verify (String textToVerify) {
        // The pattern is compiled again on every call, so each keystroke check pays the compile
        // cost.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(textToVerify);
        if(m.matches()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean verify (JComponent input) {
        boolean ret = false;
        if (!(input instanceof JTextField)) {
            return false;
        }
        JTextField txt = (JTextField)input;

        ret = verify(txt.getText());
        
        txt.setBackground(ret? col_ok: col_fail);
        return ret;
    }
}
