package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.IAuthClient;
import com.renrivio.xg.ui.PasswordChange;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * This class parses the input and displays a password change dialog box to the user
 * and sends the response back to the server.
 */
public class PasswordChangeHandler implements IHandler, IAuthClient
{

    private static final Logger logger = Logger.getInstance ();

    /**
     * Needs the print stream, connect data and progress display; throws if any is null.
     */
    public void handle () throws Exception
    {
        logger.log(Logger.DEBUG, className, "Entered handle()");

        HandlerParams hParams = HandlerParams.getInstance ();

        PrintStream ps = hParams.getPrintStream ();
        ConnectData connectData = hParams.getConnectData ();
        ProgressDisplay progressDisplay = hParams.getProgressDisplay ();

        if ( ps == null ||
             connectData == null ||
             progressDisplay == null )
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        String heading = "";

        // The expired-password heading is used only when expiry was not already notified;
        // otherwise the heading stays empty.
        if( !hParams.isPassExpiryNotified () )
        {
            heading = Messages.getString( "PasswordChangeDisplay.PASS.EXPIRED.MSG");
        }

        String title = Messages.getString ("PasswordChangeDisplay.WINDOW.TITLE.TEXT");

        // display password change dialog
        PasswordChange passChange = new PasswordChange (progressDisplay,
                                                        connectData,
                                                        this,
                                                        heading,
                                                        title);

        passChange.changePassword ();

        // if authentication was cancelled by the user, then abort
        synchronized (this)
        {
            // AUTH_CANCELLED means the dialog was cancelled; it is read under the same lock that
            // setAuthStatus takes.
            if( authStatus == AUTH_CANCELLED )
                throw new Exception(CANCEL_MESSAGE);
        }


        // provide the old/new/confirm password to the connection thread
        HandlerUtil.handlePasswordPrompt (connectData.getOldPassword ());

        // Old, new and confirm are sent in that order, one per password prompt; reordering would
        // answer a prompt with the wrong value.
        HandlerUtil.handlePasswordPrompt (connectData.getNewPassword ());

        HandlerUtil.handlePasswordPrompt (connectData.getConfirmPassword ());

        logger.log(Logger.DEBUG, className, "handle() Sent Password...");
    }

    /**
     * Callback from the dialog, possibly on another thread, so it is synchronized with the check
     * in handle().
     */
    public synchronized void setAuthStatus (int status)
    {
        authStatus = status;
    }

    private int authStatus = AUTH_NOT_FINISHED;

    private static final String CANCEL_MESSAGE = "Authentication dialog was cancelled";

    private static final String className = PasswordChangeHandler.class.getName();
}
