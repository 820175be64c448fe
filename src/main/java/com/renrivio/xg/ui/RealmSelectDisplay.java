package com.renrivio.xg.ui;

import com.renrivio.xg.prompt.PromptData;
import com.renrivio.xg.prompt.handler.HandlerParams;
import com.renrivio.xg.prompt.handler.HandlerUtil;
import com.renrivio.xg.prompt.handler.IHandler;
import com.renrivio.xg.prompt.handler.factory.HandlerFactoryBuilder;
import com.renrivio.xg.prompt.handler.factory.IHandlerFactory;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.ErrorLookup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;

/* *******************************************************************************************************
 * RealmSelectDisplay
 * This class takes care of displaying the relevant GUI components used in selecting the realm.
 * *******************************************************************************************************
 */
public class RealmSelectDisplay extends JDialog {
    private JComboBox<String> realmCombo = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JButton refreshButton = null;
    private JButton helpButton = null;
    private JLabel firstLabel = null;
    private JLabel secondLabel = null;
    private JLabel thirdLabel = null;
    private PropertiesDisplay parent = null;
    private ConnectData connectData = null;
    private RealmSelectDisplay.RealmSelector realmSelector = null;
    private static final String className = RealmSelectDisplay.class.getName();
    private static final Logger logger = Logger.getInstance();
    /* this error has been separated from the resource file message as special handling is needed for this error */
    private static final String PROXY_AUTH_CANCELLED = "Authentication dialog was cancelled";

    /*
     * **
     * ************************************************************************************************
     * public RealmSelectDisplay (PropertiesDisplay parent, ConnectData connectData)
     * Constructor to initialize object 
     * **************************************************************************************************
     */
    public RealmSelectDisplay(PropertiesDisplay parent, ConnectData connectData) {
        super(parent, Messages.getString("RealmSelectDisplay.WINDOW.TITLE.TEXT"), true); //$NON-NLS-1$
        this.parent = parent;
        this.connectData = connectData;
    } //end public RealmSelectDisplay

    /*
     * **
     * **************************************************************************************************
     * public void createAndDisplayComponents ()
     * This method does the job of displaying all the visual components corresponding to realm.
     * **************************************************************************************************
     */
    public void createAndDisplayComponents() {
        final int LEFT_GUTTER = 10;
        final int RIGHT_GUTTER = 10;
        final int TOP_SPC = 20;
        final int BOTTOM_SPC = 30;
        final int COMPONENT_VERT_SPC = 5;
        final int COMPONENT_HORIZ_SPC = 5;
        // Closing from the title bar goes through WindowHandler, which stops the selector before
        // it disposes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 100;
        constraints.weighty = 100;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        firstLabel = new JLabel(Messages.getString("RealmSelectDisplay.FIRST.LABEL.CAPTION")); //$NON-NLS-1$
        constraints.insets = new Insets(TOP_SPC, LEFT_GUTTER, COMPONENT_VERT_SPC, RIGHT_GUTTER);
        // The three labels and the combo each span all four columns. The four buttons share row 4.
        DisplayUtil.addComponent(mainPanel, firstLabel, constraints, 0, 0, 4, 1);
        secondLabel = new JLabel(Messages.getString("RealmSelectDisplay.SECOND.LABEL.CAPTION")); //$NON-NLS-1$
        constraints.insets = new Insets(COMPONENT_VERT_SPC, LEFT_GUTTER, COMPONENT_VERT_SPC, RIGHT_GUTTER);
        DisplayUtil.addComponent(mainPanel, secondLabel, constraints, 0, 1, 4, 1);
        thirdLabel = new JLabel(Messages.getString("RealmSelectDisplay.THIRD.LABEL.CAPTION")); //$NON-NLS-1$
        constraints.insets = new Insets(COMPONENT_VERT_SPC, LEFT_GUTTER, COMPONENT_VERT_SPC, RIGHT_GUTTER);
        DisplayUtil.addComponent(mainPanel, thirdLabel, constraints, 0, 2, 4, 1);
        realmCombo = new JComboBox<String>();
        realmCombo.setEditable(true);
        constraints.insets = new Insets(COMPONENT_VERT_SPC, LEFT_GUTTER, COMPONENT_VERT_SPC, RIGHT_GUTTER);
        DisplayUtil.addComponent(mainPanel, realmCombo, constraints, 0, 3, 4, 1);
        okButton = new JButton(Messages.getString("RealmSelectDisplay.OK.BUTTON.CAPTION")); //$NON-NLS-1$
        constraints.insets = new Insets(COMPONENT_VERT_SPC * 2, LEFT_GUTTER, BOTTOM_SPC, COMPONENT_HORIZ_SPC);
        DisplayUtil.addComponent(mainPanel, okButton, constraints, 0, 4, 1, 1);
        cancelButton = new JButton(Messages.getString("RealmSelectDisplay.CANCEL.BUTTON.CAPTION"));
        constraints.insets = new Insets(COMPONENT_VERT_SPC * 2, COMPONENT_HORIZ_SPC, BOTTOM_SPC, COMPONENT_HORIZ_SPC);
        DisplayUtil.addComponent(mainPanel, cancelButton, constraints, 1, 4, 1, 1);
        refreshButton = new JButton(Messages.getString("RealmSelectDisplay.REFRESH.BUTTON.CAPTION")); //$NON-NLS-1$
        constraints.insets = new Insets(COMPONENT_VERT_SPC * 2, COMPONENT_HORIZ_SPC, BOTTOM_SPC, COMPONENT_HORIZ_SPC);
        DisplayUtil.addComponent(mainPanel, refreshButton, constraints, 2, 4, 1, 1);
        helpButton = new HelpButton(Messages.getString("RealmSelectDisplay.HELP.BUTTON.CAPTION"), null); //$NON-NLS-1$
        constraints.insets = new Insets(COMPONENT_VERT_SPC * 2, COMPONENT_HORIZ_SPC, BOTTOM_SPC, RIGHT_GUTTER);
        DisplayUtil.addComponent(mainPanel, helpButton, constraints, 3, 4, 1, 1);
        // Setting the handlers for OK, Cancel and Refresh button
        okButton.addActionListener(new OkHandler());
        cancelButton.addActionListener(new CancelHandler());
        refreshButton.addActionListener(new RefreshHandler());
        this.addWindowListener(new WindowHandler());
        final KeyListener keyHandler = new KeyHandler();
        okButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
        refreshButton.addKeyListener(keyHandler);
        realmCombo.getEditor().getEditorComponent().addFocusListener(new ComboFocusHandler());
        realmCombo.getEditor().getEditorComponent().addKeyListener(keyHandler);
        getContentPane().add(mainPanel);
        pack();
        DisplayUtil.centerWindow(this);
        // The dialog is modal, so this call blocks until the dialog is disposed. All listeners
        // must be attached before it. windowOpened then starts the first realm fetch.
        setVisible(true);
    } //end public void createAndDisplayComponents()

    /* *
     * ************************************************************************************************ public void
     * setUIComponentStatus (boolean value) Sets the UI component status. ************************************************************************************************
     */
    public void setUIComponentStatus(boolean value) {
        // Cancel and Help are left out, so the user can still cancel while realms are being
        // fetched.
        okButton.setEnabled(value);
        refreshButton.setEnabled(value);
        realmCombo.setEnabled(value);
    }

    /*
     * **
     * **************************************************************************************************
     * protected void confirmRealmText() Since JComboBox does not send any event when focus is lost from the the text
     * field of an editable JComboBox, the contents of the text field are explicitly set as the selected value of the
     * JComboBox so that the user can use the keyboard alone to select the value from the JComboBox.
     * **************************************************************************************************
     */
    protected void confirmRealmText() {
        // The cast assumes the combo keeps its default text field editor.
        final JTextField field = (JTextField) realmCombo.getEditor().getEditorComponent();
        realmCombo.setSelectedItem(field.getText());
    } //end confirmRealmText()

    /**
     * For example, "...1. Alpha\n2. Beta\n3. To Cancel\nEnter Your Choice (Default[1]):" gives the
     * text "1. Alpha\n2. Beta\n3. To Cancel". Splitting it on the numbers gives ["", " Alpha\n", "
     * Beta\n", " To Cancel"], and the result is [Alpha, Beta, To Cancel]. The empty first piece is
     * dropped.
     */
    public static List extractRealms(final String lines) throws IOException {
        final List realmList = new ArrayList();
        //Should look for line starting with "1." - In case of error, there will be no realms returned.
        final int startIndex = lines.indexOf("1."); //$NON-NLS-1$
        if (startIndex < 0)
            throw new IOException(Messages.getString("Error.NO_REALMS")); //$NON-NLS-1$
        // The search starts at the first "1.", so a prompt line that comes before the list is
        // ignored.
        final int endIndex = lines.indexOf("Enter Your Choice", startIndex); //$NON-NLS-1$
        if (endIndex < 0)
            throw new IOException(Messages.getString("Error.REALM_FORMAT_INCORRECT")); //$NON-NLS-1$
        final String rLines = lines.substring(startIndex, endIndex).trim();
        final String[] realmArr = rLines.split("[0-9]+[.]"); //$NON-NLS-1$
        for (int i = 0; i < realmArr.length; i++) {
            if (!DisplayUtil.isEmptyString(realmArr[i])) {
                realmList.add(realmArr[i].trim());
            }
        }
        return realmList;
    } //end public static List extractRealms(String lines)

    public static String getDefaultRealm(final String lines, final List realms) {
        // Without MULTILINE, $ matches only at the end of the input (or just before a final line
        // break). The "Default[n]):" marker must therefore close the text.
        final Pattern pattern = Pattern.compile("Default\\[(\\d+)\\]\\):$"); //$NON-NLS-1$
        final Matcher matcher = pattern.matcher(lines);
        if (matcher.find()) {
            String defrealm = matcher.group(1);
            int ndef = -1;
            if (defrealm != null) {
                try {
                    // The default number is 1-based, so Default[2] selects index 1. Digits too
                    // large for an int leave ndef at -1, and the method returns null.
                    ndef = Integer.parseInt(defrealm) - 1;
                } catch (NumberFormatException e) {
                }
            }
            if (ndef > -1 && ndef < realms.size()) {
                final String defaultRealmStr = ((String) realms.get(ndef)).trim();
                //To avoid setting the default on "To Cancel" realm, this check is included.
                if ("To Cancel".equals(defaultRealmStr) && ndef >= (realms.size() - 1))
                    return null;
                return defaultRealmStr;
            }
        }
        return null;
    } //end public static String getDefaultRealm(final String lines, final List realms)

    //This thread actually takes care of retrieving and displaying all the realms form the proxy.
    private class RealmSelector extends Thread {
        private final String innerClassName = RealmSelector.class.getName();
        private final Logger logr = Logger.getInstance();
        private Socket socket = null;
        private boolean quit = false;
        private boolean disposeWindow = false;
        private boolean proxyAuthCancelled = false;
        private Reader in = null;
        private PrintStream os = null;
        Socket getSocket() {
            return socket;
        }
        public void run() {
            // The lock is on RealmSelector.class, not on the instance, so every selector thread of
            // every dialog runs selectRealms one at a time. A selector started by Refresh waits
            // here until the old one, already told to quit and with its socket closed, leaves its
            // finally block.
            synchronized (RealmSelector.class) {
                selectRealms();
            }
        }
        private void selectRealms() {
            logr.log(Logger.DEBUG, innerClassName, "Entered run()..."); //$NON-NLS-1$
            proxyAuthCancelled = false;
            try {
                setTitle(Messages.getString("RealmSelectDisplay.WINDOW.REFRESH.TITLE.TEXT")); //$NON-NLS-1$
                setUIComponentStatus(false);
                //Start the local tunnel and connect to it on 127.0.0.1.
                System.setProperty("AV_VPN_SRV", connectData.getVpnServer());
                int port = DisplayUtil.startTunnel();
                // A negative port means the tunnel did not start. The exception goes through
                // handleRealmSelectException, and the finally block still runs cleanup.
                if (port < 0) {
                    throw new Exception(Messages.getString("Error.TUNNEL_START_FAIL")); //$NON-NLS-1$
                }
                // Both the remote and the local end are 127.0.0.1. A local port of 0 lets the
                // system pick a free one.
                socket = new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.1"), 0); //$NON-NLS-1$ //$NON-NLS-2$
                final InputStream is = socket.getInputStream();
                in = new InputStreamReader(is, "UTF-8"); //$NON-NLS-1$
                // Autoflush is off, so every write to this stream, including the realm name from
                // OkHandler, must be flushed by hand.
                os = new PrintStream(socket.getOutputStream(), false, "UTF-8"); //$NON-NLS-1$
                // OkHandler later reads the print stream back through HandlerParams.getInstance()
                // to send the chosen realm.
                final HandlerParams params = HandlerParams.getInstance();
                params.setConnectData(connectData);
                params.setParentWindow(parent);
                params.setSocket(socket);
                params.setInputStream(is);
                params.setPrintStream(os);
                params.setRealmCombo(realmCombo);
                connectData.setLogonDone(false);
                params.setRealmDisplay(RealmSelectDisplay.this);
                IHandlerFactory handlerFactory = HandlerFactoryBuilder.getHandlerFactory("_REALM_");
                // The loop ends only when a handler sets logonDone. It is cleared at the step
                // above, so a value left over from an earlier run cannot skip the prompt exchange.
                while (!connectData.isLogonDone()) {
                    final PromptData promptData = HandlerUtil.readNextPrompt(is);
                    final byte[] msgId = promptData.getMessageIDs();
                    final String readLines = promptData.getCleanedLine();
                    params.setReadLines(readLines);
                    params.setMessageID(msgId);
                    // The handler is chosen by the second byte of the message IDs, so each prompt
                    // read must carry at least two ID bytes.
                    final IHandler handler = handlerFactory.getHandler(msgId[1]);
                    handler.handle();
                }
                /* the user has choosen a realm and confirmed the same by pressing OK.
                 * add the realm to the connectData.
                 */
                final String rName = realmCombo.getSelectedItem().toString().trim();
                logger.log(Logger.DEBUG, className, "Setting realmName in connectData: <" + rName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                connectData.setRealmName(rName);
                DisplayUtil.setFocus(realmCombo);
                logr.log(Logger.DEBUG, innerClassName, "Exiting run()..."); //$NON-NLS-1$
            } catch (final Exception e) {
                //Check for proxy authentication cancelled scenario.
                handleRealmSelectException(e);
            } finally {
                // Cleanup always runs and sets quit, stops the tunnels and closes the socket. The
                // dialog is then disposed only if OK was pressed. Otherwise the controls are
                // re-enabled, except after a cancelled proxy authentication, where only Refresh
                // stays enabled.
                cleanup();
                if (isDisposeWindow()) {
                    dispose();
                } else {
                    if (!proxyAuthCancelled)
                        setUIComponentStatus(true);
                    setTitle(Messages.getString("RealmSelectDisplay.WINDOW.TITLE.TEXT")); //$NON-NLS-1$
                }
            } //end try
        } //end private void selectRealms()
        /* if an exception occures due to cancel of 407 auth prompt for Proxy then handle it appropriately */
        private void handleRealmSelectException(final Exception e) {
            logr.log(Logger.ERROR, e);
            // After this, emessage is never null. It falls back to the exception's toString().
            String emessage = e.getMessage();
            if (emessage != null)
                emessage = emessage.trim();
            else
                emessage = e.toString();
            /* if this is not proxy auth error message, then always display it */
            if ((emessage.indexOf("_InternalError:") != (-1)) && !getQuit()) {
                emessage = ErrorLookup.lookupError(emessage);
                if (isDisposeWindow()) {
                    dispose();
                    showError(emessage, parent);
                } else
                    showError(emessage, RealmSelectDisplay.this);
            } else if (emessage.equals(PROXY_AUTH_CANCELLED)) {
                proxyAuthCancelled = true;
                handleProxyAuthCancelled();
            } else if (!getQuit()) {
                if (isDisposeWindow()) {
                    dispose();
                    showError(emessage, parent);
                } else
                    showError(emessage, RealmSelectDisplay.this);
            } else if (getQuit()) {
                logger.log(Logger.DEBUG, className, "Ignoring exception <" + emessage //$NON-NLS-1$
                                                    + "> as it occured during thread interrupt"); //$NON-NLS-1$
            }
        } //end private void handleRealmSelectException(Exception e)
        public void cleanup() {
            try {
                // Quit is set before the socket is closed, so the exception the selector thread
                // gets from the closed socket is only logged.
                quit = true;
                DisplayUtil.stopTunnels();
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException ignored) {
            }
        }
        synchronized void setQuit(boolean quit) {
            this.quit = quit;
        }
        synchronized boolean getQuit() {
            return quit;
        }
        public synchronized boolean isDisposeWindow() {
            return disposeWindow;
        }
        public synchronized void setDisposeWindow(boolean disposeWindow) {
            this.disposeWindow = disposeWindow;
        }
        private void handleProxyAuthCancelled() {
            firstLabel.setText(""); //$NON-NLS-1$
            secondLabel.setText(Messages.getString("Error.OPERATION_CANCELLED")); //$NON-NLS-1$
            thirdLabel.setText(""); //$NON-NLS-1$
            refreshButton.setEnabled(true);
        }
        private void showError(final String emessage, final Window parent) {
            try {
                // invokeAndWait blocks the selector thread until the error display returns on the
                // event thread. The message is used as a MessageFormat pattern, so braces and
                // apostrophes in it are interpreted, and a bad pattern is caught and logged.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            ErrorDisplay.showError(parent, MessageFormat.format(emessage, connectData
                                .getFormatParameters()));
                        } catch (Throwable t) {
                            Logger.getInstance().log(Logger.ERROR, t);
                        }
                    } //end run()
                });
            } catch (InterruptedException e) {
                logger.log(Logger.WARNING, e);
            } catch (InvocationTargetException e) {
                logger.log(Logger.WARNING, e);
            }
        } //end private void showError(String emessage, Window parent)
        private void showError(final Exception ex, final Window parent) {
            Logger.getInstance().log(Logger.ERROR, ex);
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            ErrorDisplay.showError(parent, MessageFormat.format(ex.getMessage(), connectData
                                .getFormatParameters()));
                        } catch (Throwable t) {
                            Logger.getInstance().log(Logger.ERROR, t);
                        }
                    } //end run()
                });
            } catch (InterruptedException e) {
                logger.log(Logger.WARNING, e);
            } catch (InvocationTargetException e) {
                logger.log(Logger.WARNING, e);
            }
        } //end private void showError(Exception ex, Window parent)
    } //end private class RealmSelector extends Thread
    /* ****************************************************************************************************
    * private class WindowHandler extends WindowAdapter
    * This class implements the handler that handles the window opening and closing events.
    * ****************************************************************************************************
    */
    private class WindowHandler extends WindowAdapter {
        public void windowOpened(WindowEvent we) {
            realmSelector = new RealmSelector();
            realmSelector.start();
        } //end public void windowOpened (WindowEvent we)
        public void windowClosing(WindowEvent we) {
            // Stopping the tunnels and closing the socket happen off the event thread, so the
            // window stays responsive while the selector shuts down.
            new Thread() {
                public void run() {
                    doWindowClose();
                }
            }.start();
        }
        protected void doWindowClose() {
            setUIComponentStatus(false);
            if (realmSelector != null && realmSelector.isAlive()) {
                // Quit is set first so that the selector's failure on the closed socket is not
                // reported to the user.
                realmSelector.setQuit(true);
                realmSelector.cleanup();
            }
            dispose();
        } //end protected void doWindowClose()
    } //end private class WindowHandler extends WindowAdapter

    /* ****************************************************************************************************
     * private class KeyHandler extends KeyAdapter
     * Provides handling for KeyEvents, specifically the ENTER and ESC keys
     * ****************************************************************************************************
     */
    private class KeyHandler extends KeyAdapter {
        public void keyPressed(final KeyEvent ke) {
            switch (ke.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                /* If Enter Key pressed, simulate a button click, using doClick(), depending 
                 * on which component was focused (so we don't call all three handlers) */
                final Object source = ke.getSource();
                // Enter on a button clicks only that button. Enter in the combo editor first
                // commits the typed text and then acts as OK.
                if (source instanceof JButton)
                    ((JButton) (source)).doClick();
                else {
                    confirmRealmText();
                    okButton.doClick();
                }
                break;
            case KeyEvent.VK_ESCAPE:
                // Escape from any listened component cancels.
                cancelButton.doClick();
                break;
            default:
                break;
            }
        } //end keyPressed
    } //end private class KeyHandler extends KeyAdapter

    /* ****************************************************************************************************
     * private class ComboFocusHandler implements FocusListener
     * This is mostly a hack for the fact that the caret in the textbox of an editable combobox is only
     * visible when the text box has focus.
     * ****************************************************************************************************
     */
    private class ComboFocusHandler implements FocusListener {
        // This is mostly a hack for the fact that the caret in the textbox of an editable combobox is only
        // visible when the text box has focus.
        public void focusGained(FocusEvent e) {
            JTextField field = (JTextField) realmCombo.getEditor().getEditorComponent();
            Caret caret = field.getCaret();
            // caret displays only when focused.
            caret.setVisible(true);
            caret.setSelectionVisible(true);
        }
        public void focusLost(FocusEvent e) { /*nothing to do*/
        }
    } //end private class ComboFocusHandler implements FocusListener

    /* ***************************************************************************************************
    * private class RefreshHandler implements ActionListener 
    * This class implements the event handler that gets activated when the user clicks the REFRESH button.
    * ***************************************************************************************************
    */
    private class RefreshHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            firstLabel.setText(Messages.getString("RealmSelectDisplay.FIRST.LABEL.CAPTION")); //$NON-NLS-1$
            secondLabel.setText(Messages.getString("RealmSelectDisplay.SECOND.LABEL.CAPTION")); //$NON-NLS-1$
            thirdLabel.setText(Messages.getString("RealmSelectDisplay.THIRD.LABEL.CAPTION")); //$NON-NLS-1$
            // The running selector is stopped first. The new one blocks on the class lock until
            // the old one has finished.
            if (realmSelector != null) {
                realmSelector.setQuit(true);
                realmSelector.cleanup();
            }
            setUIComponentStatus(false);
            realmSelector = new RealmSelector();
            // A refreshed fetch keeps the dialog open when it ends.
            realmSelector.setDisposeWindow(false);
            realmSelector.start();
        } //end public void actionPerformed (ActionEvent ae)
    } //end private class RefreshHandler

    /* *
    **************************************************************************************************
    * private class CancelHandler implements ActionListener
    * Implements the event handler for the cancel button being clicked.
    * **************************************************************************************************
    */
    private class CancelHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // The shutdown runs on its own thread so the event thread is not held while the socket
            // closes.
            new Thread() {
                public void run() {
                    doActionPerformed();
                }
            }.start();
        }
        protected void doActionPerformed() {
            setUIComponentStatus(false);
            if (realmSelector != null && realmSelector.isAlive()) {
                realmSelector.setQuit(true);
                realmSelector.cleanup();
            }
            dispose();
        }
    } //end private class CancelHandler implements ActionListener

    /* *
    **************************************************************************************************
    * private class OkHandler implements ActionListener
    * This class implements the event handler tht gets activated when the OK button is clicked.
    * **************************************************************************************************
    */
    private class OkHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // Both buttons are disabled right away on the event thread, so a second click cannot
            // send the realm twice.
            okButton.setEnabled(false);
            refreshButton.setEnabled(false);
            new Thread() {
                public void run() {
                    doActionPerformed();
                }
            }.start();
        } //end public void actionPerformed (ActionEvent ae)
        protected void doActionPerformed() {
            final JComboBox combo = realmCombo;
            confirmRealmText();
            String realmName = ((String) combo.getSelectedItem()).trim();
            if (realmSelector != null) {
                // This is set before the realm name is sent, so when the server accepts it and the
                // loop ends, the finally block disposes the dialog.
                realmSelector.setDisposeWindow(true);
            }
            HandlerParams params = HandlerParams.getInstance();
            PrintStream os = params.getPrintStream();
            // If the selector has not yet connected, there is no stream and nothing is sent.
            if (os != null) {
                os.println(realmName);
                os.flush();
            }
        }
    } //end private class OkHandler
} //end public class RealmSelectDisplay extends JDialog
