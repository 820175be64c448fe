/*
 * A modal preferences dialog with one checkbox that switches debug logging. The setting is stored
 * only as the JVM system property xg.loglevel. The dialog registers itself as a global key event
 * dispatcher so Escape closes it whichever component has focus. The dispose override unregisters
 * it on every close path.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * PreferencesDisplay is a modal dialog for toggling debug logging,
 * which is kept in a system property. Escape closes it.
 */
public class PreferencesDisplay extends JDialog implements KeyEventDispatcher {
    public static final String DEBUG_LOG_PREF = "xg.loglevel";

    /**
     * Only the values "-d" and "1" count as enabled; a missing property or any other value means
     * disabled.
     */
    public static boolean isDebugLoggingEnabled() {
        String xgdebug = System.getProperty(DEBUG_LOG_PREF);
        return xgdebug != null && (xgdebug.equals("-d") || xgdebug.equals("1"));
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        // Writes "1" or "0", so a starting value of "-d" becomes "1" or "0" after the first
        // toggle.
        System.setProperty(DEBUG_LOG_PREF, enabled ? "1" : "0");
    }

    private static final int MINIMUM_WIDTH = 300;

    public PreferencesDisplay() {
        // No owner frame, and modal, so setVisible(true) blocks until the dialog closes.
        super((Frame)null, Messages.getString("PreferencesDisplay.WINDOW.TITLE.TEXT"), true);

        /* Fixed size; closing the window disposes it */
        this.setResizable(false);
        // DISPOSE_ON_CLOSE sends the close control through the dispose override, which removes the
        // key dispatcher.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.getContentPane().add(this.getPreferencesPanel());
        this.pack();

        /* Enforce a minimum width */
        Dimension dim = this.getSize();
        // For example, if pack gives a width of 250, the width becomes 300 and the height stays
        // the same.
        if (dim.width<MINIMUM_WIDTH) this.setSize(MINIMUM_WIDTH, dim.height);
        // This global dispatcher sees Escape whichever component has focus. It is removed when
        // the dialog is disposed, by Escape or by the close control.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
    }

    private JPanel getPreferencesPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(15, 10, 25, 10));
        panel.setLayout(new BorderLayout());

        // The checkbox starts out showing the current property value.
        JCheckBox debug = new JCheckBox(Messages.getString("PreferencesDisplay.DebugLogs.LABEL"), isDebugLoggingEnabled());
        debug.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Flips the property instead of reading the checkbox, which stays correct only
                // while nothing else changes the property.
                setDebugLoggingEnabled(!isDebugLoggingEnabled());
            }
        });
        JLabel debuglabel = new JLabel(Messages.getString("PreferencesDisplay.DebugLogs.HEADER"));
        debuglabel.setFont(debuglabel.getFont().deriveFont(Font.BOLD));

        JPanel labelpanel = new JPanel();
        labelpanel.setLayout(new BorderLayout());
        labelpanel.setBorder(new EmptyBorder(0, 0, 10, 0));
        labelpanel.add(debuglabel, BorderLayout.WEST);

        panel.add(labelpanel, BorderLayout.NORTH);
        panel.add(debug, BorderLayout.SOUTH);

        return panel;
    }

    /* Escape closes the preference dialog, without affecting
       the user preferences */
    public boolean dispatchKeyEvent(KeyEvent ke) {
        // The first Escape key event disposes the dialog and unregisters the dispatcher, so later
        // Escape events are not seen.
        if (ke.getKeyCode()==KeyEvent.VK_ESCAPE) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
            this.setVisible(false);
            this.dispose();
        }
        // Returning false lets every key event, Escape included, continue through normal dispatch.
        return false;
    }

    public void dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        super.dispose();
    }

    public void setVisible(boolean vis) {
        // Centers the dialog each time it is shown.
        if (vis) DisplayUtil.centerWindow(this);
        super.setVisible(vis);
    }

    public static void main(String[] args) {
        // Because the dialog is modal, exit runs only after it is closed.
        new PreferencesDisplay().setVisible(true);
        System.exit(0);
    }
}
