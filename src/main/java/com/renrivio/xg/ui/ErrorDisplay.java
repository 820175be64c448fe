/*
 * Shows a localized error dialog whose message wraps at 60 characters per line; it is made modal
 * only when a parent component is given.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ErrorDisplay {
    public static void showError(String errorMessage) {
        showError(null, errorMessage);
    }

    public static void showError(Component parent, String errorMessage) {
        // Overriding this method makes JOptionPane break long messages into lines of at most 60
        // characters.
        JOptionPane pane = new JOptionPane(errorMessage, JOptionPane.ERROR_MESSAGE) {
            public int getMaxCharactersPerLineCount() {
                return 60;
            }
        };

        JDialog dialog = pane.createDialog(parent, Messages.getString("ErrorDisplay.WINDOW.TITLE.TEXT"));
        if (parent != null) {
            dialog.setModal(true);
        }
        dialog.setResizable(false);
        // For a modal dialog this call blocks until the user closes it.
        dialog.show();
    }
}
