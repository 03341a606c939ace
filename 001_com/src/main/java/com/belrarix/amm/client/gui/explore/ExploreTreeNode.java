/*
 * A tree node whose user object is the interpreted text, which getInterpretedText returns through
 * toString.
 */
package com.belrarix.amm.client.gui.explore;

public class ExploreTreeNode extends javax.swing.tree.DefaultMutableTreeNode {

    public ExploreTreeNode(String interpretedText) {
        super(interpretedText);
    }
    
    public String getInterpretedText() {
        return toString();
    }

}
