/*
 * Static helpers shared by all client windows. They hold an application icon and a switch for
 * showing the gateway id in frame titles, and they apply both when a frame is retitled or a window
 * is shown. They also install a process-wide handler that logs an uncaught exception and then
 * shows it with its stack trace in a modal error dialog.
 */
package com.belrarix.amm.client;

import com.belrarix.protocol.IProtocolPartTransmitter;

import java.awt.Image;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;

public class GuiTools {

  private static boolean enableAddingGatewayToTitle = false;
  private static Image myIconImage = null;
  /**
   * The marker that separates the base title from the gateway part; the split on it lets a title
   * be rewritten repeatedly without stacking ids.
   */
  private static final String gwTxtSeparator = " - GW:";
  
  public static void setEnableAddingGatewaysToTitle(boolean enable) {
      enableAddingGatewayToTitle = enable;
  }
  
        /**
         * Set the icon image for the window.
         * @param image An Image object
         */
  public static void setIconImage(Image image) {
      myIconImage = image;
  }
  
  /**
   * Example: "Monitor - GW:old" is cut back to "Monitor". With the switch enabled and a non-null
   * gateway it becomes "Monitor - GW:" plus the gateway id; otherwise it stays "Monitor".
   */
  public static void addGatewayToFrameTitle(JFrame frame, 
          IProtocolPartTransmitter gateway) {
        String currentTitle = frame.getTitle();

        // The limit of 2 keeps everything after the first marker as one piece, which is then
        // discarded.
        String[] titleSplit = currentTitle.split(gwTxtSeparator, 2);
        String newTitle;
        if (titleSplit.length >= 1)
          newTitle = titleSplit[0];
        else
          newTitle = currentTitle;
        if (enableAddingGatewayToTitle && (gateway != null))
          newTitle += gwTxtSeparator + gateway.getTransmitterId();
        frame.setTitle(newTitle);
        if (myIconImage != null)
            frame.setIconImage(myIconImage);
  }
  
  
  public static void showFrame(JFrame frame) {
      showWindow(frame);
  }
  
  public static void showWindow(Window window) {
      if (myIconImage != null)
          window.setIconImage(myIconImage);
      window.setVisible(true);
  }
  
  /**
   * It replaces any default handler set earlier and affects every thread without its own handler.
   */
  public static void registerDefaultExceptionHandler(final Logger log) {


        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log.error("Unhandled exception in Thread [{}]", t.getName(), e);
                
                // The dialog has no parent window and blocks the thread that hit the exception
                // until it is dismissed.
                JOptionPane.showMessageDialog(null, "Error: Unhandled exception in thread [" + t.getName() 
                    + "]:\n" + e.toString() + ":\n" + e.getMessage() + "\n-------\n"
                    + ExceptionUtils.getStackTrace(e), 
                    "Error: Unhandled Exception!", JOptionPane.ERROR_MESSAGE);
                
            }
        });  
  }
    
    
}
