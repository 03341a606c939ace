/*
 * A named log value: a fixed id and mutable text.
 */
package com.belrarix.amm.client.logging;

public interface ILogField {
    String getId();
    String getText();
    void setText(String text);
}
