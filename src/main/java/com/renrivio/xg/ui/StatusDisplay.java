/*
 * Shows a dialog with the details of an open tunnel connection (server, realm, zone, start time,
 * kilobytes sent and received) and keeps it current over a single socket.
 * createAndDisplayComponents builds the layout, starts a TunnelMonitor thread that reads UTF-8
 * lines from the socket, and sends "stat". Each later activation of the window sends "stat" again.
 * The monitor collects lines in tunnelStatus and turns resume notices into label changes. It
 * parses stat replies into byte counts and stops on a system-event or "Error:" line, after which
 * tunnelGone either shows the disconnect reason or exits the process. The Disconnect button and
 * window close send "exit", wait up to five seconds for the monitor, then exit or reopen the login
 * dialog, with changes from the monitor thread posted through SwingUtilities.invokeLater.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.osx.OSXWrapper;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Created with the command socket and the connection details. Nothing is built until
 * createAndDisplayComponents is called, and the label fields stay null until then, so every
 * handler registered there depends on that call having run first.
 */
public class StatusDisplay extends JDialog {

    /**
     * Caption whose presence in the monitor's buffer marks a server-side event. The monitor stops
     * reading when it appears, and getDisconnectReason takes the text after its last occurrence.
     */
    private static final String SYSTEM_EVENT_LABEL = Messages
            .getString("StatusDisplay.SYSEVENT.LABEL.CAPTION");

    /**
     * Replaces the Disconnect caption once a disconnect has been reported, because the button then
     * only leads back to login.
     */
    private static final String OK_LABEL = Messages.getString("StatusDisplay.OK.LABEL.CAPTION");

    private static final String DISCONNECTED_LABEL = Messages
            .getString("StatusDisplay.DISCONNECTED.LABEL.CAPTION");

    /**
     * Shown in place of the duration caption when the row under it is reused for the disconnect
     * reason.
     */
    private static final String DISCONNECT_REASON_LABEL = Messages
            .getString("StatusDisplay.DISCONNECTBY.LABEL.CAPTION");

    private JLabel serverLabel;// Server label consists of the access server name

    /**
     * The durationLabel/durationText pair is reused: it shows the connect time normally, the
     * resume status during a resume, and the reason after a disconnect.
     */
    private JLabel durationLabel;// duration for which the connection is opened

    private JLabel versionLabel = null;

    private JLabel serverText = null;

    private JLabel durationText = null;

    /**
     * Shows the sent/received counts and is rewritten through invokeLater after each parsed stat
     * reply.
     */
    private JLabel kbytesText = null;

    /**
     * Its caption switches to OK after a reported disconnect, and pressing Enter on it clicks it
     * too.
     */
    private JButton disconnectButton = null;

    /**
     * Set to null once the tunnel is gone or the window closes. updateStats catches the resulting
     * exception, and closeSocket and XGWindowHandler check for null.
     */
    private Socket socket = null; // the socket used to send stat command to ng.

    private ConnectData connectData = null;

    /**
     * Collects trimmed lines from the socket until a full stat reply or an event is recognized.
     * The monitor thread writes it and event-thread runnables read it, and StringBuffer keeps each
     * single call synchronized.
     */
    private StringBuffer tunnelStatus = new StringBuffer();

    private Thread tunnelMonitorThread;

    /**
     * Set only by indicateSystemEvent; DisconnectHandler then reopens the login dialog instead of
     * exiting.
     */
    private boolean reconnect = false;

    private String connectionName = ""; // the connection name to the resource

    private String ip = ""; // ip (returned from the stat command)

    private int redirMode = 0; // redirect mode (returned from the stat command)

    private long dataSent = 0; // the number of kbytes sent through the resource

    private long dataRecv = 0; // the number of kbytes received through the resource

    /**
     * Filled from the fourth field of a stat reply, and it keeps its previous value when that
     * field does not parse.
     */
    private long sessionLength = 0;

    private static final Logger log = Logger.getInstance();

    /**
     * ProgressDisplay's name is used as the logging tag for this dialog.
     */
    private static final String className = ProgressDisplay.class.getName();

    private static String NEW_LINE = System.getProperty("line.separator");

    /**
     * Class name passed to OSXWrapper.load with this dialog when the window is built on Mac, and
     * to unload when Disconnect is pressed.
     */
    private static final String OSX_REOPEN_ADAPTER = "com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter";

    // Constructor

    public StatusDisplay(Socket socket, ConnectData connectData) {
        // The dialog's owner is ConnectUI.ctParent, and its title gets a leading space.
        super(ConnectUI.ctParent, " " + Messages.getString("StatusDisplay.WINDOW.TITLE.TEXT"));

        this.socket = socket;
        this.connectData = connectData;

    }

    /**
     * Set up the tunnel monitor
     * 
     */
    private void setupTunnelMonitor() {
        // The monitor blocks on socket reads, so it runs on its own thread. The reference is kept
        // so that both close paths can join it for up to five seconds.
        tunnelMonitorThread = new Thread(new TunnelMonitor());
        tunnelMonitorThread.start();
    }

    /**
     * Create the display
     */
    public void createAndDisplayComponents() {
        setResizable(false);

        // setup re-open adapter for OSX
        if (DisplayUtil.isMac()) {
            // On Mac the close button must not dispose the dialog, because XGWindowHandler only
            // hides it there. That relies on the re-open adapter, so if it fails to load, the
            // dialog falls back to disposing on close.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            boolean loaded = OSXWrapper.load(OSX_REOPEN_ADAPTER, this);
            if (!loaded)
                setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }
        else {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }

        // Handles closing (send exit and quit, or only hide on Mac) and activation (request fresh
        // statistics).
        addWindowListener(new XGWindowHandler());

        // Initialize Containers and Components
        Container contentPane = getContentPane();
        // The content pane stacks the header, summary, optional warning and button panels in one
        // column. The summary uses two columns, with the caption at x 0 and the value at x 1.
        contentPane.setLayout(new GridBagLayout());

        JPanel headerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 0;
        constraints.weighty = 0;
        // One constraints object is reused for every add, so each add sets the anchor and insets
        // it needs, and any field left unchanged carries over from the previous add.
        constraints.fill = GridBagConstraints.HORIZONTAL;

        JLabel headerLabel = new JLabel(Messages.getString("General.APPNAME.TEXT"),
                SwingConstants.CENTER);
        Font normalFont = headerLabel.getFont();
        // Header text is two points larger than the default label font, and the warning further
        // down is one point smaller.
        Font headerFont = normalFont.deriveFont(normalFont.getSize2D() + 2);
        headerLabel.setFont(headerFont);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 10, 2, 10);
        DisplayUtil.addComponent(headerPanel, headerLabel, constraints, 0, 0, 1, 1);

        versionLabel = new JLabel(Messages.getString("General.APPVERSION.TEXT"),
                SwingConstants.CENTER);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 10, 0, 10);
        DisplayUtil.addComponent(headerPanel, versionLabel, constraints, 0, 1, 1, 1);

        JPanel summaryPanel = new JPanel(new GridBagLayout());
        // The header labels were added with zero weights. From here on every add, including the
        // panels placed on the content pane, uses 100 so that they take the extra width.
        constraints.weightx = 100;
        constraints.weighty = 100;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        serverLabel = new JLabel(Messages.getString("StatusDisplay.SERVER.LABEL.CAPTION"));

        // Add Server label
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 30, 2, 5);
        DisplayUtil.addComponent(summaryPanel, serverLabel, constraints, 0, 0, 1, 1);

        serverText = new JLabel();
        // Taken from connectData at build time, and handleResumeDone sets it back to the same
        // value after a resume.
        serverText.setText(connectData.getVpnServer());
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 5, 2, 30);
        DisplayUtil.addComponent(summaryPanel, serverText, constraints, 1, 0, 1, 1);

        // Add realm label
        JLabel realmLabel = new JLabel(Messages.getString("StatusDisplay.REALM.LABEL.CAPTION"));
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 30, 2, 5);
        DisplayUtil.addComponent(summaryPanel, realmLabel, constraints, 0, 1, 1, 1);

        JLabel realmText = new JLabel(connectData.getRealmName());
        constraints.insets = new Insets(2, 5, 2, 30);
        DisplayUtil.addComponent(summaryPanel, realmText, constraints, 1, 1, 1, 1);

        // Add Access Zone Label
        JLabel azLabel = new JLabel(Messages.getString("StatusDisplay.ZONE.LABEL.CAPTION"));
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 30, 2, 5);
        DisplayUtil.addComponent(summaryPanel, azLabel, constraints, 0, 2, 1, 1);

        JLabel azText = new JLabel(connectData.getAccessZone());
        constraints.insets = new Insets(2, 5, 2, 30);
        DisplayUtil.addComponent(summaryPanel, azText, constraints, 1, 2, 1, 1);

        // Add Duration Label
        durationLabel = new JLabel(Messages.getString("StatusDisplay.DURATION.LABEL.CAPTION"));
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 30, 2, 5);
        DisplayUtil.addComponent(summaryPanel, durationLabel, constraints, 0, 3, 1, 1);

        // Duration text local date/time in default format
        durationText = new JLabel();
        // Shows the moment the connection started, not a running duration, formatted with the
        // default locale's date-time style.
        String connectedSince = getDateInLocaleFormat(connectData.getConnectedSince());
        durationText.setText(connectedSince);

        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 5, 2, 30);
        DisplayUtil.addComponent(summaryPanel, durationText, constraints, 1, 3, 1, 1);

        // Initialize tunnel monitor
        setupTunnelMonitor();

        // Add kbytes label
        JLabel kbytesLabel = new JLabel(Messages.getString("StatusDisplay.KBYTES.LABEL.CAPTION"));
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.insets = new Insets(2, 30, 2, 5);
        DisplayUtil.addComponent(summaryPanel, kbytesLabel, constraints, 0, 4, 1, 1);

        MessageFormat form = new MessageFormat(Messages
                .getString("StatusDisplay.SEND_RECV.LABEL.CAPTION"));
        // The monitor thread has only just started, so these counts are normally still 0 here.
        // setStatistics overwrites the label after the first stat reply is parsed.
        Object[] args = { new Long(dataSent), new Long(dataRecv) };

        kbytesText = new JLabel(form.format(args));
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 5, 2, 10);
        DisplayUtil.addComponent(summaryPanel, kbytesText, constraints, 1, 4, 1, 1);

        JPanel disconnectPanel = new JPanel();
        disconnectButton = new JButton(Messages.getString("StatusDisplay.DISCONNECT.BUTTON.CAPTION"));
        disconnectPanel.add(disconnectButton);

        // Add onto container
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets = new Insets(10, 10, 5, 10);
        DisplayUtil.addComponent(contentPane, headerPanel, constraints, 0, 0, 1, 1);
        constraints.insets = new Insets(10, 10, 5, 10);
        constraints.anchor = GridBagConstraints.CENTER;
        DisplayUtil.addComponent(contentPane, summaryPanel, constraints, 0, 1, 1, 1);

        JPanel msgPanel = null;

        // Mac gets no warning row, so there the button panel moves up from row 3 to row 2.
        if (!DisplayUtil.isMac()) {
            msgPanel = new JPanel();
            JLabel msgLabel = new JLabel(Messages.getString("StatusDisplay.WARNING.LABEL.TEXT"));
            Font msgFont = normalFont.deriveFont(normalFont.getSize2D() - 1);
            msgLabel.setFont(msgFont);
            msgPanel.add(msgLabel);
            constraints.insets = new Insets(5, 10, 5, 10);
            DisplayUtil.addComponent(contentPane, msgPanel, constraints, 0, 2, 1, 1);

            constraints.insets = new Insets(0, 10, 10, 10);
            DisplayUtil.addComponent(contentPane, disconnectPanel, constraints, 0, 3, 1, 1);
        }
        else {
            constraints.insets = new Insets(0, 10, 10, 10);
            DisplayUtil.addComponent(contentPane, disconnectPanel, constraints, 0, 2, 1, 1);
        }

        // Add a listener for disconnect
        disconnectButton.addActionListener(new DisconnectHandler());

        // Pressing Enter on the focused button clicks it, which runs DisconnectHandler.
        disconnectButton.addKeyListener(new KeyHandler());

        // Magic setSize() and Pack()
        setSize(300, 200);
        // pack() resizes the dialog to its components' preferred sizes, so the final size comes
        // from the layout rather than from the 300 by 200 set above.
        pack();

        // Centering comes after pack so that it uses the packed size.
        DisplayUtil.centerWindow(this);
        // update statistics asap
        updateStats();

        // The stat request goes out before the dialog is shown, so its reply can arrive while the
        // window is appearing.
        setVisible(true);

    }

    /**
     * Only sends the request. The reply comes back on the socket and is read by TunnelMonitor,
     * which passes it to setStatistics. Any failure, including a null socket after tunnelGone, is
     * only logged.
     */
    private void updateStats() {
        try {
            PrintStream out = new PrintStream(socket.getOutputStream());
            out.println("stat");
            out.flush();
        }
        catch (Exception e) {
            log.log(Logger.DEBUG, className, "updateStats error <" + e.getMessage() + ">");
        }
    }

    private String getDateInLocaleFormat(Date date) {

        return DateFormat.getDateTimeInstance().format(date);

    }

    /**
     * Returns the text after the last occurrence of the system-event caption, up to the next
     * newline or the end, trimmed, or null if the caption is absent. The monitor appends readLine
     * results with no separators, so the reason runs to the end of the buffer: "...<caption>
     * Server shutdown" gives "Server shutdown".
     */
    private String getDisconnectReason(String status) {

        int evndx = status.lastIndexOf(SYSTEM_EVENT_LABEL);
        if (evndx == -1)
            return null;
        int evlndx = status.indexOf("\n", evndx);
        if (evlndx == -1) {
            evlndx = status.length();
        }

        return status.substring(evndx + SYSTEM_EVENT_LABEL.length(), evlndx).trim();

    }

    /**
     * Runs on the monitor thread once reading stops, whether by end of stream, by a break on an
     * event or error, or by an IOException. The buffer still holds the text that stopped the loop,
     * and that text picks the outcome: system event, error, or a plain exit.
     */
    private void tunnelGone() {
        // close socket
        try {
            socket.close();
        }
        catch (Exception ignore) {
        }
        finally {
            // Nulling the field makes later updateStats calls and both close handlers see no
            // socket.
            socket = null;
        }
        // see if we are being kicked off
        if (tunnelStatus.toString().indexOf(SYSTEM_EVENT_LABEL) != -1) {
            // A buffer that holds both markers is reported as a system event, because that test
            // comes first.
            indicateSystemEvent(false); // indicate disconnect from system reason
        }
        else if (tunnelStatus.indexOf("Error:") != -1) {
            indicateSystemEvent(true); // indicate disconnect from an error
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    setVisible(false);
                }
            });
            // This branch runs when the stream ends with no event or error in the buffer, for
            // example after the peer closes following an exit command, and it ends the process.
            System.exit(0);
        }

    }

    /**
     * Reuses the dialog on the event thread to report a disconnect. The server value turns into a
     * red disconnected caption, the duration row shows the reason, the button becomes OK, and
     * reconnect makes that button lead to the login dialog.
     */
    private void indicateSystemEvent(final boolean isError) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                String disconnectReason = "";
                if (isError) {
                    // extractErrorMessage returns an empty string rather than null when the marker
                    // is missing, so the trim below is safe on this path.
                    disconnectReason = extractErrorMessage(tunnelStatus.toString());
                }
                else {
                    disconnectReason = getDisconnectReason(tunnelStatus.toString());
                }

                serverText.setText(DISCONNECTED_LABEL);
                serverText.setForeground(Color.RED);

                durationLabel.setText(DISCONNECT_REASON_LABEL);
                // The extracted text usually starts with the space after the marker, for example "
                // bad key", so it is trimmed before display.
                durationText.setText(disconnectReason.trim());

                disconnectButton.setText(OK_LABEL);

                reconnect = true;
                pack();
            }
        });

    }

    /**
     * A resume failed for lack of network authentication, so this marks the server disconnected
     * and shows the auth message in red. Unlike indicateSystemEvent, it leaves reconnect and the
     * button caption unchanged.
     */
    private void handleResumeAuth() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                serverText.setText(DISCONNECTED_LABEL);
                serverText.setForeground(Color.RED);
                durationLabel.setText(Messages.getString("StatusDisplay.STATUS.LABEL.CAPTION"));
                durationText.setForeground(Color.RED);
                durationText.setText(Messages.getString("StatusDisplay.RESUME.AUTH.MSG"));
                pack();
            }
        });
    }

    /**
     * A resume has started. The colour of durationText is not changed here, so it keeps any red
     * set by an earlier auth failure.
     */
    private void handleResumeStart() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                serverText.setText(DISCONNECTED_LABEL);
                serverText.setForeground(Color.RED);
                durationLabel.setText(Messages.getString("StatusDisplay.STATUS.LABEL.CAPTION"));
                durationText.setText(Messages.getString("StatusDisplay.RESUME.MSG"));
                pack();
            }
        });
    }

    /**
     * Restores the normal view, with the server name and connect time from connectData in black
     * and the duration caption back in place.
     */
    private void handleResumeDone() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                serverText.setText(connectData.getVpnServer());
                serverText.setForeground(Color.BLACK);
                durationLabel.setText(Messages.getString("StatusDisplay.DURATION.LABEL.CAPTION"));
                String connectedSince = getDateInLocaleFormat(connectData.getConnectedSince());
                durationText.setForeground(Color.BLACK);
                durationText.setText(connectedSince);
                pack();
            }
        });
    }

    /**
     * Takes the text after the first "Error:" up to the next period. For "Error: bad key. Retry
     * later" it returns " bad key". Without a period it returns everything after the marker, and
     * without the marker it returns an empty string.
     */
    private static String extractErrorMessage(String lines) {

        int startIndex = lines.indexOf("Error:");
        if (startIndex < 0)
            return "";
        int endIndex = lines.indexOf(".", startIndex);
        if (endIndex < 0) {
            // Hmmm, no period so display everything after the Error string
            return lines.substring(startIndex + "Error:".length());
        }

        // This one will get just the error message, without any trailing text
        return lines.substring(startIndex + "Error:".length(), endIndex);

    }

    /**
     * Parses one stat reply whose fields are separated by "####", in this order: ip, redirect
     * mode, connection name, session length, kbytes sent, kbytes received. For "CONNECT
     * CMD>a####1####web####300####12####40" the prompt is stripped, and 12 sent and 40 received
     * are shown. A reply with fewer than six fields is dropped whole, and a field that fails to
     * parse keeps its previous value.
     */
    private void setStatistics(String stats) {
        log.log(Logger.DEBUG, className, "setStatistics stats: <" + stats + ">");
        stats = stats.trim();
        // workaround for ng putting the prompt and response in the same line.
        if (stats.startsWith("CONNECT CMD>", 0) && stats.length() > "CONNECT CMD>".length()) {
            stats = stats.substring("CONNECT CMD>".length(), stats.length());
        }
        log.log(Logger.DEBUG, className, "setStatistics NG stats (cleaned): <" + stats + ">");

        String mark = "####";
        // split drops trailing empty strings, so a reply whose last fields are empty counts as too
        // short.
        String[] params = stats.split(mark);

        if (params.length < 6) {
            log.log(Logger.ERROR, className,
                    "setStatistics Bad stat response from NG, reponse not in correct format: "
                            + stats);
            return;
        }

        ip = params[0].trim();

        try {
            redirMode = Integer.parseInt(params[1].trim());
        }
        catch (NumberFormatException nfe) {
        }

        connectionName = params[2].trim();

        try {
            sessionLength = Long.parseLong(params[3].trim());
        }
        catch (NumberFormatException nfe) {
        }

        try {
            dataSent = Long.parseLong(params[4].trim());
        }
        catch (NumberFormatException nfe) {
        }

        try {
            dataRecv = Long.parseLong(params[5].trim());
        }
        catch (NumberFormatException nfe) {
        }
        MessageFormat form = new MessageFormat(Messages
                .getString("StatusDisplay.SEND_RECV.LABEL.CAPTION"));
        Object[] args = { new Long(dataSent), new Long(dataRecv) };
        // Set on the event thread, after the window is built there.
        final String kbytes = form.format(args);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                kbytesText.setText(kbytes);
            }
        });
    } // end set statistics

    /** Key handler - Enter triggers the disconnect button */
    private class KeyHandler extends KeyAdapter {

        public void keyPressed(KeyEvent ke) {
            switch (ke.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    disconnectButton.doClick();
                    break;
            }
        }

    } // KeyHandler

    /**
     * Handles Disconnect button press (tear down the connection to the server,
     * then either exit or show the login dialog again)
     */
    private class DisconnectHandler implements ActionListener {

        /**
         * Sends exit rather than closing the socket directly. The peer ending the stream makes the
         * monitor leave its loop, and the join waits up to five seconds for that. If the stream
         * ends with no event or error in the buffer, tunnelGone exits the process during this
         * wait.
         */
        public void actionPerformed(ActionEvent ae) {
            closeSocket(socket);

            try {
                tunnelMonitorThread.join(5000);
            }
            catch (Throwable ignore) {
            }

            setVisible(false);
            if (DisplayUtil.isMac())
                OSXWrapper.unload(OSX_REOPEN_ADAPTER);
            // reconnect is true only after indicateSystemEvent has run, in which case the button
            // reads OK and the user is sent back to login.
            if (reconnect) {
                showLoginDialog();
            }
            else {
                System.exit(0);
            }
        } // actionPerformed

        /**
         * Displays login dialog with appropriate setting.
         * 
         */
        private void showLoginDialog() {
            // Reloads the saved connection data and carries the initial password fields over from
            // the current connection before starting a new login. The dispose of this dialog is
            // queued on the event thread.
            ConnectData data = Util.getConnectDataFromPrefsFile();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    dispose();
                }
            });
            // for dialog with initial auth and inline auth fields.
            data.setInitialPasswordFields(connectData.getInitialPasswordFields());
            InitialAuthLogin initialAuth = new InitialAuthLogin(data, Messages
                    .getString("ReAuthLoginDisplay.LABEL2.TEXT"), data.getInitialPasswordFields());
            initialAuth.login();
        }

        /**
         * closeSocket sends exit over the specified socket, closing it if that fails
         */
        private void closeSocket(Socket soc) {
            // PrintStream reports write failures only through checkError, so the socket is closed
            // when that flag is set. An IOException here can only come from getOutputStream, and
            // it also leads to a close.
            try {
                if (soc != null) {
                    PrintStream out = new PrintStream(soc.getOutputStream()); // Create the output stream
                    out.println("exit"); // and send exit.
                    out.flush(); // flush the streams
                    // PrintStream keeps write errors to itself
                    if (out.checkError())
                        soc.close();
                }
            }
            catch (IOException e) {
                // if sending exit failed close the socket
                if (soc != null)
                    try {
                        soc.close();
                    }
                    catch (IOException io) {
                    } // ignore: illegal condition
            }
            soc = null;
        } // closeSocket

    } // DisconnectHandler

    /**
     * Reads the socket line by line as UTF-8 until end of stream, keeping non-empty trimmed lines
     * in tunnelStatus and deciding after each line what the buffer now holds. Every way out,
     * whether normal or by IOException, ends in tunnelGone.
     */
    private class TunnelMonitor implements Runnable {

        public void run() {
            try {

                InputStream is = socket.getInputStream();

                BufferedReader buf = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String s;
                while ((s = buf.readLine()) != null) {

                    s = s.trim();
                    if (s.equals(""))
                        continue;
                    tunnelStatus.append(s);

                    // "Resuming tunnel done" must be tested before "Resuming tunnel", which it
                    // contains. In the other order, a finished resume would be shown as one that
                    // is starting.
                    if (tunnelStatus.indexOf("Resuming tunnel done") != -1) {
                        tunnelStatus.setLength(0);
                        handleResumeDone();
                        continue;
                    }
                    if (tunnelStatus.indexOf("Resume Failed, Network authentication required") != -1) {
                        tunnelStatus.setLength(0);
                        handleResumeAuth();
                        continue;
                    }
                    if (tunnelStatus.indexOf("Resuming tunnel") != -1) {
                        tunnelStatus.setLength(0);
                        handleResumeStart();
                        continue;
                    }
                    // These markers end the loop without clearing the buffer, so tunnelGone and
                    // indicateSystemEvent can read the reason from it.
                    if (tunnelStatus.toString().indexOf(SYSTEM_EVENT_LABEL) != -1
                            || (tunnelStatus.indexOf("Error:") != -1)) {
                        break; // we are done with the tunnel...
                    }

                    // A buffer ending with the prompt is kept, so the next line is appended after
                    // it and setStatistics strips the prompt from the front.
                    if (tunnelStatus.toString().endsWith("CONNECT CMD>")) {
                        continue; // skip stuff that is probably not a stat response
                    }

                    // Any other buffer is treated as a stat reply. setStatistics logs and drops
                    // replies with fewer than six fields, and the buffer is cleared either way.
                    setStatistics(tunnelStatus.toString());
                    tunnelStatus.setLength(0);

                } // while readLine

                tunnelGone();

            }
            catch (IOException io) {
                tunnelGone();
            }

        }
    }

    /**
     * On Mac, closing only hides the dialog, leaving the tunnel and the process running. Elsewhere
     * it sends exit, waits up to five seconds for the monitor and ends the process.
     */
    private class XGWindowHandler extends WindowAdapter {

        public void windowClosing(WindowEvent we) {
            if (DisplayUtil.isMac())
                we.getWindow().setVisible(false);
            else {
                try {
                    if (socket != null) {
                        log.log(Logger.DEBUG, className, "Sent message to terminate the Tunnel ......");
                        final PrintStream out = new PrintStream(socket.getOutputStream());

                        out.println("exit"); // and send exit.
                        out.flush();
                    }

                }
                catch (IOException e) {
                    // if sending exit failed close the socket
                    if (socket != null)
                        try {
                            socket.close();
                        }
                        catch (IOException io) {
                        } // ignore : illegal state
                }
                socket = null;
                try {
                    tunnelMonitorThread.join(5000);
                }
                catch (Throwable ignore) {
                }
                // Reached even when exit could not be sent, so closing the window off Mac always
                // ends the process.
                System.exit(0);
            }
        }

        /**
         * Each time the dialog becomes the active window it sends a new stat request, so the
         * counts refresh whenever the user returns to it.
         */
        public void windowActivated(WindowEvent we) {
            updateStats();
        }

    }

}
