/*
 * Opens Help, About and Preferences on the Swing event thread and finds each window with window().
 * It then checks the text shown, the debug preference that adds -d when the tunnel starts, and
 * Escape closing Preferences. The fatal warnings are run to completion and must exit with status
 * 1. Debug logging is turned off after every test so a test that stops midway does not leave it on
 * for later ones.
 */
package com.renrivio.xg.ui;

import static com.renrivio.xg.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renrivio.xg.ui.help.Help;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Help, About, the debug-logging preference and the fatal warnings. */
class StandaloneProgramsTest {

    @BeforeEach
    void clean() throws Exception {
        freshHome();
    }

    @AfterEach
    void close() throws Exception {
        DisplayUtil.setDebugLoggingEnabled(false);
        closeAll();
    }

    @Test
    void helpShowsTheHelpPageInTheBuiltInWindowWithoutBrowser() throws Exception {
        // The window is built on the event thread while the test thread waits for it to appear.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Help.showHelp(null, null);
            }
        });
        JFrame help = window(JFrame.class, null);
        assertEquals(text("HelpDialog.TITLE"), help.getTitle());
        assertTrue(all(help, JEditorPane.class).get(0).getText().contains("Connection properties"));
    }

    @Test
    void aboutShowsNameVersionAndCopyright() throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new AboutDisplay().createAndDisplayComponents();
            }
        });
        AboutDisplay about = window(AboutDisplay.class, null);
        String shown = all(about, JTextArea.class).get(0).getText() + all(about, JTextArea.class).get(1).getText();
        assertTrue(shown.contains(text("General.APPNAME.TEXT")));
        assertTrue(shown.contains(text("General.APPVERSION.TEXT")));
        assertTrue(shown.contains(text("General.COPYRIGHT.TEXT")));
    }

    @Test
    void debugPreferenceTogglesTheTunnelDebugFlagAndEscapeCloses() throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new PreferencesDisplay().setVisible(true);
            }
        });
        final PreferencesDisplay prefs = window(PreferencesDisplay.class, null);
        final JCheckBox debug = all(prefs, JCheckBox.class).get(0);
        assertFalse(debug.isSelected());
        click(prefs, debug.getText());
        waitFor("debug logging", new Callable<Boolean>() {
            public Boolean call() {
                return DisplayUtil.isDebugLoggingEnabled();
            }
        });
        // After a positive result from startTunnel, the log must hold a "started with" line ending
        // in -d. "(?s)" lets ".*" span lines, while "[^\n]*" keeps the match on that one line.
        assertTrue(DisplayUtil.startTunnel() > 0);
        assertTrue(standInLog().matches("(?s).*started with [^\n]* -d\n.*"), "the tunnel is started with -d");

        click(prefs, debug.getText());
        waitFor("debug logging off", new Callable<Boolean>() {
            public Boolean call() {
                return !DisplayUtil.isDebugLoggingEnabled();
            }
        });
        // invokeAndWait returns only after Escape has been handled on the event thread, so the
        // visibility check that follows sees its effect.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                prefs.dispatchKeyEvent(new KeyEvent(prefs, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertFalse(prefs.isShowing());
    }

    @Test
    void fatalWarningsShowTheirErrorAndExitWithOne() throws Exception {
        // Each of the two warnings ends the program with status 1.
        assertEquals(1, runToEnd("warning", "UnsupportedOSWarning"));
        assertEquals(1, runToEnd("warning", "MountedVolumeWarning"));
    }
}
