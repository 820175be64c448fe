package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.prompt.IPromptConstants;
import com.renrivio.xg.prompt.PromptProcessor;
import com.renrivio.xg.ui.AuthLogin;
import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.IAuthClient;
import com.renrivio.xg.ui.PWDialog;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.awt.Window;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Handles authentication related prompts
 *
 */
public class AuthHandler implements IHandler, IPromptConstants, IAuthClient {

    private static final String className = AuthHandler.class.getName();

    private static final Logger logger = Logger.getInstance();

    /** Stores the status of authentication */
    private int authStatus = AUTH_NOT_FINISHED;

    /**
     * Constructor
     */
    public AuthHandler() {
    }

    /**
     * @see IHandler#handle
     */
    public void handle() throws Exception {

        logger.log(Logger.DEBUG, className, "Entered handle()");

        // Get the handler params
        HandlerParams params = HandlerParams.getInstance();

        // Get the parameters the handler needs.
        PrintStream os = params.getPrintStream();
        ConnectData connectData = params.getConnectData();
        byte[] msgs = params.getMessageID();

        // Error checking
        if (os == null || connectData == null || msgs == null) {

            logger.log(Logger.ERROR, className,
                    "One or more params to the handler is null");

            throw new Exception(PromptProcessor.INTERNAL_ERR_PREFIX +
                    " One or more params to the handler is null");
        }

        // If the first authentication
        if (params.isFirstAuth()) {

            logger.log(Logger.DEBUG, className, "This is the first auth...");

            // If doInitialAuth throws, the flag stays set; run() then ends, so no later prompt
            // sees it.
            doInitialAuth(params);

            params.setFirstAuth(false);

        } else { // Not the first auth

            // If we are doing cram auth (aka runtime / ACE auth for Eiger)
            if (connectData.isEigerStyleCram()) {

                // Once initial auth chose Eiger-style CRAM, every later auth prompt comes here.
                // handleEigerCram tells the prompts apart by the counter kept in ConnectData.
                handleEigerCram(params);

            } else {

                logger.log(Logger.DEBUG, className,
                        "This is NOT first auth...");

                doStackedAuth(params);
            }
        }

    }


    /**
     * Sets the status of authentication
     *
     * @param status the authentication status
     */
    public synchronized void setAuthStatus(int status) {

        // Written under this object's lock; handleStackedAuth reads it under the same lock after
        // login() returns.
        authStatus = status;
    }


    /**
     * Send the direct authentication information
     *
     * @param params The handler parameters
     * @exception Exception if it is unable to handle the prompt
     */
    private void doInitialAuth(HandlerParams params) throws Exception {

        // Get the message IDs which contain the information about the
        // authentication type and the field count
        byte[] msgs = params.getMessageID();

        // The first byte of the 2 message ID bytes holds the field count in
        // its upper 4 bits and the authentication type in its lower 4 bits
        byte authInfo = msgs[0];

        // Get the authentication type
        byte authType = (byte)(authInfo & 0x0F);

        // Get the field count
        byte fieldCount = (byte)((authInfo & 0xF0) >>> 4);

        ConnectData connectData = params.getConnectData();

        logger.log(Logger.DEBUG, className, "AuthInit type<" +
                connectData.getInitialAuthType() + ">Pass count<" +
                connectData.getInitialPasswordFields() + "> AuthNow type<" +
                authType + ">Field count<" + fieldCount + ">");

        // Check if both the authentication type and the number of password
        // fields changed. If so, authentication failed - throw an IOException
        // with the appropriate text
        if (connectData.getInitialAuthType() != authType &&
                connectData.getInitialPasswordFields() != fieldCount - 1) {

            // Update the ConnectData param - log needs updating
            connectData.setInitialAuthType(authType);
            // This runs only when both the type and the password count differ. The new values are
            // stored so that the login dialog reopened by PromptProcessor offers the new number of
            // password fields, at least one as in ParseAuthTypeHandler. The message equals
            // ERR_MSG_AUTH_DLG_CANCELLED, which is what triggers that dialog.
            connectData.setInitialPasswordFields(Math.max(1, fieldCount - 1));
            params.setConnectData(connectData); // now set the params to update

            // Throw bad auth logout
            throw new IOException("Authentication dialog was cancelled");
        }

        // Example: msgs[0] = 0x32 gives authType 2 (AUTH_T_LDAP_PWD) and fieldCount 3, so the user
        // name and two passwords are sent. fieldCount ranges from 0 to 15 and includes the user
        // name field.
        switch (authType) {

            case IPromptConstants.AUTH_T_LDAP_PWD:
            case IPromptConstants.AUTH_T_RADIUS_PWD:
            case IPromptConstants.AUTH_T_UNIX:
            case IPromptConstants.AUTH_T_ACTIVE_DIRECTORY:
            case IPromptConstants.AUTH_T_CHAINED:
                handleUNPWAuth(params, fieldCount);
            break;

            case IPromptConstants.AUTH_T_RADIUS_CRAM:

                // This is cram based auth where either a new PIN or a
                // token response code needs to be provided.  Server sends
                // a field count of 1.  A field count greater than 1
                // provides a username and a password prompt
                if (fieldCount == 1) {

                    // Set before handling so that the later prompts in handle() also go to
                    // handleEigerCram.
                    connectData.setEigerStyleCram(true);

                    handleEigerCram(params);

                } else {

                    handleSendUsernamePassword(params, fieldCount);
                }

            break;

            // Other types, such as AUTH_T_NULL or AUTH_T_LDAP_CERT, send nothing.
            default:
            break;
        }
    }


    /**
     * Sends login information 
     *
     * @param params The handler parameters
     * @exception Exception if it is unable to handle the prompt
     */
    private void doStackedAuth(HandlerParams params) throws Exception {

        logger.log(Logger.DEBUG, className, "In doStackedAuth()...");

        // Get the message IDs which contain the information about the
        // authentication type and the field count
        byte[] msgs = params.getMessageID();

        // The first byte of the 2 message ID bytes holds the field count in
        // its upper 4 bits and the authentication type in its lower 4 bits
        byte authInfo = msgs[0];

        // Get the authentication type
        byte authType = (byte)(authInfo & 0x0F);

        // Get the field count
        byte fieldCount = (byte)((authInfo & 0xF0) >>> 4);

        logger.log(Logger.DEBUG, className, "Auth type: <" + authType + ">");
        logger.log(Logger.DEBUG, className, "Field count: <" + fieldCount + ">");

        switch (authType) {

            case IPromptConstants.AUTH_T_LDAP_PWD:
            case IPromptConstants.AUTH_T_RADIUS_PWD:
            case IPromptConstants.AUTH_T_UNIX:
            case IPromptConstants.AUTH_T_ACTIVE_DIRECTORY:
                handleStackedAuth(params, fieldCount);
            break;

            // Unlike in initial auth, AUTH_T_CHAINED is treated as CRAM here.
            case IPromptConstants.AUTH_T_RADIUS_CRAM:       // fall through
            case IPromptConstants.AUTH_T_CHAINED:

                // See if this is a new PIN situation
                if (fieldCount == 1) {
                    // A field count of 1 means a PIN or token prompt; any other count collects the
                    // user name and passwords again.
                    handleCramNewPIN(params, fieldCount);
                } else {
                    handleStackedAuth(params, fieldCount);
                }
            break;

            default:
            break;
        }
    }


    /**
     * Handles user name and password prompts
     *
     * @param params The handler parameters
     * @param fieldCount the number of fields of auth to be supported
     * @throws Exception if there is an error writing the response to the
     *         server
     */
    private void handleUNPWAuth(HandlerParams params, byte fieldCount)
                throws Exception {

        logger.log(Logger.DEBUG, className, "In UNPWAuth()...");

        // Get the output stream and credentials
        PrintStream os = params.getPrintStream();
        ConnectData connectData = params.getConnectData();

        // fieldCount includes the user name, so 3 means the user name plus getPassword(0) and
        // getPassword(1). A count of 0 or 1 sends only the user name.
        int passFieldCount = fieldCount - 1;

        // Send the user name
        os.println(connectData.getUserName());
        os.flush();

        logger.log(Logger.DEBUG, className, "handle() Sent UserName...");

        // Loop through the password fields sending password
        for (int i = 0; i < passFieldCount; i++) {

            // Process the password prompt
            HandlerUtil.handlePasswordPrompt(connectData.getPassword(i));

            logger.log(Logger.DEBUG, className,
                    "handle() Sent Password at index: <" + i + ">");
        }
    }


    /**
     * Handle the Eiger Style ACE/RADIUS CRAM Prompt
     *
     * @param params The handler parameters
     * @exception Exception if it is unable to handle the prompt
     */
    private void handleEigerCram(HandlerParams params) throws Exception {

        logger.log(Logger.DEBUG, className, "In Eiger Cram");

        // Get the parameters the handler needs.
        String lines = params.getReadLines();
        Socket socket = params.getSocket();
        ConnectData connectData = params.getConnectData();
        PrintStream os = params.getPrintStream();
        ProgressDisplay progressDisplay = params.getProgressDisplay();
        Window parent = params.getParentWindow();

        // Get the number of Eiger cram prompts handled
        int eigerCramPrompts = connectData.getEigerCramPromptHandled();

        logger.log(Logger.DEBUG, className, "eigerCramPromptsHandled <" + 
                eigerCramPrompts + ">");

        // The counter lives in ConnectData, so it survives between prompts; it is reset only in
        // PromptProcessor.run(). A value of 0 sends the user name, 1 the passcode, and 2 or more
        // asks the user through a dialog.
        if (eigerCramPrompts == 0) { // User name prompt

            // Send the user name
            os.println(connectData.getUserName());
            os.flush();

            eigerCramPrompts++;

            // Increment the flag which indicates that one more CRAM prompt is
            // being handled
            connectData.setEigerCramPromptHandled(eigerCramPrompts);

            logger.log(Logger.DEBUG, className, "handle() Sent UserName...");

        } else if (eigerCramPrompts == 1) { // Command prompt - Passcode

            HandlerUtil.handlePasswordPrompt();

            eigerCramPrompts++;

            // Increment the flag which indicates that one more CRAM prompt is
            // being handled
            connectData.setEigerCramPromptHandled(eigerCramPrompts);

            logger.log(Logger.DEBUG, className, "handleCMDPrompt() Sent " + 
                    "passcode...");

        } else if (eigerCramPrompts > 1) { // Either PIN or next token code

            lines = HandlerUtil.extractMessage(lines);

            // Display the command prompt
            if (!displayCramAuthDialog(lines, connectData, progressDisplay,
                    parent)) {

                // Cancel was invoked in the login dialog
                throw new IOException("Authentication dialog was cancelled");
            }

            // Send the password mask bytes
            HandlerUtil.handlePasswordMask(socket, NUM_PASSWD_MASK_BYTES, true);

            // The password is written between the mask and unmask sequences. The flush puts it out
            // before the unmask bytes are sent.
            os.println(connectData.getPassword());
            os.flush();

            // Send the password unmask bytes
            HandlerUtil.handlePasswordMask(socket, NUM_PASSWD_UNMASK_BYTES);

            logger.log(Logger.DEBUG, className, "handleCMDPrompt() Sent " +
                "Additional Auth...");

            eigerCramPrompts++;

            // Increment the flag which indicates that one more CRAM prompt is
            // being handled
            connectData.setEigerCramPromptHandled(eigerCramPrompts);
        }
    }


    /**
     * Handle the response/PIN prompt for CRAM style authentication
     *
     * @param params The handler parameters
     * @param fieldCount the number of fields of auth to be supported
     * @exception Exception if it is unable to handle the prompt
     */
    private void handleCramNewPIN(HandlerParams params, byte fieldCount) 
                throws Exception {

        logger.log(Logger.DEBUG, className, "New PIN handling...");

        // Get the parameters the handler needs.
        String lines = params.getReadLines();
        Socket socket = params.getSocket();
        ConnectData connectData = params.getConnectData();
        PrintStream os = params.getPrintStream();
        ProgressDisplay progressDisplay = params.getProgressDisplay();
        Window parent = params.getParentWindow();

        logger.log(Logger.DEBUG, className, "handleCRAMAuth() - fieldCount: <" 
                + fieldCount + ">");

        // Callers pass only 1 here; any other count sends nothing.
        if (fieldCount == 1) {

            logger.log(Logger.DEBUG, className, "Entered new PIN mode");

            lines = HandlerUtil.extractMessage(lines);

            if (!displayCramAuthDialog(lines, connectData, progressDisplay,
                    parent)) {

                // Cancel was invoked in the login dialog
                throw new IOException("Authentication dialog was cancelled");
            }

            // Send the password mask bytes
            HandlerUtil.handlePasswordMask(socket, NUM_PASSWD_MASK_BYTES, true);

            os.println(connectData.getPassword());
            os.flush();

            // Send the password unmask bytes
            HandlerUtil.handlePasswordMask(socket, NUM_PASSWD_UNMASK_BYTES);

            logger.log(Logger.DEBUG, className, "handleCMDPrompt() Sent " + 
                    "Additional Auth...");
        }
    }


    /**
     * Sends the user name followed by the password to the server.
     *
     * @param params The handler parameters
     * @param fieldCount the number of fields of auth to be supported
     * @exception Exception if it is unable to handle the prompt
     */
    private void handleSendUsernamePassword(HandlerParams params, 
                byte fieldCount) throws Exception {

        logger.log(Logger.DEBUG, className, "In handleSendUsernamePassword()");

        logger.log(Logger.DEBUG, className, "handleCRAMAuth() - fieldCount: <" 
                + fieldCount + ">");

        // fieldCount includes the user name, so the user name and one password for each further
        // field are sent, as for a user name/password prompt.
        handleUNPWAuth(params, fieldCount);

        logger.log(Logger.DEBUG, className, "handleCMDPrompt() Sent passcode...");
    }


    /**
     * Handles stacked authentication
     *
     * @param params The handler parameters
     * @exception Exception if it is unable to handle the prompt
     */
    private void handleStackedAuth(HandlerParams params, byte fieldCount) 
                throws Exception {

        logger.log(Logger.DEBUG, className, "Stacked Auth required...");

        // Get the parameters the handler needs.
        PrintStream os = params.getPrintStream();
        ConnectData connectData = params.getConnectData();
        ProgressDisplay progressDisplay = params.getProgressDisplay();

        int passFieldCount = fieldCount - 1;

        // Error checking
        if (os == null || connectData == null || progressDisplay == null) {

            logger.log(Logger.ERROR, className,
                    "One or more params to the handler is null");

            throw new Exception(PromptProcessor.INTERNAL_ERR_PREFIX + 
                    " One or more params to the handler is null");
        }

            String messageText = 
                    Messages.getString("ReAuthLoginDisplay.LABEL1.STACKED_AUTH.TEXT");

            // AuthLogin receives the password count, which is fieldCount minus the user name
            // field.
            AuthLogin reAuthLogin = new AuthLogin(progressDisplay,
                    connectData, this, messageText, passFieldCount);

            reAuthLogin.login();

            // AUTH_CANCELLED ends logon with the cancel message, which sends PromptProcessor back
            // to the login dialog.
            synchronized (this) {

                // User canceled Login -> time to go back to the login gui
                if (authStatus == AUTH_CANCELLED) {
                    throw new Exception("Authentication dialog was cancelled");
                }
            }

            // Reset the authStatus
            authStatus = AUTH_NOT_FINISHED;

            // authStatus is cleared for the next stacked prompt. The entered credentials are then
            // sent the same way as for a user name/password prompt.
            handleSendUsernamePassword(params, fieldCount);
    }


    /**
     * Displays a dialog during CRAM authentication.  This can be used for PIN, 
     * passcode, etc.
     *
     * @param message the message to be displayed
     * @param progressDisplay the progress display window
     * @return true if successful, false otherwise
     */
    private boolean displayCramAuthDialog(String message,
            ConnectData connectData, ProgressDisplay progressDisplay, 
            Window parent) {

        logger.log(Logger.DEBUG, className, 
                "Starting displayCramAuthDialog thread...");

        // Return if cancel was invoked on the progress display
        if (progressDisplay != null && progressDisplay.isCancelInvoked()) {
            // Returning false makes callers throw the cancel IOException.
            return false;
        }

        // The password dialog
        PWDialog dlg = null;

        // PromptProcessor's constructors accept only a JFrame or JDialog parent, so the else
        // branch covers a null parent.
        if (parent != null && parent instanceof JFrame) {
            dlg = new PWDialog((JFrame)parent, message, connectData);
        } else if (parent != null && parent instanceof JDialog) {
            dlg = new PWDialog((JDialog)parent, message, connectData);    
        } else {
            logger.log(Logger.ERROR, className, 
                    "Parent window null or unsupported type");
            return false;
        }

        // Process the password dialog
        dlg.createAndDisplayComponents();

        logger.log(Logger.DEBUG, className, 
                "Finished displayCramAuthDialog thread...");

        // true only means the dialog was displayed; callers then read the entry from connectData.
        return true;
    }

}
