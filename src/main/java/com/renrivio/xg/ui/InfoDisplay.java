/*
 * Shows an information dialog whose message wraps at 60 characters per line. Its overloads fall
 * back to a null parent and a localized default title. The dialog is not explicitly made modal
 * here.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class InfoDisplay {

    public static void showInfo(String infoMessage) {
        showInfo(infoMessage, null, Messages.getString("General.INFO.DIALOG.TITLE"));
    }

    public static void showInfo(String infoMessage, String title) {
        showInfo(infoMessage, null, title);
    }

    public static void showInfo(String infoMessage, Component parent) {
        showInfo(infoMessage, parent, Messages.getString("General.INFO.DIALOG.TITLE"));
    }

    /**
     * All overloads end here; a null parent lets JOptionPane choose a default frame for the
     * dialog.
     */
    public static void showInfo(String infoMessage, Component parent, String title) {
        JOptionPane pane = new JOptionPane(infoMessage, JOptionPane.INFORMATION_MESSAGE) {
            public int getMaxCharactersPerLineCount() {
                return 60;
            }
        };
        JDialog dlg = pane.createDialog(parent, title);
        dlg.setResizable(false);
        dlg.show();
    }

}
