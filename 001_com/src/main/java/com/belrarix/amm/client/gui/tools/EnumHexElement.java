package com.belrarix.amm.client.gui.tools;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.EnumValue;

import javax.swing.JComboBox;

/**
 * Used to insert an Enum value
 * i.e. will display Enum toString method and hex value of enum
 */
public class EnumHexElement {
    
    private Enum myEnum = null;
    private String description;

    /**
     * A null or empty name falls back to the enum's toString, so myEnum must then be non-null. For
     * example, name "On" with hexValue "0A" displays "On (0x0A)".
     */
    public EnumHexElement(Enum myEnum, String name, String hexValue) {
        this.myEnum = myEnum;
        if (name == null || name.isEmpty()) {
            name = myEnum.toString();
        }
        description = name + " (0x" + hexValue + ")";
    }
    
    public EnumHexElement(Enum myEnum, String hexValue) {
        this(myEnum, null, hexValue);
    }
    
    public EnumHexElement(EnumValue myEnum) {
        // The cast fails with a ClassCastException unless the EnumValue is also an Enum.
        this((Enum) myEnum, myEnum.value(), myEnum.byteLength());
    }
    
    public EnumHexElement(Enum myEnum, int value, int length) {
        this(myEnum, null, Tools.toHexString(value, length, true));
    }
    
    public EnumHexElement(Enum myEnum, String name, int value, int length) {
        this(myEnum, name, Tools.toHexString(value, length, true));
    }

    public Enum getEnum() {
        return myEnum;
    }
    
    /**
     * Use to force a cast
     * @param <T>
     * @param type
     * @return Enum object of enum.class or null if cannot convert
     */
    public <T extends Enum> T getEnum(Class<T> type) {
        // Succeeds only when type is the constant's runtime class or a subtype of it. Otherwise it
        // returns null rather than throwing.
        if (myEnum.getClass().isAssignableFrom(type)) {
            return (T) myEnum;
        }
        return null;
    }
    
    /**
     * Statically gets the selected item from a jcombobox (easier than upcasting then downcasting!)
     * @param comboBox
     * @param type
     * @return selected item, or null if not valid or selected
     */
    public static <T extends Enum> T getSelectedElement(JComboBox comboBox, Class<T> type) {
        // Selected items that are not EnumHexElement, such as plain strings, give null.
        Object o = comboBox.getSelectedItem();
        if (o != null && o instanceof EnumHexElement) {
            return ((EnumHexElement)o).getEnum(type);
        }
        return null;
    }
    
    
    @Override
    public String toString() {
        return description;
    }
    
}
