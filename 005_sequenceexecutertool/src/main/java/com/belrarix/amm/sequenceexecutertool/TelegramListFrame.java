/*
 * Frame that fills its content pane with a TelegramListViewer, at a minimum size of 700 by 200 and
 * with telegram filtering switched off. Callers reach the viewer through getTelegramList.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.gui.telegram.TelegramListViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;

public class TelegramListFrame extends JFrame
{
    private TelegramListViewer telegramListViewer;

    /**
     * Constructor: Creates the telegram list frame.
     */
    public TelegramListFrame()
    {
        initComponents();
        // Must follow initComponents, which creates the viewer this call uses.
        telegramListViewer.getList().enableTelegramFiltering(false);
    }

    public TelegramListViewer getTelegramList()
    {
        return telegramListViewer;
    }

    // Generated form code
    @SuppressWarnings({ "unchecked" })
    private void initComponents()
    { //GEN-BEGIN:initComponents
        telegramListViewer = new TelegramListViewer();

        setTitle("Telegram List");
        setMinimumSize(new Dimension(700, 200));
        telegramListViewer.setMinimumSize(new Dimension(700, 200));
        getContentPane().add(telegramListViewer, BorderLayout.CENTER);

        pack();
    } //GEN-END:initComponents
}
