/*
 * Reads and writes lists of LogicalDevice objects as XML through one lazily created XStream
 * instance. The public static methods reach the private instance methods through getSingleton,
 * whose constructor configures XStream once with security rules, annotation detection and the
 * aliases registered by LogicalDeviceList and LogicalDevice. Import checks the path, parses the
 * file into a LogicalDeviceList wrapper and then calls setup on each device. Export copies
 * substitute texts into each device, wraps the list and writes it. Failures reach callers as
 * LogicalDeviceSerializeException, with the cause logged rather than attached.
 */
package com.belrarix.amm.client.diagnostics.datapoint;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalDeviceSerializer {

    private static Logger log = LoggerFactory.getLogger(LogicalDeviceSerializer.class);

    private static LogicalDeviceSerializer singleton = null;

    private XStream xstream;

    private LogicalDeviceSerializer() {
        setupXstream();
    }

    private static LogicalDeviceSerializer getSingleton() {
        if (singleton == null) {
            singleton = new LogicalDeviceSerializer();
        }
        return singleton;
    }

    /**
     * Returns an empty list in place of null and calls setup on every device before handing the
     * list out.
     */
    public static List<LogicalDevice> importFromXML(String filePath) throws LogicalDeviceSerializeException {
        List<LogicalDevice> devices = getSingleton().importXML(filePath);
        if (devices == null) {
            devices = new ArrayList<LogicalDevice>();
        }
        for (LogicalDevice device : devices) {
            device.setup();
        }
        return devices;
    }

    public static void exportToXML(List<LogicalDevice> devices, String filePath) throws LogicalDeviceSerializeException {
        getSingleton().exportXML(devices, filePath);
    }


    /**
     * Runs once per singleton, from the constructor, before any import or export can use the
     * instance.
     */
    private void setupXstream() {
        xstream = new XStream();
        // Default security rejects classes that are not explicitly allowed; the wildcard admits
        // everything under com.belrarix.amm.client, including subpackages, so device classes must
        // live there to be imported.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[]{"com.belrarix.amm.client.**"});
        // Lets annotations on the serialized classes shape their XML form as each class is first
        // processed.
        xstream.autodetectAnnotations(true);

        LogicalDeviceList.setupXstream(xstream);
    }

    /**
     * Precondition: filePath is non-null, since isEmpty is called on it directly.
     */
    private List<LogicalDevice> importXML(String filePath) throws LogicalDeviceSerializeException {
        if (filePath.isEmpty()) {
            log.warn("Cannot import from empty filepath");
            throw new LogicalDeviceSerializeException("Cannot import from empty filepath");
        }

        // The extension test lowercases first, so "Dev.XML" is accepted; the export test does not
        // lowercase.
        if (!filePath.toLowerCase().endsWith(".xml")) {
            log.debug("Attempting to import a non-XML file: {}", filePath);
            throw new LogicalDeviceSerializeException("Cannot import from a non-XML file");
        }

        File xmlFile = new File(filePath);
        FileReader reader = null;
        LogicalDeviceList configuration = null;

        log.debug("Importing LogicalDevice from XML file: {}", filePath);

        try {
            reader = new FileReader(filePath);
        } catch (FileNotFoundException ex) {
            log.warn("FileNotFoundException when trying to load in LogicalDevice from file [" + xmlFile.getName() + "]", ex);
            throw new LogicalDeviceSerializeException("Cannot import [" + xmlFile.getName() + "] - file not found");
        }

        // Any parsing failure is wrapped here, including a root element that is not a
        // LogicalDeviceList (the cast is inside the try) and types refused by the security setup.
        // The finally block closes the reader whether or not parsing succeeded.
        try {
            configuration = (LogicalDeviceList) xstream.fromXML(reader);
        } catch (Exception ex) {
            log.error("Failed importing LogicalDevice", ex);
            throw new LogicalDeviceSerializeException("Failed importing LogicalDevice");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                log.error("Failed to close XML panel demo setup file", ex);
            }
        }

        // May be null; importFromXML replaces a null list with an empty one.
        return configuration.devices;
    }


    private void exportXML(List<LogicalDevice> devices, String filePath) throws LogicalDeviceSerializeException {
        if (filePath.isEmpty()) {
            log.warn("Cannot export from empty filepath");
            throw new LogicalDeviceSerializeException("Cannot export from empty filepath");
        }

        // The check is case-sensitive, so "out" becomes "out.xml" and "out.XML" becomes
        // "out.XML.xml".
        if (!filePath.endsWith(".xml")) {
            log.trace("Appending .xml to export file");
            filePath += ".xml";
        }

        log.debug("Exporting LogicalDevice to XML");
        LogicalDeviceList configuration = new LogicalDeviceList();
        configuration.devices = devices;

        // Substitute texts live in each device's manager, so they are copied into the device's own
        // field here to be included in the written XML. Devices without a manager keep whatever
        // that field already holds.
        for (LogicalDevice device : devices) {
            if (device.getSubstituteTextManager() != null) {
                device.substituteTexts = device.getSubstituteTextManager().getSubstituteTexts();
            }
        }

        FileWriter writer = null;
        try {
            // FileWriter creates the file or truncates an existing one before XStream writes to
            // it.
            writer = new FileWriter(filePath);
            xstream.toXML(configuration, writer);
        } catch (IOException ex) {
            log.error("Failed to export to XML", ex);
            throw new LogicalDeviceSerializeException("Failed exporting LogicalDevice");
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
     * A non-static inner class with a private constructor, so only this serializer's code creates
     * it. Messages carry a short reason, and the details go to the log.
     */
    public class LogicalDeviceSerializeException extends Exception {

        private LogicalDeviceSerializeException(String message) {
            super(message);
        }
    }

    /**
     * For testing/debugging purposes
     */
    public static void main(String[] args) throws LogicalDeviceSerializeException {
        List<LogicalDevice> configuration = LogicalDeviceSerializer.importFromXML("C:/Users/someuser/Documents/SMS-283/occupancySensor.xml");
        LogicalDeviceSerializer.exportToXML(configuration, "C:/Users/someuser/Documents/SMS-283/occupancySensor_out.xml");
    }


    /**
     * The root wrapper is aliased to a configuration element. Its devices form an implicit
     * collection, so each device is written as a logicalDevice element directly under the root,
     * with no list element in between.
     */
    private static class LogicalDeviceList {

        protected List<LogicalDevice> devices;


        private static void setupXstream(XStream xstream) {
            xstream.alias("configuration", LogicalDeviceList.class);
            xstream.addImplicitCollection(LogicalDeviceList.class, "devices", "logicalDevice", LogicalDevice.class);

            // Chains the device classes' own aliases into the same XStream instance.
            LogicalDevice.setupXstream(xstream);
        }
    }
}
