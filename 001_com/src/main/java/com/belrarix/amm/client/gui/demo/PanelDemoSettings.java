package com.belrarix.amm.client.gui.demo;

import java.io.File;
import java.io.IOException;

/**
 * Persistable user specific settings for PanelDemo
 */
public final class PanelDemoSettings {

    private String myXMLFilePath = ""; 

    /**
     * the Most recently used XML file
     *
     * @return most recently used XML file, null if no path is stored
     */
    public File getLastSelectedXMLFile() {
        if ((myXMLFilePath != null) && (!myXMLFilePath.isEmpty()) ) {
            return new File(myXMLFilePath);
        } else {
            return null;
        }
    }

    /**
     * Set the most recently used XML file
     *
     * @param file the file whose canonical path is stored
     * @return true if the file path could be accepted
     */
    public boolean setLastSelectedXMLFile(File file) {
        try {
            myXMLFilePath = file.getCanonicalPath();
        } catch (IOException ex) {
            return false;
        }

        return true;
    }

}
