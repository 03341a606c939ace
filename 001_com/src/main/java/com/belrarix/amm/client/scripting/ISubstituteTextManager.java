package com.belrarix.amm.client.scripting;

/**
 * Interface for a substitute text manager. The purpose of a manager is to keep
 * track and handle a list of substitute texts. This includes methods to clear
 * the list and possibility of adding substitute text change listeners in order
 * to keep various components updated about changes in the substitution list.
 * 
 */
public interface ISubstituteTextManager extends ISubstituteTextRepos {
    
    /**
     * Sent to change listeners with the affected text. Cleared corresponds to
     * clearListOfSubstituteTexts emptying the list.
     */
    enum SubstituteChange { Added, Removed, Edited, Cleared }
    
    interface SubstitutionChangeListener {
        void substitutionTextChanged(SubstituteText substituteText,
                                     SubstituteChange change);
    }
    
    boolean addSubstitutionChangeListener(SubstitutionChangeListener listener);
    void clearListOfSubstituteTexts();     
}
