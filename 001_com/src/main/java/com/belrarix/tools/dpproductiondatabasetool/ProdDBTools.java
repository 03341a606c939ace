/*
 * Wraps Swing dialogs for a production database tool and ties each reported outcome to the shared
 * ProductionDatabaseUtils transaction: success commits it, failure rolls it back, and info leaves
 * it untouched. Every outcome is logged with the class and method of the code that reported it,
 * taken from the stack trace. Input dialogs return null for both cancel and empty text, so callers
 * need only one check.
 */
package com.belrarix.tools.dpproductiondatabasetool;

import com.belrarix.amm.client.production.ProductionDatabaseUtils;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProdDBTools {

    /**
     * Shared instance whose current transaction is committed by success and rolled back by
     * failure.
     */
    private static ProductionDatabaseUtils util = ProductionDatabaseUtils.getInstance();

    private static Logger log = LoggerFactory.getLogger(ProdDBTools.class);

    public static String getUserText(String message) {
        return getUserText(message, "");
    }

    public static String getUserText(String message, String initialSelectionValue) {
        String userText = JOptionPane.showInputDialog(message, initialSelectionValue);
        // Cancel gives null from the dialog and an empty entry is folded into the same null, so
        // callers cannot tell the two apart.
        if (userText == null || userText.isEmpty()) {
            userText = null;
        }
        return userText;
    }

    public static String getUserText(String message, String title, String[] selectionValues, String initialSelectionValue) {
        String userText = (String) JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE, null, selectionValues, initialSelectionValue);
        if (userText == null || userText.isEmpty()) {
            userText = null;
        }
        return userText;
    }

    public static boolean getUserConfirm(String message) {
        int res = JOptionPane.showConfirmDialog(null, message, "Confirm", JOptionPane.OK_CANCEL_OPTION);
        // Closing the dialog and pressing Cancel both give false; only OK gives true.
        return (res == JOptionPane.OK_OPTION);
    }

    public static void success(String message, boolean showDialog) {
        _success(message, showDialog);
    }

    private static void _success(String message, boolean showDialog) {
        // The commit happens before any dialog is shown, so it does not wait on the user
        // dismissing the message.
        util.transactionCommit();
        // Frame 0 is this method and frame 1 is the public wrapper, so index 2 is the code that
        // called success; calling _success other than through exactly one wrapper would log the
        // wrong caller.
        StackTraceElement trace = new Exception().getStackTrace()[2];
        if (showDialog) {
            JOptionPane.showMessageDialog(null, message, "Success", JOptionPane.INFORMATION_MESSAGE);
        }
        log.debug("Success in [" + trace.getClassName() + ":" + trace.getMethodName() + "()] ");
    }

    private static void _info(String info, String additionalDebugInfo) {
        // Info still logs with the word "Success" at debug level, and unlike success and failure
        // it always shows its dialog.
        StackTraceElement trace = new Exception().getStackTrace()[2];
        if (additionalDebugInfo == null) {
            log.debug("Success in [" + trace.getClassName() + ":" + trace.getMethodName() + "()]: " + info);
        } else {
            log.debug("Success in [" + trace.getClassName() + ":" + trace.getMethodName() + "()]: " + info + " Additional info: " + additionalDebugInfo);
        }
        JOptionPane.showMessageDialog(null, info, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void info(String info) {
        _info(info, null);
    }

    public static void info(String info, String additionalDebugInfo) {
        _info(info, additionalDebugInfo);
    }

    private static void _failure(String message, Exception ex, String additionalDebugInfo, boolean showDialog) {
        // The rollback runs first, whether or not a dialog is shown.
        util.transactionRollBack();
        StackTraceElement trace = new Exception().getStackTrace()[2];;
        // With an exception its stack trace is logged and additionalDebugInfo is ignored; no
        // public overload passes both.
        if (ex != null) {
            log.warn("Failure recorded in [" + trace.getClassName() + ":" + trace.getMethodName() + "()]: " + message, ex);
        } else if (additionalDebugInfo == null) {
            log.warn("Failure recorded in [" + trace.getClassName() + ":" + trace.getMethodName() + "()]: " + message);
        } else {
            log.warn("Failure recorded in [" + trace.getClassName() + ":" + trace.getMethodName() + "()]: " + message + " Additional info: " + additionalDebugInfo);
        }
        if (showDialog) {
            JOptionPane.showMessageDialog(null, message, "Failure", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void failure(String message, boolean showDialog) {
        _failure(message, null, null, showDialog);
    }

    public static void failure(String message, Exception ex, boolean showDialog) {
        _failure(message, ex, null, showDialog);
    }

    public static void failure(String message, String additionalDebugInfo, boolean showDialog) {
        _failure(message, null, additionalDebugInfo, showDialog);
    }

}
