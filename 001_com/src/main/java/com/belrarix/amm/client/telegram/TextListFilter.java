/*
 * Matches a table row when its transport is a protocol part whose single payload, exported to
 * text, contains every stored filter text as a substring. Rows without such a transport, and rows
 * whose export is null, empty or fails, never match. With no filter texts stored, every row with
 * non-empty export text matches.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextListFilter implements ITelegramListFilter {

	/* define logger */
	private static Logger log = LoggerFactory.getLogger(TextListFilter.class);

	private String filterName = "ClearTextFilter";
	private List<String> filterTexts = new ArrayList<String>();
	
	@Override
	public String getFilterName() {
		return filterName;
	}

	@Override
	public void setFilterName(String filterName){
		log.debug("Setting filter name [{}]", filterName);
		this.filterName = filterName;
	}
	
	/**
	 * Each text is trimmed before it is stored; duplicates are kept.
	 */
	public void addClearTextsToFilter(String[] clearFilterTexts) {
		for (String text : clearFilterTexts) {
			addClearTextToFilter(text.trim());
		}
	}

	public void addClearTextToFilter(String clearFilterText) {
		log.debug("Adding clear text filter [{}]", clearFilterText);
		this.filterTexts.add(clearFilterText);
	}
	
	public void clearFilter() {
		log.debug("Clearing filter");
		this.filterTexts.clear();
	}
	
	@Override
	public boolean doesMatchFilter(IRowEntry row) {

		/* cast transport to IProtocolPart */
		IGenericTelegramTransport transport = row.getTransport();
		if (transport != null && transport instanceof IProtocolPart) {
			String interpretedText = null;
			try {
				interpretedText = ProtocolPartSerializer.exportToText(((IProtocolPart)transport).getSinglePayload());
			} catch (ProtocolPartException ex) {
				log.warn("Failed exporting text", ex);
			}
			
			if (interpretedText != null && !interpretedText.isEmpty()) {
				boolean res = true;
				// The first missing text ends the check. With filters [A1, FF], a text containing
				// "A1" but not "FF" does not match.
				for (String filterText : filterTexts) {
					boolean filterMatch = interpretedText.contains(filterText);
					if (!filterMatch) {
						res = false;
						log.trace("Row {} does not match clear text filter [{}]", row.getRowNo(), filterText);
						break;
					}
					else {
						log.trace("Row {} matches clear text filter [{}]", row.getRowNo(), filterText);
					}
				}
				
				return res;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		// For example "ClearTextFilter - [A1, FF]".
		return getFilterName()+" - "+Arrays.toString(filterTexts.toArray());
	}
}
