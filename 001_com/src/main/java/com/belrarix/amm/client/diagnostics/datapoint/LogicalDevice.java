/*
 * A named device, read by XStream, that owns one DataPointMonitor per configured data point. It
 * passes start, stop, reset, checkTimeout and the row and processor queries on to them in
 * configuration order. setup must run before any of these, because it builds the monitor list and,
 * when texts are configured, a SubstituteTextManager loaded with them. The device gives its
 * monitors the sequences executor, a per-device log directory under a given base path,
 * system-event logging to SystemEvents.log opened on first use, and the substitute-text
 * repository. With no texts configured, each repository call logs a warning and returns null or
 * false.
 */
package com.belrarix.amm.client.diagnostics.datapoint;

import com.belrarix.amm.client.diagnostics.IMonitorTableItem;
import com.belrarix.amm.client.diagnostics.ISystemEventLogger;
import com.belrarix.amm.client.diagnostics.eventprocessors.IMonitorEventProcessor;
import com.belrarix.amm.client.logging.ClassLogEntry;
import com.belrarix.amm.client.logging.FileLogger;
import com.belrarix.amm.client.scripting.ISequencesExecuter;
import com.belrarix.amm.client.scripting.ISubstituteTextManager;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalDevice implements ISystemEventLogger, ISubstituteTextRepos {
  static final Logger log = LoggerFactory.getLogger(LogicalDevice.class);

  @XStreamAsAttribute
  protected String name = null;
  /**
   * Configured texts, used only by setup to fill the manager.
   */
  protected List<SubstituteText> substituteTexts = null;
  /**
   * Must be non-null when setup runs, since it is iterated without a check.
   */
  protected List<DataPointConfiguration> dataPointConfigs = null;
  @XStreamOmitField
  protected List<DataPointMonitor> dataPoints = null;
  @XStreamOmitField
  SubstituteTextManager substituteTextManager = null;

  @XStreamOmitField
  ISequencesExecuter sequencesExecutor = null;
  @XStreamOmitField
  private File deviceLogDir = null;
  @XStreamOmitField
  private FileLogger eventLogger = null;

  /**
   * The manager is created before the monitors, so the repository is already in place when each
   * monitor is built. Each call builds fresh monitors.
   */
  protected void setup() {

    if (substituteTexts != null) {
      substituteTextManager = new SubstituteTextManager();
      substituteTextManager.importSubstituteTexts(substituteTexts);
    }

    dataPoints = new ArrayList<>();
    for (DataPointConfiguration conf : dataPointConfigs) {
      dataPoints.add(new DataPointMonitor(conf,this));
    }
  }

  public void start() {
    for (DataPointMonitor dataPoint : dataPoints) {
      dataPoint.start();
    }
  }

  /**
   * Monitors close their own CSV files first, then the device event log is closed.
   */
  public void stop() {
    for (DataPointMonitor dataPoint : dataPoints) {
      dataPoint.stop();
    }
    closeEventLogger();
  }

  public void reset() {
    for (DataPointMonitor dataPoint : dataPoints) {
      dataPoint.reset();
    }
  }

  public void checkTimeout() {
    for (DataPointMonitor dataPoint : dataPoints) {
      dataPoint.checkTimeout();
    }
  }

  /**
   * Flattens each monitor's rows, in monitor order.
   */
  public List<IMonitorTableItem> getMonitorRows() {
    List<IMonitorTableItem> rows = new ArrayList<>();

    for (DataPointMonitor dataPoint : dataPoints) {
      rows.addAll(dataPoint.getTableRows());
    }
    return rows;
  }

  public List<IMonitorEventProcessor> getEventProcessors() {
    List<IMonitorEventProcessor> eventProcessors = new ArrayList<>();

    for (DataPointMonitor dataPoint : dataPoints) {
      eventProcessors.addAll(dataPoint.getEventProcessors());
    }
    return eventProcessors;
  }

  public ISequencesExecuter getSequencesExecutor() {
    return sequencesExecutor;
  }

  public void setSequencesExecutor(ISequencesExecuter sequencesExecutor) {
    this.sequencesExecutor = sequencesExecutor;
  }

  public ISubstituteTextManager getSubstituteTextManager() {
    return substituteTextManager;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  static void setupXstream(XStream xstream) {
    xstream.addImplicitCollection(LogicalDevice.class, "substituteTexts", "substituteText", SubstituteText.class);
    xstream.addImplicitCollection(LogicalDevice.class, "dataPointConfigs", "dataPoint", DataPointConfiguration.class);
    DataPointConfiguration.setupXstream(xstream);
  }

  /**
   * A null path clears the directory. A base path that is missing or not a directory leaves the
   * previous value unchanged. Otherwise a subdirectory named after the device is used, for example
   * logs/Pump1 for path logs and name Pump1.
   */
  public void setDeviceLogPath(String path) {

    if (path == null) {
      deviceLogDir = null;
      return;
    }

    File baseDir = new File(path);

    if (!baseDir.exists() || !baseDir.isDirectory()) {
      return;
    }
    deviceLogDir = new File(baseDir, getName());
    // mkdir makes one level and its result is not used; the check below accepts a directory that
    // was just created or already existed.
    deviceLogDir.mkdir();

    if (!deviceLogDir.exists() || !deviceLogDir.isDirectory()) {
      deviceLogDir = null;
      return;
    }
  }

  public File getDeviceLogDir() {
    return deviceLogDir;
  }

  /**
   * Opened on first use and kept until stop. Returns false with no log directory or when opening
   * fails, so a later call tries again.
   */
  private boolean setupEventLogger() {
    if (eventLogger != null) {
      return true;
    }

    if (deviceLogDir == null) {
      return false;
    }

    try {
      File logFile = new File(deviceLogDir, "SystemEvents.log");
      eventLogger = new FileLogger(logFile.getAbsolutePath(), true);
      return true;
    } catch (IOException ex) {
      log.error("Error initializing file logger! [{}]", ex);
    }

    return false;
  }

  private void closeEventLogger() {
    if (eventLogger != null) {
      try {
        eventLogger.closeLogFile();
      } catch (IOException ex) {
        log.error("Error closing file logger! [{}]", ex);
      }
      eventLogger = null;
    }
  }

  @Override
  public boolean systemLog(Class src, String msg, long timeSecs) {
    if (!setupEventLogger()) {
      return false;
    }

    try {
      eventLogger.appendLogEntry(new ClassLogEntry(src, msg, timeSecs));
      return true;
    } catch (IOException ex) {
    }
    return false;
  }

  @Override
  public String toString() {
    return getName();
  }

  // <editor-fold defaultstate="collapsed" desc="ISubstituteTextRepos implementation">
  @Override
  public List<SubstituteText> getSubstituteTexts() {
    if (substituteTextManager != null) {
      return substituteTextManager.getSubstituteTexts();
    }
    log.warn("No SubstituteTextRepos set");
    return null;
  }

  @Override
  public String getSubstituteText(String id) {
    if (substituteTextManager != null) {
      return substituteTextManager.getSubstituteText(id);
    }
    log.warn("No SubstituteTextRepos set");
    return null;
  }

  @Override
  public boolean editSubstituteText(String id, String value) {
    if (substituteTextManager != null) {
      return substituteTextManager.editSubstituteText(id, value);
    }
    log.warn("No SubstituteTextRepos set");
    return false;
  }

  @Override
  public void clearAllTexts(List<String> ignoreIdList) {
    if (substituteTextManager != null) {
      substituteTextManager.clearAllTexts(ignoreIdList);
      return;
    }
    log.warn("No SubstituteTextRepos set");
  }

  @Override
  public boolean importSubstituteTexts(List<SubstituteText> import_list) {
    if (substituteTextManager != null) {
      return substituteTextManager.importSubstituteTexts(import_list);
    }
    log.warn("No SubstituteTextRepos set");
    return false;
  }//</editor-fold>
}
