/*
 * Holds the settings of one data point as read from XML by XStream: intervals, jitter, filter
 * texts, values and event processor classes. readResolve fills missing numbers with defaults, both
 * after XStream builds the object and from the constructor. setup then hands the substitute text
 * repository to this object and its values. The filter getters turn the stored text into
 * ProtocolPartFilter objects, replacing substitute ids first when a repository is set.
 * setupXstream must be applied to the XStream instance so the lists map to repeated elements.
 */
package com.belrarix.amm.client.diagnostics.datapoint;

import com.belrarix.amm.client.diagnostics.eventprocessors.EventProcessorConverter;
import com.belrarix.amm.client.diagnostics.eventprocessors.IMonitorEventProcessor;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.common.util.XStreamUtil;
import com.belrarix.protocol.ProtocolPartFilter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.List;

public class DataPointConfiguration {

    @XStreamAsAttribute
    protected String name = null;
    protected List<SubstituteText> substituteTexts = null;
    /**
     * When absent from the XML, the interval fields become -1 and maxJitter becomes 5 in
     * readResolve.
     */
    protected Integer minInterval = null, maxInterval = null, maxJitter = null;
    protected String transmitFilter = null, receiveFilter = null, uniqueField = null;
    protected List<DataPointValue> dataPointValues = null;
    @XStreamImplicit(itemFieldName = "eventProcessor")    
    protected List<Class<? extends IMonitorEventProcessor>> eventProcessors;
    /**
     * Not read from or written to XML; it is set only through setup, so filters built before setup
     * skip text substitution.
     */
    @XStreamOmitField
    protected ISubstituteTextRepos substituteTextRepos = null;

    public DataPointConfiguration() {
        readResolve();
    }

    /**
     * This is called directly after inflation by XStream. Be carefull not to
     * use local, derived classes or updated processing attributes at this
     * point!
     */
    protected final DataPointConfiguration readResolve() {
        //initialize values to defaults if attribute field is unused.
        if (minInterval == null) {
            // Only null fields are changed, so values read from the XML are kept. XStream calls
            // readResolve on each object it creates, which can skip the constructor, so the
            // defaults are applied here.
            minInterval = -1;
        }
        if (maxInterval == null) {
            maxInterval = -1;
        }
        if (maxJitter == null) {
            maxJitter = 5;
        }

        return this;
    }

    protected void setup(ISubstituteTextRepos substituteTextRepos) {
        this.substituteTextRepos = substituteTextRepos;

        if (dataPointValues != null) {
            for (DataPointValue value : dataPointValues) {
                value.setSubstituteTextRepos(substituteTextRepos);
            }
        }
    }

    /**
     * Each non-blank line of the text becomes one interpreted text of the filter, with surrounding
     * spaces trimmed. Returns null for null or empty text, or as soon as addInterpretedText
     * rejects any line, so a partly built filter is never returned. The filter is named after the
     * logical device and this data point.
     */
    private ProtocolPartFilter getFilterFromConfiguration(String filterText, String logicalDeviceName) {
        if (filterText == null || filterText.isEmpty()) {
            return null;
        }
        String[] interpretedTexts;
        if (substituteTextRepos != null) {
            //replaced macro's in text if required, however we do not assume it is..!
            String cleanedReceiveFilters = SubstituteText.substituteIdsWithTexts(filterText, substituteTextRepos.getSubstituteTexts());
            interpretedTexts = cleanedReceiveFilters.split("\n");
        } else {
            interpretedTexts = filterText.split("\n");
        }
        
        ProtocolPartFilter filter = new ProtocolPartFilter("LogicalDevice:" + logicalDeviceName + 
                "-DataPoint: " + name);
        for (String interpretedText : interpretedTexts) {
            interpretedText = interpretedText.trim();
            if (interpretedText.isEmpty()) continue;
            if (filter.addInterpretedText(interpretedText, "") == null) {
                return null;
            }
        }  
        
        return filter;
    }

    protected ProtocolPartFilter getReceiveFilter(String logicalDeviceName) {
        return getFilterFromConfiguration(receiveFilter, logicalDeviceName);
    }

    protected ProtocolPartFilter getTransmitFilter(String logicalDeviceName) {
        return getFilterFromConfiguration(transmitFilter, logicalDeviceName);
    }

    public static void setupXstream(XStream xstream) {
        //Setup some simple ways to store objects.
        xstream.addImplicitCollection(DataPointConfiguration.class, "substituteTexts", "substituteText", SubstituteText.class);
        xstream.addImplicitCollection(DataPointConfiguration.class, "dataPointValues", "value", DataPointValue.class);
        xstream.registerConverter(new EventProcessorConverter());
        xstream.registerConverter(XStreamUtil.getDecimalFormatConverter());
        DataPointValue.setupXstream(xstream);
}
}
