package com.belrarix.amm.client.telegram;

import com.belrarix.protocol.IProtocolPart;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * JTree default node with associated hex text
 */
public class TelegramFieldNode extends DefaultMutableTreeNode {
    
    /** The Raw HEX text associated with this node */
    private String rawHexText = "";
    
    /** Begin and end index of the raw HEX text for this node */
    private int hexBeginIndex = -1;
    /**
     * -1 means no position is set, so hasHexText stays false until setHexTextPosition is called.
     */
    private int hexEndIndex = -1;
    
    /** Description of the telegram field represented by this node */
    private String description = null;
    
    /** The protocol part associated with this tree node */
    private IProtocolPart protocolPart;
    
    public TelegramFieldNode(String interpretedText, String rawHexText, IProtocolPart protocolPart, String description) {
        super(interpretedText);
        this.rawHexText = rawHexText;
        this.protocolPart = protocolPart;
        this.description = description;
    }

    public boolean hasHexText() {
        // The end index must be above 0, so a range of 0..0 counts as having no hex.
        return !rawHexText.isEmpty() && (hexBeginIndex >= 0) && (hexEndIndex > 0);
    }
    
    public String getRawHexText() {
        return rawHexText;
    }
    
    public int getHexTextBeginIndex() {
        return hexBeginIndex;
    }

    public int getHexTextEndIndex() {
        return hexEndIndex;
    }
    
    public IProtocolPart getProtocolPart() {
        return protocolPart;
    }
    
    public boolean doMatchIndex(int index) {
        // Both ends are inclusive. With unset positions only index -1 matches.
        return index >= hexBeginIndex && index <= hexEndIndex;
    }
    
    public void setHexTextPosition(int beginIndex, int endIndex) {
        hexBeginIndex = beginIndex;
        hexEndIndex = endIndex;
    }

    public String getInterpretedText() {
        // Returns the interpretedText passed to the constructor as the node's user object.
        return this.toString();
    }
    
    public String getDescription() {
        return description;
    }
}
