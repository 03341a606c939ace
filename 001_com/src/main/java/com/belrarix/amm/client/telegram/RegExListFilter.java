/*
 * Filters telegram rows by matching a regular expression against the text export of each row's
 * transport payload. The pattern is compiled once, and doesMatchFilter rebuilds the transport and
 * its text for every row it checks. Rows with no transport, no protocol part or no text never
 * match.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A regex filter for a list
 */
public class RegExListFilter implements ITelegramListFilter {
    /** Logger */
    private static Logger log = LoggerFactory.getLogger(RegExListFilter.class);

    /** Name of the currently filter */
    private String filterName = "RegExFilter";
    
    /** Regex pattern */
    private Pattern pattern;

    /**
     * Constructor
     * @param regex - the regular expression the interpreted telegram text must match
     */
    public RegExListFilter(String regex) {
        // DOTALL lets "." match line breaks in multi-line exported text. An invalid regex throws
        // PatternSyntaxException here.
        this.pattern = Pattern.compile(regex, Pattern.DOTALL);
    }

    @Override
    public String getFilterName() {
        return filterName;
    }

    @Override
    public void setFilterName(String filterName) {
        log.debug("Setting filter name [{}]", filterName);
        this.filterName = filterName;
    }

    @Override
    public boolean doesMatchFilter(IRowEntry row) {
        
        boolean filterMatch;
        IGenericTelegramTransport transport = row.getTransport();
        if ((transport == null) || ((transport instanceof IProtocolPart) == false)) {
            return false;
        }
        
        // build the text to interpret
        String interpretedText = null;
        try {
            // An export failure is only logged. The text then stays null, and the row does not
            // match.
            interpretedText = ProtocolPartSerializer.exportToText(((IProtocolPart)transport).getSinglePayload());
        } catch (ProtocolPartException ex) {
            log.warn("Failed exporting text", ex);
        }
        if ((interpretedText == null) || interpretedText.isEmpty()) {
            return false;
        }
            
        // Match the text with the selected regex rule
        Matcher m = this.pattern.matcher(interpretedText);
        // matches() needs the whole text to match, so a substring search needs surrounding
        // wildcards, e.g. ".*Alert.*".
        filterMatch = m.matches();

        if (!filterMatch) {
            log.trace("Row {} does not match regex pattern [{}]", row.getRowNo(), pattern.pattern());
        } else {
            log.trace("Row {} matches clear text filter [{}]", row.getRowNo(), pattern.pattern());
        }
        
        return filterMatch;
    }
    
    @Override
    public String toString() {
        // With the default name this gives, e.g., "RegExFilter - [.*Alert.*]".
        return (getFilterName() + " - [" + pattern.pattern() + "]");
    }
}
