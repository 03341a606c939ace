package com.belrarix.amm.client.gui.tools;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Static helpers that show a Swing file chooser and return the chosen file, or null if none is
 * chosen.
 */
public class DevFileDialog {


    /**
      * @param open - Load or Save file (true = load)
      * @param selectedFile - Default selected file (if any)
      * @param fileSelectionMode default = FILES_ONLY, user selectable (from JFileChooser)
      */
    public static File fileSelector(boolean open, File selectedFile, int fileSelectionMode) {
        JFileChooser jfc = new JFileChooser();
        if (selectedFile != null) {
            jfc.setSelectedFile(selectedFile);
        }
        jfc.setFileSelectionMode(fileSelectionMode);
        int dRes;
        if (open) {
            // The chooser is passed as its own parent, so the dialog is not tied to any
            // application window.
            dRes = jfc.showOpenDialog(jfc);

        } else {
            dRes = jfc.showSaveDialog(jfc);
        }
        // Cancel and error both return null, so callers must check for null.
        if (dRes == JFileChooser.APPROVE_OPTION) {
            //All is well
            return jfc.getSelectedFile();
        } else {
            //Cancelled
            return null;
        }
    }
    
    public static File fileSelector(boolean open) {
        return fileSelector(open, null);
    }
    
    public static File fileSelector(boolean open, File selectedFile) {
        return fileSelector(open, selectedFile, JFileChooser.FILES_ONLY);
    }
    
}
