/*
 * Keeps an ordered list of SubstituteText entries looked up by id and notifies registered
 * listeners when an entry is added, edited, cleared or removed. Lookups scan the list and take the
 * first entry whose id is equal, and adding refuses an id that already exists. Every change to the
 * list goes through a synchronized method, and listener callbacks run on the calling thread inside
 * that lock. getSubstituteTexts returns a new list holding the same entry objects, so calling
 * setText on them directly changes the texts without notifying any listener.
 */
package com.belrarix.amm.client.scripting;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubstituteTextManager implements ISubstituteTextManager {

	private static Logger log = LoggerFactory.getLogger(SubstituteTextManager.class);
	
	/**
	 * Keeps insertion order, which getSubstitute(int) indexes into.
	 */
	private List<SubstituteText> substituteTexts = new ArrayList<SubstituteText>();
	private List<ISubstituteTextManager.SubstitutionChangeListener> changeListeners = new ArrayList<ISubstituteTextManager.SubstitutionChangeListener>();


	@Override
	public synchronized List<SubstituteText> getSubstituteTexts() {
		// Callers can iterate the copy without holding the lock, but its entries are the live
		// ones.
		return new ArrayList<SubstituteText>(substituteTexts);
	}
	
	
	@Override
	public synchronized String getSubstituteText(String id) {
		SubstituteText substitute = getSubstitute(id);
		if (substitute != null) {
			return substitute.getText();
		}
		return null;
	}
	
	
	
	/**
	 * Called only from synchronized methods. Returns the first match or null, and logs a miss at
	 * debug level; a null id matches nothing.
	 */
	private SubstituteText getSubstitute (String id) {
		for (SubstituteText currentSubstitute : substituteTexts) {
			if (currentSubstitute.getId().equals(id)) {
				return currentSubstitute;
			}			
		}
		log.debug("No substitute for id [{}]", id);
		return null;
	}
	
	/**
	 * Listeners are called in registration order while the caller still holds the lock, and an
	 * exception thrown by a listener propagates to the caller.
	 */
	private void informChangeListeners (SubstituteText substitute, SubstituteChange change) {
		for (SubstitutionChangeListener listener : changeListeners) {
			listener.substitutionTextChanged	(substitute, change);
		}
	}
	
	/**
	 * Adds a new substitute text. Returns null if a substitute with the id already exists.
	 */
	public synchronized SubstituteText addSubstituteText(String id, String text) {

		// The duplicate check keeps ids unique, so the first-match lookup never hides a second
		// entry.
		SubstituteText substitute = getSubstitute(id);
		if (substitute != null) {
			log.info("Attempting to overwrite an already existing SubstituteText: {} with text {}", substitute.toStringWithText(), text);
			return null;
		} else {
			substitute = new SubstituteText(id, text);
			substituteTexts.add(substitute);
			log.debug("Added new SubstituteText: {}", substitute.toStringWithText());
			informChangeListeners(substitute, SubstituteChange.Added);
		}
		return substitute;
	}

	@Override
	public synchronized boolean editSubstituteText(String id, String text) {
		SubstituteText substitute = getSubstitute(id);
		if (substitute == null) {
			log.info("No substitute with id [" + id + "] to edit");
			return false;
		} else {
			substitute.setText(text);
			log.debug("Edited SubstituteText: {}", substitute.toStringWithText());
			informChangeListeners(substitute, SubstituteChange.Edited);
			return true;
		}
	}

	public synchronized boolean removeSubstituteText(String id) {

		SubstituteText substitute = getSubstitute(id);
		if (substitute == null) {
			log.warn("Cannot remove null substitute");
			return false;
		} else {
			// SubstituteText does not override equals, so this removes exactly the instance found
			// above.
			boolean res = substituteTexts.remove(substitute);
			if (res) {
				log.debug("Removed existing SubstituteText: {}", substitute.toStringWithText());
				informChangeListeners(substitute, SubstituteChange.Removed);
				return true;
			} else {
				log.warn("Attempted to remove non-existing SubstituteText: {}", substitute.toStringWithText());
				return false;
			}
		}
	}

	@Override
	public synchronized void clearAllTexts(List<String> ignoreIdList) {
		// Cleared entries stay in the list with empty text, and each one sends its own Cleared
		// event. The ignore list is compared with the trimmed id, so the id " a " is skipped when
		// the list holds "a". A null ignore list clears every entry.
		for (SubstituteText substitute : substituteTexts) {
			if (ignoreIdList != null && ignoreIdList.contains(substitute.getId().trim())) {
				log.trace("SubstituteText [{}] is in ignore list. Don't clear it", substitute.getId());
				continue;
			}
			substitute.setText("");
			log.debug("Cleared SubstituteText: {}", substitute.getId());
			informChangeListeners(substitute, SubstituteChange.Cleared);
		}
	}

	/**
	 * Not synchronized. Together with getSubstitute(int), it lets callers walk the entries by
	 * index.
	 */
	public int noOfSubstituteTexts() {
		return substituteTexts.size();
	}

	
	/**
	 * An out-of-range index gives null instead of an exception.
	 */
	public SubstituteText getSubstitute(int index) {		
		if (index < 0 || index >= substituteTexts.size()) {
			return null;
		} else {
			return substituteTexts.get(index);
		}
	}
	

	@Override
	public synchronized void clearListOfSubstituteTexts() {
		
		// First call all change listeners
		for (SubstituteText substitute : substituteTexts) {
			informChangeListeners(substitute, SubstituteChange.Removed);
		}
		
		substituteTexts.clear();
		log.debug("Cleared list of substitute texts");
	}
	
	
	/**
	 * Not synchronized itself: each entry goes through addSubstituteText, so another thread can
	 * run between two entries. New instances are created from each entry's id and text. An id that
	 * already exists is skipped and makes the result false, but the remaining entries are still
	 * added. A null list returns false, and an empty list returns true.
	 */
	@Override
	public boolean importSubstituteTexts(List<SubstituteText> substituteTexts) {
		if (substituteTexts == null) {
			log.debug("No substition texts to import");
			return false;
		}
		
		boolean res = true;
		for (SubstituteText substitute : substituteTexts) {
			SubstituteText resSubstitute = addSubstituteText(substitute.getId(), substitute.getText());
			if (resSubstitute == null) {
				res = false;
			}
		}
		return res;
	}

	@Override
	public synchronized boolean addSubstitutionChangeListener(SubstitutionChangeListener changeListener) {
		if (changeListener == null) {
			log.warn("Cannot add null changeListener");
			return false;
		} 
		
		changeListeners.add(changeListener);
		return true;
	}
	

}
