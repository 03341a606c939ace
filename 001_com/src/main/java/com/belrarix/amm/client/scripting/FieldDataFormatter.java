package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.sound.SoundRule;
import com.belrarix.amm.client.tools.ColorRule;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for formatting field data from a protocol part. The class supports
 * value and text fields. The purpose of this class is to encapsulate formatting
 * and expose current field values and format settings. The field fieldFilter
 * is used to select the protocol part or subpart where the value is located
 * and the field specifies which field.
 * Multiplier is used to scale data whereas signed field specifies if data is signed
 * or unsigned. If format pattern is set, the field will be formatted as numbered
 * otherwise text data. Rules for setting the color in the field can also be set
 * as well as rules for playing a certain sound if some field value fulfills
 * certain conditions. The field also has an optional substitute text repository
 * whose texts replace IDs in the field filter and field. The current value,
 * foreground color, background color and current sound to be played are updated
 * based on the incoming protocol part. A call to updateValue is therefore needed
 * to update the current value. The previous value is kept so that it can be
 * compared with the current value.
 * 
 */
public class FieldDataFormatter {
    
    private static final Logger log = 
            LoggerFactory.getLogger(FieldDataFormatter.class);
    /**
     * Trimmed and substituted before use. Null or blank means the top-level protocol part is used.
     */
    private String fieldFilter = null;
    private String field = null;
    /**
     * Applied to the raw long before formatting, and only in numeric mode. E.g. raw 1234 with
     * multiplier 0.01 and pattern "0.00" gives "12.34".
     */
    private double multiplier = 1.0d;
    private boolean signed = false;
    /**
     * Null selects text mode in updateValue; any pattern selects numeric mode.
     */
    private DecimalFormat formatPattern = null;
    /**
     * Null rule lists leave the current colors or sound untouched on update. An empty list resets
     * them to null.
     */
    private List<ColorRule> colorRules = null;
    private List<SoundRule> soundRules = null;
    
    private String currentValue = null;
    private String previousValue = null;
    private Color currentBackgroundColor = null;
    private Color currentForegroundColor = null;
    private String soundToPlay = null;
    private ISubstituteTextRepos substituteTextRepos = null;

    public FieldDataFormatter() {
    }    

    /**
     * The subfield is the field within the root parent or the protocol part
     * sub part
     * 
     * @return 
     */
    public String getField() {
        return field;
    }

    /**
     * Sets the field to read within the matching protocol part.
     * 
     * @param field 
     */
    public void setField(String field) {
        this.field = field;
    }

    /**
     * The field fieldFilter is used to find the proper protocol part
     * or sub part where the sub field can be found.
     * @return 
     */
    public String getFieldFilter() {
        return fieldFilter;
    }

    /**
     * The field fieldFilter is used to find the proper protocol part
     * or sub part where the sub field can be found.
     */
    public void setFieldFilter(String fieldFilter) {
        this.fieldFilter = fieldFilter;
    }
    
    public DecimalFormat getFormatPattern() {
        return formatPattern;
    }

    public void setFormatPattern(DecimalFormat formatPattern) {
        this.formatPattern = formatPattern;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public List<ColorRule> getColorRules() {
        return colorRules;
    }

    public void setColorRules(List<ColorRule> colorRules) {
        this.colorRules = colorRules;
    }

    public List<SoundRule> getSoundRules() {
        return soundRules;
    }

    public void setSoundRules(List<SoundRule> soundRules) {
        this.soundRules = soundRules;
    }     

    public ISubstituteTextRepos getSubstituteTextRepos() {
        return substituteTextRepos;
    }

    /**
     * If a substitute text repository is set, all occurrences of IDs found in
     * the repository will be replaced by their corresponding text in the field
     * filter and field before they are evaluated.
     * 
     * @param substituteTextRepos 
     */
    public void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
        this.substituteTextRepos = substituteTextRepos;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getPreviousValue() {
        return previousValue;
    }

    public Color getCurrentBackgroundColor() {
        return currentBackgroundColor;
    }

    public Color getCurrentForegroundColor() {
        return currentForegroundColor;
    }

    public String getSoundToPlay() {
        return soundToPlay;
    }    
    
    /**
     * previousValue is shifted first, so it always holds the result of the previous call, even
     * when the new read fails and currentValue becomes null.
     */
    public void updateValue(final IProtocolPart protocolPart) {
        
        previousValue = currentValue;
        
        if (formatPattern == null) {
            // formatPattern is null, we have a text
            currentValue = getFieldTextValue(protocolPart);
        } else { 
            // formatPattern is not null, we have a value        
            Long value = getFieldLongValue(protocolPart);
            if (value == null) {
                currentValue = null;
            } else {            
                currentValue = formatPattern.format(value.longValue() * multiplier);
            }            
        }
        
        // update color and sound based on rules
        
        // find matching protocol part to the fieldFilter
        IProtocolPart matchingProtocolPart = null;
        String cleanedField = getCleanedText(field);
        // The filter lookup runs only when rules exist. If the lookup fails, the rules receive
        // null as the protocol part.
        if (colorRules != null || soundRules != null) {
            matchingProtocolPart = getMatchingProtocolPart(protocolPart);
        }
        if (colorRules != null) {
            // loop through color rules and find a match if any
            currentForegroundColor = null;
            currentBackgroundColor = null;
            // The first matching rule wins, so list order sets priority. With no match, both
            // colors stay null.
            for (ColorRule rule : colorRules) {
                if (rule.isRuleMatched(matchingProtocolPart, cleanedField)) {
                    currentForegroundColor = rule.getForegroundColor();
                    currentBackgroundColor = rule.getBackgroundColor();
                    break;
                }
            }
        }        
        
        if (soundRules != null) {
            soundToPlay = null;
            for (SoundRule rule : soundRules) {
                if (rule.isRuleMatched(matchingProtocolPart, cleanedField)) {
                    soundToPlay = rule.getSound();
                    break;
                }
            }
        }        
    }        
    
    /**
     * Whitespace-only text counts as unset and yields null. Substitution runs on the trimmed text.
     */
    private String getCleanedText(final String text) {
        if (text == null) return null;
        String newText = text.trim();
        if (newText.isEmpty()) return null;
        if (substituteTextRepos != null) {
            newText = SubstituteText.substituteIdsWithTexts(newText, 
                                                            substituteTextRepos.getSubstituteTexts());
        }
        return newText;
    }
    
    private IProtocolPart getMatchingProtocolPart(final IProtocolPart protocolPart) {

        String cleanedFieldFilter = getCleanedText(fieldFilter);
        if (cleanedFieldFilter == null) return protocolPart; // no filter, done
        try {
            return ProtocolPartTools.getSubProtocolPartMatchingFieldFilter(
                        protocolPart, cleanedFieldFilter);
        } catch (ProtocolPartException ex) {
            log.warn("Failed filtering sub protocol part: ", ex);
            return null;
        }
    }
    
    private Long getFieldLongValue(final IProtocolPart protocolPart) {
        IProtocolPart matchingProtocolPart = getMatchingProtocolPart(protocolPart);
        if (matchingProtocolPart == null) {
            log.warn("Filter [" + fieldFilter + "] for field cannot be found in received telegram");
            return null;
        }
        
        String cleanedField = getCleanedText(field);
        if (cleanedField == null) {
            log.debug("Field [" + field + "] is invalid. Cannot get long value");
            return null;                
        }        
        
        Long value = ProtocolPartTools.getLongField(matchingProtocolPart, 
                                                    cleanedField, 
                                                    signed);
        if (value == null){ 
            log.warn("Failed to derive long value for field [{}]", field);
        }
        return value;
    }
    
    private String getFieldTextValue(final IProtocolPart protocolPart) {
        
        IProtocolPart matchingProtocolPart = getMatchingProtocolPart(protocolPart);
        if (matchingProtocolPart == null) {
            log.warn("Filter [" + fieldFilter + "] for field cannot be found in received telegram");
            return null;
        }
        
        String cleanedField = getCleanedText(field);
        if (cleanedField == null) return null;
        
        return ProtocolPartTools.getTextField(matchingProtocolPart, cleanedField);
    }
    
    /**
     * Returns -1 when no value can be read, which is the same result as a field that really holds
     * -1.
     */
    public long getFieldValue(final IProtocolPart protocolPart) {
        Long value = getFieldLongValue(protocolPart);
        if (value == null) {
            return -1;
        } else {
            return value.longValue();
        }
    }    
}
