/*
 * One configured value of a data point, read by XStream: a name attribute, a filter, a field, a
 * multiplier, a sign flag, a format pattern, a log trigger and color rules. readResolve, run by
 * the constructor and by XStream after reading, builds a FieldDataFormatter from these settings.
 * updateValue feeds telegrams to that formatter, and the getters read the current and previous
 * values and the colors from it. logTriggered compares the current and previous values under the
 * configured trigger to tell DataPointMonitor whether to log.
 */
package com.belrarix.amm.client.diagnostics.datapoint;

import com.belrarix.amm.client.scripting.FieldDataFormatter;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.tools.ColorRule;
import com.belrarix.protocol.IProtocolPart;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPointValue {
  private static final Logger log = LoggerFactory.getLogger(DataPointValue.class);

  public static enum LogTrigger {
    None,
    Always,
    OnChange,
    OnNoChange
  }

  @XStreamAsAttribute
  private String name = null;
  private String filter;
  private String field;
  private double multiplier;
  private boolean signed = false;
  private DecimalFormat formatPattern;
  private LogTrigger logTrigger;
  private List<ColorRule> colorRules = null;
  @XStreamOmitField
  private FieldDataFormatter dataFormatter = null;

  /**
   * Running readResolve here gives an instance built in code a formatter and a default trigger
   * too.
   */
  protected DataPointValue() {
    readResolve();
  }

  protected final DataPointValue readResolve() {

    // A trigger missing from the configuration defaults to None, which never triggers.
    if (logTrigger == null) {
      logTrigger = LogTrigger.None;
    }

    // The formatter is omitted from XStream and rebuilt on each call, so earlier current and
    // previous values are dropped.
    dataFormatter = new FieldDataFormatter();
    dataFormatter.setFieldFilter(filter);
    dataFormatter.setField(field);
    dataFormatter.setMultiplier(multiplier);
    dataFormatter.setSigned(signed);
    dataFormatter.setFormatPattern(formatPattern);
    dataFormatter.setColorRules(colorRules);

    return this;
  }

  /**
   * Applies only to the formatter in place now; a later readResolve replaces that formatter
   * without this setting.
   */
  protected void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
    dataFormatter.setSubstituteTextRepos(substituteTextRepos);
  }

  public static void setupXstream(XStream xstream) {
    // colorRule elements sit directly inside the value element, with no wrapping list element.
    xstream.addImplicitCollection(DataPointValue.class, "colorRules", "colorRule", ColorRule.class);
    ColorRule.setupXstream(xstream);
  }

  public String getName() {
    return name;
  }

  public String getCurrentValue() {
    return dataFormatter.getCurrentValue();
  }

  public String getPreviousValue() {
    return dataFormatter.getPreviousValue();
  }

  public Color getCurrentBackgroundColor() {
    return dataFormatter.getCurrentBackgroundColor();
  }

  public Color getCurrentForegroundColor() {
    return dataFormatter.getCurrentForegroundColor();
  }

  public boolean logTriggered() {
    String currentValue = getCurrentValue();
    String previousValue = getPreviousValue();

    // OnChange: null after non-null is a change, both null is not, and non-null after null differs
    // by equals. OnNoChange mirrors this, so both null counts as no change.
    switch (logTrigger) {
      case Always:
        return true;
      case OnChange:
        if (currentValue == null && previousValue != null) {
          return true;
        } else if (currentValue == null && previousValue == null) {
          return false;
        }
        return !currentValue.equals(previousValue);
      case OnNoChange:
        if (currentValue == null && previousValue != null) {
          return false;
        } else if (currentValue == null && previousValue == null) {
          return true;
        }
        return currentValue.equals(previousValue);
      case None:
      default:
        break;
    }
    return false;
  }

  protected void updateValue(IProtocolPart protocolPart) {
    dataFormatter.updateValue(protocolPart);
  }
}
