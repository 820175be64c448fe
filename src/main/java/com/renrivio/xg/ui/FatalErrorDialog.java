/*
 * Reports an unrecoverable error and ends the JVM with exit status 1 once the user dismisses the
 * dialog. Before showing the dialog it sets a system property from localized strings. It also
 * registers a Mac application listener, so About and Quit from the application menu still work
 * while the dialog is open.
 */
package com.renrivio.xg.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.renrivio.xg.ui.i18n.Messages;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FatalErrorDialog {
    public static void showError(String title, String message) {
        System.setProperty(Messages.getString("General.OSX.ABOUT.KEY"), Messages.getString("General.OSX.ABOUT.VALUE"));
        new MacOSMenuHandler();
        JOptionPane.showMessageDialog(null,
                                      message,
                                      title,
                                      JOptionPane.ERROR_MESSAGE);
        // Runs only after the user closes the message dialog.
        System.exit(1);
    }

    private static class MacOSMenuHandler extends Application {
        public MacOSMenuHandler() {
            this.addApplicationListener(new AboutBoxHandler());
        }

        /**
         * About opens the about window on the event dispatch thread; Quit exits with status 0
         * instead of the error status.
         */
        private static class AboutBoxHandler extends ApplicationAdapter {
            public void handleAbout(ApplicationEvent ae) {
                // Marks the event as handled, so the platform's default response does not run.
                ae.setHandled(true);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        AboutDisplay display = new AboutDisplay();
                        display.createAndDisplayComponents();
                    }
                });
            }

            public void handleQuit(ApplicationEvent ae) {
                ae.setHandled(true);
                System.exit(0);
            }
        }
    }
}
