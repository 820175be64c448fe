package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.osx.OSXWrapper;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * ProgressDisplay displays dialog window that provides user with processing
 * progress information.
 */
public class ProgressDisplay extends JDialog {
    private JButton cancelButton;
    private String serverName;
    private Thread businessThread;
    private boolean cancelInvoked = false;
    private static final String OSX_REOPEN_ADAPTER = "com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter"; //$NON-NLS-N$
    private static final Logger logger = Logger.getInstance();
    private static final String className = ProgressDisplay.class.getName();

    /**
     * Constructor for ProgressDisplay.
     */
    public ProgressDisplay(String serverName, Thread businessThread) {
        super(ConnectUI.ctParent);
        this.serverName = serverName;
        this.businessThread = businessThread;
    }

    /**
     * Creates and shows the GUI progress window.
     */
    public void createAndDisplayComponents() {
        logger.log(Logger.DEBUG, className, "Entered createAndDisplayComponents()...");
        this.setResizable(false);
        this.setTitle(Messages.getString("ProgressDisplay.WINDOW.TITLE.TEXT")); //$NON-NLS-N$
        // Closing the window must not just drop the dialog. The close request goes to
        // WindowCloseHandler, which runs the full cancel: stop the tunnels and return to the login
        // window.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowCloseHandler());

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Define the progress label.
        String txt = Messages.getString("ProgressDisplay.PROGRESS.LABEL.TEXT") + serverName + "..."; //$NON-NLS-N$ //$NON-NLS-N$
        JLabel label = new JLabel(txt, JLabel.CENTER);

        // Define and start animation strip.
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        // Define window layout.
        GridBagConstraints constraints = new GridBagConstraints();
        // Zero weights keep the non-resizable dialog at its packed size with no extra space spread
        // out.
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        // The first row gets 20 pixels at the top and the last row 20 at the bottom. Between rows,
        // 5 + 5 gives a 10-pixel gap.
        constraints.insets = new Insets(20, 20, 5, 20);
        DisplayUtil.addComponent(contentPane, label, constraints, 0, 0, 1, 1);
        constraints.insets = new Insets(5, 20, 5, 20);
        DisplayUtil.addComponent(contentPane, progressBar, constraints, 0, 1, 1, 1);

        // Add cancel button.
        JPanel buttonPanel = new JPanel();
        cancelButton = new JButton(Messages.getString("ProgressDisplay.CANCEL.BUTTON.CAPTION")); //$NON-NLS-N$
        buttonPanel.add(cancelButton);
        constraints.insets = new Insets(5, 20, 20, 20);
        DisplayUtil.addComponent(contentPane, buttonPanel, constraints, 0, 2, 1, 1);
        CancelHandler cancelHandler = new CancelHandler();
        cancelButton.addActionListener(cancelHandler);
        cancelButton.addKeyListener(cancelHandler);

        // Display the window.
        pack();
        DisplayUtil.centerWindow(this);
        setVisible(true);
        logger.log(Logger.DEBUG, className, "Exiting createAndDisplayComponents()...");
    }

    /**
     * Returns true if cancel has been invoked.
     */
    public boolean isCancelInvoked() {
        return cancelInvoked;
    }

    /**
     * Sets the cancelInvoked to the specified value.
     * @param cancelInvoked the new value for cancelInvoked
     */
    public synchronized void setCancelInvoked(boolean cancelInvoked) {
        this.cancelInvoked = cancelInvoked;
    }

    /**
     * Displays the status window upon successful tunnel startup and dispose the
     * progress window.
     * @param socket the login session socket
     * @param connectData object describing connection data.
     */
    public void processSuccess(final Socket socket, final ConnectData connectData) {
        // Every way out of this dialog (success, error, cancel) unloads the macOS reopen adapter
        // first.
        if (DisplayUtil.isMac()) {
            // Unload OSX specific reopen adapter.
            OSXWrapper.unload(OSX_REOPEN_ADAPTER);
        }
        // The status window is built later on the event thread, while this dialog is disposed
        // right away.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                StatusDisplay statusDisplay = new StatusDisplay(socket, connectData);
                statusDisplay.createAndDisplayComponents();
            }
        });
        dispose();
    }

    /**
     * Shows the error and goes back to the login window upon unsuccessful
     * tunnel startup.
     * @param errMsg error message to display.
     */
    public void processError(final String errMsg) {
        if (DisplayUtil.isMac()) {
            // Unload OSX specific reopen adapter.
            OSXWrapper.unload(OSX_REOPEN_ADAPTER);
        }
        // This dialog is not disposed here. showLoginDialog queues its disposal along with showing
        // the error.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showLoginDialog(errMsg);
            }
        });
    }

    private void doCancel() {
        // The flag is set before the interrupt, so a worker woken by the interrupt already sees
        // isCancelInvoked() as true.
        setCancelInvoked(true);
        logger.log(Logger.DEBUG, className, "Connection request canceled."); //$NON-NLS-N$
        // Disabling the button stops a second click or Enter press from starting the cancel again.
        cancelButton.setEnabled(false);
        // No worker thread may have been supplied. Interrupt only signals the thread; it does not
        // wait for it to stop.
        if (businessThread != null) {
            businessThread.interrupt();
        }
        DisplayUtil.stopTunnels();
        if (DisplayUtil.isMac()) {
            // Unload OSX specific reopen adapter.
            OSXWrapper.unload(OSX_REOPEN_ADAPTER);
        }
        // Go back to login screen.
        logger.log(Logger.DEBUG, className, "Going back to login screen..."); //$NON-NLS-N$
        // Hide the dialog at once, because the actual dispose is deferred to the event thread in
        // showLoginDialog.
        this.setVisible(false);
        showLoginDialog();
        logger.log(Logger.DEBUG, className, "Finshed cancelling connection request."); //$NON-NLS-N$
    }

    private void showLoginDialog() {
        showLoginDialog(null);
    }

    /*
     * Private method that encapsulates code to set up and display the login
     * window.
     */
    private void showLoginDialog(String errMsg) {
        // Get ConnectData from the prefs file.
        ConnectData cd = Util.getConnectDataFromPrefsFile();
        // A null message means a plain cancel, so no error is shown.
        if (errMsg != null) {
            ErrorDisplay.showError(errMsg);
        }
        // Disposal is queued on the event thread rather than done inline. The dialog then goes
        // away after the current event finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ProgressDisplay.this.dispose();
            }
        });
        InitialAuthLogin initLogin = new InitialAuthLogin(cd, Messages.getString("ReAuthLoginDisplay.LABEL2.TEXT"),
                cd.getInitialPasswordFields());
        initLogin.login();
    }

    /**
     * Implements listener for cancel button.
     */
    private class CancelHandler extends KeyAdapter implements ActionListener {

        // The control has been activated.
        public void actionPerformed(ActionEvent ae) {
            doCancel();
        }

        // Key has been pressed.
        public void keyPressed(KeyEvent ke) {
            // Enter on the focused button cancels as well, in addition to the normal button
            // action.
            switch (ke.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                doCancel();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Implements listener for closing the window.
     */
    private class WindowCloseHandler extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            doCancel();
        }
    }
}
