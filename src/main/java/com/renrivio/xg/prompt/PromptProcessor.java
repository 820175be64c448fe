package com.renrivio.xg.prompt;

import com.renrivio.xg.prompt.handler.HandlerParams;
import com.renrivio.xg.prompt.handler.IHandler;
import com.renrivio.xg.prompt.handler.factory.HandlerFactoryBuilder;
import com.renrivio.xg.prompt.handler.factory.IHandlerFactory;
import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.DisplayUtil;
import com.renrivio.xg.ui.InitialAuthLogin;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.Util;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.ErrorLookup;
import com.renrivio.xg.ui.misc.PreferencesSaver;
import com.renrivio.xg.ui.misc.PromptReader;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Processes the prompts sent by the server while connecting, showing
 * the progress of the connection
 *
 */
public class PromptProcessor implements IPromptConstants {

    /** The message returned when authentication dialog was cancelled */
    public static final String ERR_MSG_AUTH_DLG_CANCELLED =
        "Authentication dialog was cancelled";

    /** The message returned when the user rejects the certificate */
    public static final String ERR_MSG_CERT_REJECTED = "Certificate rejected";

    /**
     * Handlers prefix internal failures with this marker. run() finds it anywhere in the message
     * and passes the text through ErrorLookup before showing it.
     */
    public static final String INTERNAL_ERR_PREFIX = "_InternalError:";

    private static final String className = PromptProcessor.class.getName();

    private static final Logger logger = Logger.getInstance();

    /** The Swing component used as the parent for the progress / error dialog */
    private Window parent = null;

    /** Contains the data entered by the user to connect to SSL Explorer */
    private ConnectData connectData = null;

    /** The progress display */
    private ProgressDisplay progressDisplay = null;

    /** The socket to be used for communication */
    private Socket socket = null;


    /**
     * Constructor
     *
     * @param connectData the connection parameters
     * @param parent the JFrame parent
     */
    public PromptProcessor(ConnectData connectData, JFrame parent) {
        this.connectData = connectData;
        this.parent = parent;
    }

    /**
     * Constructor
     *
     * @param connectData the connection parameters
     * @param parent the JDialog parent
     */
    public PromptProcessor(ConnectData connectData, JDialog parent) {
        this.connectData = connectData;
        this.parent = parent;
    }

    /**
     * Process prompts from the server
     */
    public void run() {
        logger.log(Logger.DEBUG, className, "Entered run()...");
        InputStream is = null; // the input stream to get prompts from
        PrintStream os = null; // the output stream to send data to the server

        // The progress display is created first because the handler params and the catch block
        // both use it.
        try {
            // Show the progress display window
            showProgress();

            // Save the connection data to preferences
            savePreferences();

            // Start a local tunnel for the SSL Explorer connect port
            int port = startConnection();

            // Establish a connection to AESL
            socket = new Socket("127.0.0.1", port,
                    InetAddress.getByName("127.0.0.1"), 0);
            is = socket.getInputStream();
            // Autoflush is off, so every handler must flush after writing a reply. Replies are
            // encoded as UTF-8.
            os = new PrintStream(socket.getOutputStream(), false, "UTF-8");

            // Get a new handler params instance (singleton)
            HandlerParams params = HandlerParams.getInstance();

            // Set the parameters to be used by the handlers
            params.setConnectData(connectData);
            params.setParentWindow(parent);
            params.setProgressDisplay(progressDisplay);
            params.setSocket(socket);
            params.setInputStream(is);
            params.setPrintStream(os);
            // AuthHandler clears this after the first auth prompt, so only that prompt goes
            // through doInitialAuth.
            params.setFirstAuth(true);

            // Assume false to start with
            params.setPassExpiryNotified(false);

            // Assume false to start with
            connectData.setLogonDone(false);

            // Assume false to start with
            connectData.setEigerStyleCram(false);

            // Assume no Eiger CRAM prompts handled to start with
            connectData.setEigerCramPromptHandled(0);

            // Get the logon handler factory
            IHandlerFactory handlerFactory =
                    HandlerFactoryBuilder.getHandlerFactory("_LOGON_");

            // Process each prompt in a loop (ending if logon is done)
            while (!connectData.isLogonDone()) {

                // Read the prompt into a string along with message IDs
                PromptData promptData = readNextPrompt(is);

                // Get the message ID
                byte[] msgId = promptData.getMessageIDs();

                // Get the line of the prompt without the trailing 2 meta
                // bytes used internally for communication between ssle (or
                // intermediate equivalent like pwm) and the client
                String readLines = promptData.getCleanedLine();

                // Set the prompter for the appropriate handler to use
                params.setReadLines(readLines);
                // msgId[1] selects the handler. msgId[0] carries handler data; for auth prompts it
                // holds the field count and the auth type.
                params.setMessageID(msgId);

                // Get the appropriate handler for the message ID byte
                // received
                IHandler handler = handlerFactory.getHandler(msgId[1]);

                // Handle the prompt
                handler.handle();

            }

            // Reached only once a handler marks logon done. Passwords are blanked on this path and
            // on the failure path.
            connectData.setPassword("");
            connectData.setProxyPassword("");

            // A cancel from the progress display skips the success step.
            if (!progressDisplay.isCancelInvoked()) {
                progressDisplay.processSuccess(socket, connectData);
            }

        } catch (Exception e) {
            logger.log(Logger.ERROR, e);

            // Clear the passwords
            connectData.setPassword("");
            connectData.setProxyPassword("");

            // Tunnels and socket are released before any dialog is shown.
            killConnection(); // free resources

            // Remove whitespace characters
            String emessage = e.getMessage();
            // getMessage() may be null. The trim lets equals() match the fixed messages despite
            // surrounding whitespace.
            if (emessage != null) {
                emessage = emessage.trim();
            }

            // Report the failure unless the user cancelled
            if (!progressDisplay.isCancelInvoked()) {

                // If the certificate was rejected, show the login window so the
                // user can update the connectivity parameters -> if that needs
                // changing
                if (connectData.getCertificateResponse() == ConnectData.CERT_REJECTED ||
                        ERR_MSG_CERT_REJECTED.equals(emessage)) {

                    // Either the stored certificate response or the rejection message leads back
                    // to the login dialog.
                    showLoginDialog();

                } else if (ERR_MSG_AUTH_DLG_CANCELLED.equals(emessage)) {

                    showLoginDialog();

                } else if (emessage != null && emessage.indexOf(INTERNAL_ERR_PREFIX) != -1) {

                    // ErrorLookup turns the marked text into the message to show, which is then
                    // still run through MessageFormat.
                    emessage = ErrorLookup.lookupError(emessage);

                    progressDisplay.processError(formatErrorMessage(emessage));

                } else { // something else

                    // The untrimmed original message is formatted here. A failure without a
                    // message is shown as an internal error.
                    progressDisplay.processError(formatErrorMessage(emessage != null ?
                            e.getMessage() : Messages.getString("Error.INTERNAL")));
                }
            }
        }

    }

    /**
     * Kills off the connection if it is still alive
     */
    public void killConnection() {

        logger.log(Logger.DEBUG, className,
                "killConnection() - Trying to close connection...");

        // Stop all tunnels if running
        DisplayUtil.stopTunnels();

        if (socket != null) {

            try {
                socket.close();
            } catch (IOException e) {
                logger.log(Logger.ERROR, e);
            } finally {
                // Cleared in finally, so a repeated call skips the close even if the first close
                // failed.
                socket = null;
            }
        }

        logger.log(Logger.DEBUG, className, "Exiting killConnection()");
    }

    /**
     * Reads the next prompt sent from SSL Explorer
     *
     * @param is the input stream from which the prompt is read
     * @return the prompt data read from the server
     * @exception Exception if an IO error occurs
     */
    private PromptData readNextPrompt(InputStream is) throws Exception {

        logger.log(Logger.DEBUG, className, "Entered readNextPrompt()...");

        // Read the prompt into a string.
        PromptReader.AlternatePromptResult result = PromptReader.readLineBytes(is,
                MSG_END_FLAG, PromptReader.PATTERN_MATCH);
        // The line is read up to MSG_END_FLAG, and its last two UTF-8 bytes become the message
        // IDs.
        PromptData promptData = new PromptData(result.getLines(),
                extractMessageID(result.getLines()));
        return promptData;
    }

    /**
     * Extracts the message ID bytes of the prompt from the message string.
     * They are the last two bytes of the UTF-8 encoded line.
     *
     * @param line The complete line of the prompt
     * @return An array with the following values
     *  <pre>
     *  msgId[0] = the second to last byte of the line
     *  msgId[1] = the last byte of the line, the general message ID byte
     *  </pre>
     * @throws UnsupportedEncodingException if line can't be encoded into a
     *         byte array using the UTF-8 encoding
     */
    private byte[] extractMessageID(String line)
        throws UnsupportedEncodingException {

        // The line must encode to at least two bytes. Otherwise the indexing throws
        // ArrayIndexOutOfBoundsException and run() reports the failure.
        byte[] all = line.getBytes("UTF-8");
        int lastIndex = all.length - 1;

        logger.log(Logger.DEBUG, className, "extractMessageId returns <" +
                all[lastIndex-1] + ">, <" +
                all[lastIndex] + ">");

        return new byte[] { all[lastIndex-1], all[lastIndex] };
    }

    /**
     * Starts a local tunnel to the server.
     *
     * @return the port to which to connect to the server
     * @exception Exception if an error occurs starting the tunnel
     */
    private int startConnection() throws Exception {

        logger.log(Logger.DEBUG, className, "Starting connect tunnel...");

        System.setProperty("AV_VPN_SRV", connectData.getVpnServer());

        int port = DisplayUtil.startTunnel(connectData);

        logger.log(Logger.DEBUG, className, "Connect tunnel port<" +
                port + ">");

        // A negative port from startTunnel means the tunnel did not start; zero or above is
        // returned unchanged.
        if (port < 0) {
            throw new Exception(Messages.getString("Error.TUNNEL_START_FAIL"));
        }

        return port;
    }


    /**
     * Shows a login dialog to correct any erroneous parameters
     */
    private void showLoginDialog() {

        // Settings are read fresh from the preferences file. Only the auth type and the password
        // field count are carried over from the failed attempt, and doInitialAuth may have just
        // updated both.
        ConnectData data = Util.getConnectDataFromPrefsFile();

        // The dispose is queued on the event thread, so it may happen after login() below has
        // begun.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressDisplay.dispose();
            }
        });

        data.setInitialAuthType(connectData.getInitialAuthType());
        data.setInitialPasswordFields(
                connectData.getInitialPasswordFields());

        InitialAuthLogin initialAuth = new InitialAuthLogin(
                data, Messages.getString("ReAuthLoginDisplay.LABEL2.TEXT"),
                data.getInitialPasswordFields());

        initialAuth.login();
    }

    /**
     * Formats the error message sent from the server with connection parameter
     * data.
     *
     * @param message the message to be formatted
     * @return the formatted message
     */
    private String formatErrorMessage(String message) {

        // The message is a MessageFormat pattern: {0}, {1} and so on take the matching entries of
        // getFormatParameters(). An unbalanced brace throws IllegalArgumentException, and single
        // quotes act as quoting.
        return MessageFormat.format(message, connectData.getFormatParameters());
    }

    /**
     * Updates the user's preferences with the values entered by the user on
     * the GUI
     */
    private void savePreferences() {

        logger.log(Logger.DEBUG, className, "Saving connection preferences...");

        // Saved before connecting, so the entered values persist even if logon later fails.
        PreferencesSaver.save(connectData);
    }

    /**
     * Shows a progress display on the GUI, created on the AWT event
     * dispatching thread.
     *
     * @throws Exception if any error occurs creating the progress display.
     */
    private void showProgress() throws Exception {

        // run() must not be called on the event dispatch thread, because invokeAndWait throws an
        // Error there.
        logger.log(Logger.DEBUG, className, "Entered showProgress()...");

        // Get a reference to this thread to pass on to the progress display
        final Thread processorThread = Thread.currentThread();

        // Create the progress display in the AWT event dispatching thread.
        // The invokeAndWait method will block until this is done.
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                // Built on the event thread. run() continues only after invokeAndWait returns, so
                // progressDisplay is set by then.
                progressDisplay =
                        new ProgressDisplay(connectData.getVpnServer(),
                        processorThread);
                progressDisplay.createAndDisplayComponents();
            }
        });
    }

}
