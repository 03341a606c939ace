/*
 * Watches one configured data point on the telegram stream and turns what it sees into monitor
 * events. start registers a receive filter and a transmit filter with the shared TelegramReceiver,
 * which then calls handleMatchingFilter for each match. A transmit match arms a reply deadline
 * and, when a unique field is configured, records the value the next reply must carry. A receive
 * match updates the configured values and sends duplicate, log-trigger, premature or RX events to
 * each event processor built from the configuration. checkTimeout must be polled from outside to
 * emit LOSS events for missed deadlines; system logging, sequences and substitute texts go to the
 * parent LogicalDevice, while data logs go to a per-data-point CSV file opened on first use and
 * closed by stop.
 */
package com.belrarix.amm.client.diagnostics.datapoint;

import com.belrarix.amm.client.IFilteredTelegramHandler;
import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.amm.client.diagnostics.IDataEventLogger;
import com.belrarix.amm.client.diagnostics.IMonitorTableItem;
import com.belrarix.amm.client.diagnostics.ISystemEventLogger;
import com.belrarix.amm.client.diagnostics.eventprocessors.IMonitorEventProcessor;
import com.belrarix.amm.client.diagnostics.eventprocessors.MonitorEvent;
import com.belrarix.amm.client.logging.CSVLogEntry;
import com.belrarix.amm.client.logging.FileLogger;
import com.belrarix.amm.client.logging.ILogField;
import com.belrarix.amm.client.logging.LogField;
import com.belrarix.amm.client.scripting.FieldDataFormatter;
import com.belrarix.amm.client.scripting.ISequencesExecuter;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPointMonitor implements IFilteredTelegramHandler, ISystemEventLogger, IDataEventLogger,
    ISubstituteTextRepos {
  private static final Logger log = LoggerFactory.getLogger(DataPointMonitor.class);

  private DataPointConfiguration configuration;
  private ProtocolPartFilter receiveFilter = null;
  private ProtocolPartFilter transmitFilter = null;
  private LogicalDevice parent = null;
  private FileLogger dataLogger = null;
  /**
   * Shared by all instances, and SimpleDateFormat is not thread-safe, so dataLog formats under a
   * lock on it; the static block below fixes it to UTC.
   */
  private static final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss [z]", Locale.ENGLISH);
  private List<IMonitorEventProcessor> eventProcessors;
  /**
   * Epoch millis after which a LOSS event is due; -1 means no deadline is armed.
   */
  private long nextTimeoutTime = -1L;
  /**
   * Epoch millis before which a received telegram counts as premature; -1 turns the check off.
   */
  private long nextAllowedTime = -1L;
  /**
   * Unique field value of the last accepted reply, used to detect duplicates; -1 means none is
   * known.
   */
  private long lastUniqueFieldValue = -1L;
  /**
   * Unique field value the next reply must carry, taken from the last transmitted telegram; -1
   * accepts any value.
   */
  private long nextUniqueFieldValue = -1L;
  private FieldDataFormatter uniqueFieldFormatter = null;

  static {
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public DataPointMonitor(DataPointConfiguration configuration, LogicalDevice parent) {
    this.configuration = configuration;
    this.parent = parent;

    configuration.setup(this);

    // Setup unique field dataformatter if needed
    if (configuration.uniqueField != null && !configuration.uniqueField.isEmpty()) {
      uniqueFieldFormatter = new FieldDataFormatter();
      // Substitute texts are looked up through this monitor, which forwards each lookup to the
      // parent device.
      uniqueFieldFormatter.setSubstituteTextRepos(this);
      uniqueFieldFormatter.setField(configuration.uniqueField);
    }

    // Setup eventprocessors
    eventProcessors = new ArrayList<>();
    if (configuration.eventProcessors != null) {
      for (Class<? extends IMonitorEventProcessor> type : configuration.eventProcessors) {
        try {
          // Each processor class needs a public constructor taking a DataPointMonitor, because
          // getConstructor finds only public ones. A class that fails is logged and skipped, so
          // the list can be shorter than the configuration.
          IMonitorEventProcessor eventProcessor = type.getConstructor(DataPointMonitor.class).newInstance(this);
          eventProcessors.add(eventProcessor);
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException ex) {
          log.error("Couldn't instantiate EventProcessor class [{}], [{}]", type.getName(), ex);
        }
      }
    }
  }

  public String getDataPointName() {
    return configuration.name;
  }

  public String getLogicalDeviceName() {
    return parent.getName();
  }

  public ISequencesExecuter getSequencesExecutor() {
    return parent.getSequencesExecutor();
  }

  public List<IMonitorEventProcessor> getEventProcessors() {
    return eventProcessors;
  }

  /**
   * Builds a new list of the processors that also implement IMonitorTableItem, in processor order.
   */
  public List<IMonitorTableItem> getTableRows() {
    List<IMonitorTableItem> rows = new ArrayList<>();

    for (IMonitorEventProcessor eventProcessor : eventProcessors) {
      if (eventProcessor instanceof IMonitorTableItem) {
        rows.add((IMonitorTableItem) eventProcessor);
      }
    }
    return rows;
  }

  public void start() {
    // Either filter may be null; a null filter is not registered, so that kind of match never
    // arrives.
    receiveFilter = configuration.getReceiveFilter(parent.getName());
    transmitFilter = configuration.getTransmitFilter(parent.getName());

    if (transmitFilter != null) {
      TelegramReceiver.getInstance().addTransmissionFilter(transmitFilter, this);
    }
    if (receiveFilter != null) {
      TelegramReceiver.getInstance().addFilter(receiveFilter, this);
    }

    // prime checkTimeout()
    if (configuration.maxInterval > 0) {
      // Example: maxInterval 10 and maxJitter 2 make the first LOSS due 12000 ms after start. The
      // unique-field and premature state is cleared below so a restart carries nothing over.
      nextTimeoutTime = System.currentTimeMillis() + (configuration.maxInterval * 1000) + (configuration.maxJitter
          * 1000);
    } else {
      nextTimeoutTime = -1;
    }
    nextAllowedTime = -1;
    lastUniqueFieldValue = -1;
    nextUniqueFieldValue = -1;
  }

  public void stop() {
    // Make sure to cancel the correct filters
    TelegramReceiver.getInstance().removeTransmissionFilter(transmitFilter);
    TelegramReceiver.getInstance().removeFilter(receiveFilter);
    receiveFilter = null;
    transmitFilter = null;

    closeDataLogger();
  }

  public void reset() {
    for (IMonitorEventProcessor eventProcessor : eventProcessors) {
      eventProcessor.reset();
    }
  }

  private void sendEvent(MonitorEvent event) {
    for (IMonitorEventProcessor eventProcessor : eventProcessors) {
      eventProcessor.parseEvent(event);
    }
    // debug log all events
    log.debug("DatapointMonitor [" + configuration.name + "] got event [" + event.toString() + "]");
  }

  /**
   * Every value is updated even after one has triggered, so all values stay current. The result is
   * true if any value's trigger fires.
   */
  private boolean updateValues(IProtocolPart protocolPart) {

    boolean logTriggered = false;

    for (DataPointValue value : configuration.dataPointValues) {
      value.updateValue(protocolPart);
      if (value.logTriggered()) {
        logTriggered = true;
      }
    }
    return logTriggered;
  }

  @Override
  public String getCallbackId() {
    return "DataPointMonitor: " + configuration.name;
  }

  @Override
  public void handleMatchingFilter(ProtocolPartFilter filter, long timestamp, int telegramRowNo) {
    // Filters are compared by identity with the instances registered in start.
    if (filter == transmitFilter) {
      sendEvent(new MonitorEvent(MonitorEvent.Type.TX, timestamp, filter));
      // After a transmission, a reply is expected within maxJitter seconds. Example: maxJitter 2
      // and a transmit at t make LOSS due after t+2000. The premature window is cleared so the
      // reply is not flagged.
      nextTimeoutTime = timestamp + (configuration.maxJitter * 1000);
      nextAllowedTime = -1;

      if (uniqueFieldFormatter != null) {
        nextUniqueFieldValue = uniqueFieldFormatter.getFieldValue(filter.getMatch());
      }
    } else if (filter == receiveFilter) {
      long uniqueField = -1L;

      if (uniqueFieldFormatter != null) {
        uniqueField = uniqueFieldFormatter.getFieldValue(filter.getMatch());
      }

      // While a specific value is expected, other values are dropped silently, with no value or
      // timer updates. A value equal to the last accepted one yields DUPLICATE and also leaves
      // state untouched. Example: last 5, expected 5, received 5 gives DUPLICATE.
      if (nextUniqueFieldValue >= 0L && uniqueField != nextUniqueFieldValue) {
        // We expect another value, ignore this one
        return;
      } else if (lastUniqueFieldValue >= 0L && uniqueField == lastUniqueFieldValue) {
        sendEvent(new MonitorEvent(MonitorEvent.Type.DUPLICATE, timestamp, filter));
        return;
      }

      // update values and see if logging should be performed
      if (updateValues(filter.getMatch())) {
        sendEvent(new MonitorEvent(MonitorEvent.Type.LOG_TRIGGER, timestamp, filter, configuration.dataPointValues));
      }

      // The window was set by the previous reply; with nextAllowedTime at -1, every timestamp
      // passes.
      if (timestamp < nextAllowedTime) {
        sendEvent(new MonitorEvent(MonitorEvent.Type.PREMATURE, timestamp, filter));
      } else {
        sendEvent(new MonitorEvent(MonitorEvent.Type.RX, timestamp, filter, configuration.dataPointValues));
      }
      // The expectation is used up, and the accepted value becomes the baseline for duplicate
      // detection.
      nextUniqueFieldValue = -1L;
      lastUniqueFieldValue = uniqueField;

      if (configuration.maxInterval > 0) {
        // Example: maxInterval 10 and maxJitter 2 with a reply at T make the next LOSS due after
        // T+12000.
        nextTimeoutTime = timestamp + (configuration.maxInterval * 1000) + (configuration.maxJitter * 1000);
      } else {
        nextTimeoutTime = -1;
      }

      if (configuration.minInterval > 0) {
        // Jitter narrows the quiet period. Example: minInterval 5 and maxJitter 2 let replies from
        // T+3000 on count as normal. If maxJitter is at least minInterval, no later telegram is
        // premature.
        nextAllowedTime = timestamp + (configuration.minInterval * 1000) - (configuration.maxJitter * 1000);
      } else {
        nextAllowedTime = -1;
      }
    } else {
      log.error("Filter unknown: {}", filter);
    }
  }

  /**
   * Deadlines come from telegram timestamps but are compared with the wall clock. One LOSS is sent
   * per missed period, stamped with its deadline. Example: maxInterval 10, deadline D, now D+25000
   * gives LOSS at D, D+10000 and D+20000, leaving D+30000 armed. With maxInterval 0, one LOSS is
   * sent and the deadline is disarmed.
   */
  public void checkTimeout() {
    long currentTime = System.currentTimeMillis();
    while (nextTimeoutTime > 0 && currentTime > nextTimeoutTime) {
      sendEvent(new MonitorEvent(MonitorEvent.Type.LOSS, nextTimeoutTime));
      if (configuration.maxInterval > 0) {
        nextTimeoutTime += (configuration.maxInterval * 1000);
      } else {
        nextTimeoutTime = -1;
      }
    }
  }

  @Override
  public boolean systemLog(Class src, String msg, long timeSecs) {
    return parent.systemLog(src, msg, timeSecs);
  }

  /**
   * The CSV file is named after the data point, in the parent's device log directory. It opens on
   * first use and stays open until stop. Returns false when there is no directory or opening
   * fails, and the next call tries again.
   */
  private boolean setupDataLogger() {
    if (dataLogger != null) {
      return true;
    }

    if (parent.getDeviceLogDir() == null) {
      return false;
    }

    try {
      File logFile = new File(parent.getDeviceLogDir(), getDataPointName() + ".csv");
      dataLogger = new FileLogger(logFile.getAbsolutePath(), true);
      return true;
    } catch (IOException ex) {
      log.error("Error initializing file logger! [{}]", ex);
    }

    return false;
  }

  private void closeDataLogger() {
    if (dataLogger != null) {
      try {
        dataLogger.closeLogFile();
      } catch (IOException ex) {
        log.error("Error closing file logger! [{}]", ex);
      }
      dataLogger = null;
    }
  }

  @Override
  public boolean dataLog(List<ILogField> dataFields, long timeSecs) {
    if (!setupDataLogger()) {
      return false;
    }

    List<ILogField> fields = new ArrayList<>();
    String timestamp;
    synchronized (fmt) {
      timestamp = fmt.format(new Date(timeSecs));
    }
    fields.add(new LogField("timestamp", timestamp));
    fields.addAll(dataFields);

    try {
      dataLogger.appendLogEntry(new CSVLogEntry(fields));
      return true;
    } catch (IOException ex) {
    }
    return false;
  }

  @Override
  public List<SubstituteText> getSubstituteTexts() {
    return parent.getSubstituteTexts();
  }

  @Override
  public String getSubstituteText(String id) {
    return parent.getSubstituteText(id);
  }

  @Override
  public boolean editSubstituteText(String id, String value) {
    return parent.editSubstituteText(id, value);
  }

  @Override
  public void clearAllTexts(List<String> ignoreIdList) {
    parent.clearAllTexts(ignoreIdList);
  }

  @Override
  public boolean importSubstituteTexts(List<SubstituteText> import_list) {
    return parent.importSubstituteTexts(import_list);
  }
}
