package com.belrarix.amm.client.scripting;

import java.util.List;

/**
 * Interface for a substitute text repository. A substitute text is text that
 * can be substituted with other text and or be highlighted. A substitute text
 * needs to have a unique id so that a text can be found. A text can also be
 * edited and a complete list of imported substitute texts can be set in the
 * repository.
 * 
 */
public interface ISubstituteTextRepos {
    
    /**
     * FieldDataFormatter substitutes IDs in its filter and field against this full list on every
     * update.
     */
    List<SubstituteText> getSubstituteTexts();
    String getSubstituteText(String id);
    boolean editSubstituteText(String id, String text);
    void clearAllTexts(List<String> ids);
    boolean importSubstituteTexts(List<SubstituteText> substituteTexts);
}
