/*
 * Reads and writes PanelDemoConfigurations as XML with XStream through one lazily created
 * instance, whose XStream is configured by PanelDemoConfigurations.setupXstream. Import takes its
 * path from the argument, from the last selected file stored in UserSettings, or from a file
 * chooser. It then checks for an .xml name, deserializes the file and calls setup on the result.
 * Export appends .xml when it is missing and writes the configurations. Both record the path as
 * the last selected file through PanelDemoSettings, which is how a later import with a null path
 * finds it.
 */
package com.belrarix.amm.client.gui.demo;

import com.belrarix.amm.client.settings.UserSettings;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports and exports panel demo configurations to and from XML files.
 */
public class PanelDemoSerializer {

    private static Logger log = LoggerFactory.getLogger(PanelDemoSerializer.class);

    /**
     * Created on first use by getSingleton, so the XStream setup runs once, on the first import or
     * export.
     */
    private static PanelDemoSerializer singleton = null;

    private XStream xstream;

    /**
     * A non-static inner class, so it is created from instance methods of the serializer, and its
     * private constructor keeps creation inside this class.
     */
    public class PanelDemoSerializeException extends Exception {

        private PanelDemoSerializeException(String message) {
            super(message);
        }
    }

    private PanelDemoSerializer() {
        setupXstream();
    }

    private static PanelDemoSerializer getSingleton() {
        if (singleton == null) {
            singleton = new PanelDemoSerializer();
        }
        return singleton;
    }

    /**
     * Returns null when the user cancels the file chooser, so callers must handle null as well as
     * the exception.
     */
    public static PanelDemoConfigurations importFromXML(String filePath, boolean openFileChooser) throws PanelDemoSerializeException {
        return getSingleton().importXML(filePath, openFileChooser);
    }

    /**
     * filePath must not be null; an empty path is rejected with an exception.
     */
    public static void exportToXML(PanelDemoConfigurations configurations, String filePath) throws PanelDemoSerializeException {
        getSingleton().exportXML(configurations, filePath);
    }

    private PanelDemoConfigurations importXML(String filePath, boolean openFileChooser) throws PanelDemoSerializeException {

        // If no filePath is given then fall back on the last selected file.
        // If there is none and no file chooser is requested then fail
        if (filePath == null) {
            log.debug("File path is not set. Retrieving last selected file");
            File lastSelectedFile = getLastSelectedFile();
            if (lastSelectedFile == null) {
                // When a chooser is requested the path stays null, and the chooser opens without a
                // preselected file.
                if (!openFileChooser) {
                    log.info("No last selected Panel Demo file set. Cannot import");
                    throw new PanelDemoSerializeException("No last selected Panel Demo XML file set. Cannot import");
                }

            } else {
                filePath = lastSelectedFile.getAbsolutePath();
            }
        }

        // Let the user pick the file, starting from the current filePath if any
        if (openFileChooser) {
            // Example: with filePath null, a stored last file demo.xml and openFileChooser true,
            // the chooser opens on demo.xml, and the path the user approves replaces it.
            JFileChooser jfc = new JFileChooser();
            if (filePath != null) {
                jfc.setSelectedFile(new File(filePath));
            }
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            int dRes = jfc.showDialog(jfc, "Import Demo Setup");
            if (dRes != JFileChooser.APPROVE_OPTION) {
                log.debug("Import cancelled");
                return null;
            }
            filePath = jfc.getSelectedFile().getPath();
        }

        // filePath is non-null here, because a null path without a chooser has already thrown and
        // an approved chooser supplies a path.
        if (filePath.isEmpty()) {
            log.warn("Cannot import from empty filepath");
            throw new PanelDemoSerializeException("Cannot import from empty filepath");
        }

        // The extension check ignores case, so demo.XML is accepted.
        if (!filePath.toLowerCase().endsWith(".xml")) {
            log.debug("Attempting to import a non-XML file: {}", filePath);
            throw new PanelDemoSerializeException("Cannot import from a non-XML file");
        }

        File xmlFile = new File(filePath);
        // Recorded before the file is opened, so a path that then fails to load still becomes the
        // next default.
        setLastSelectedFile(xmlFile);
        FileReader reader = null;

        log.debug("Importing sequence data from Panel Demo XML file: {}", filePath);

        PanelDemoConfigurations configurations;
        try {
            // Opened in its own try so a missing file gives a specific not-found message instead
            // of the generic import failure.
            reader = new FileReader(filePath);

            configurations = null;
        } catch (FileNotFoundException ex) {
            log.warn("FileNotFoundException when trying to load in Panel Demo XML  from file [" + xmlFile.getName() + "]", ex);
            throw new PanelDemoSerializeException("Cannot import [" + xmlFile.getName() + "] - file not found");
        }

        try {
            // A failure in parsing, in the cast or in setup is reported as one
            // PanelDemoSerializeException, and the finally block closes the reader in every case.
            configurations = (PanelDemoConfigurations) xstream.fromXML(reader);
            
            // Let the loaded configurations set themselves up
            configurations.setup();
        } catch (Exception ex) {
            log.error("Failed importing XML panel demo setup", ex);
            throw new PanelDemoSerializeException("Failed importing XML panel demo setup");
        } finally {
            // Close the file reader
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                log.error("Failed to close XML panel demo setup file", ex);
            }
        }

        return configurations;

    }

    private void exportXML(PanelDemoConfigurations configurations, String filePath) throws PanelDemoSerializeException {

        if (filePath.isEmpty()) {
            log.warn("Cannot export from empty filepath");
            throw new PanelDemoSerializeException("Cannot export from empty filepath");
        }

        // A missing extension is appended, for example setup becomes setup.xml, so the written
        // file passes the import check.
        if (!filePath.endsWith(".xml")) {
            log.trace("Appending .xml to export file");
            filePath = filePath + ".xml";
        }

        // Export
        setLastSelectedFile(new File(filePath));
        log.debug("Exporting panel demo setup to XML");

        FileWriter writer = null;
        try {
            // FileWriter creates or truncates the file; a write failure is wrapped in
            // PanelDemoSerializeException and the writer is still closed in finally.
            writer = new FileWriter(filePath);
            xstream.toXML(configurations, writer);
        } catch (IOException ex) {
            log.error("Failed to export to XML", ex);
            throw new PanelDemoSerializeException("Failed exporting XML panel demo setup");
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                log.error("Failed to close XML file", ex);
            }
        }

    }

    /**
     * Get the last selected file that has been either loaded or saved
     *
     * @return - most recently selected file, null if never set
     */
    public static File getLastSelectedFile() {
        // UserSettings may return null when nothing was stored, and that gives null here, the same
        // as an unset path.
        PanelDemoSettings settings = UserSettings.get(PanelDemoSettings.class);
        if (settings != null) {
            return settings.getLastSelectedXMLFile();
        } else {
            return null;
        }
    }

    /**
     * Creates fresh settings when none exist and stores them back with UserSettings.set, so the
     * next getLastSelectedFile sees this path.
     */
    public static void setLastSelectedFile(File lastSelectedFile) {
        PanelDemoSettings settings = UserSettings.get(PanelDemoSettings.class);
        if (settings == null) {
            settings = new PanelDemoSettings();
        }
        settings.setLastSelectedXMLFile(lastSelectedFile);
        log.debug("Last selected XML file set to: {}", lastSelectedFile.getAbsolutePath());
        UserSettings.set(settings);
    }

    /**
     * Configure the backing serializer
     */
    private void setupXstream() {
        // One XStream per serializer, on which PanelDemoConfigurations registers its mappings, so
        // import and export share the same XML format.
        xstream = new XStream();
        PanelDemoConfigurations.setupXstream(xstream);
    }

}
