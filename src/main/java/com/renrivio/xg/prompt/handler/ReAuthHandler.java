package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.AuthLogin;
import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.IAuthClient;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * This class parses the authentication data from the input and displays an
 * reathentication dialog to the user enter the username and password
 * and sends the response back to the server.
 */
public class ReAuthHandler implements IHandler, IAuthClient
{

    private static final Logger logger = Logger.getInstance ();

    /**
     * Needs the print stream, connect data, progress display and message ID; throws if any is
     * null.
     */
    public void handle () throws Exception
    {
        logger.log(Logger.DEBUG, className, "Entered handle()");

        HandlerParams hParams = HandlerParams.getInstance ();

        PrintStream ps = hParams.getPrintStream ();
        ConnectData connectData = hParams.getConnectData ();
        ProgressDisplay progressDisplay = hParams.getProgressDisplay ();
        // Only the first byte is read, so an empty array fails at pMessageID[0].
        byte[] pMessageID = hParams.getMessageID ();

        if ( ps == null ||
             connectData == null ||
             progressDisplay == null ||
             pMessageID == null )
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        // the upper four bits of the first byte hold the field count
        byte messageID = pMessageID[0];

        // The mask applies after int promotion, dropping sign extension, so the count is 0 to 15;
        // byte 0x35 gives 3.
        byte numAuth = (byte)((messageID & 0xf0) >>> 4);
        // With a count of 3 the dialog gets 2 tries; a count of 0 gives -1.
        int numtries = numAuth - 1;

        String heading = Messages.getString ("ReAuthLoginDisplay.LABEL1.TEXT");

        AuthLogin loginHandler = new AuthLogin (progressDisplay,
                                               connectData,
                                                this,
                                               heading,
                                               numtries);
        loginHandler.login ();

        // if authentication was cancelled by the user, then abort
        synchronized (this)
        {
            // AUTH_CANCELLED means the dialog was cancelled; it is read under the lock that
            // setAuthStatus takes.
            if( authStatus == AUTH_CANCELLED )
                throw new Exception(CANCEL_MESSAGE);
        }

        // reset auth status
        authStatus = AUTH_NOT_FINISHED;

        // provide the user name
        ps.println(connectData.getUserName ());
        // Flushed so the user name reaches the server before the password prompt is handled.
        ps.flush ();

        logger.log(Logger.DEBUG, className, "handle() Sent UserName...");

        HandlerUtil.handlePasswordPrompt ();

        logger.log(Logger.DEBUG, className, "handle() Sent Password...");
    }

    /**
     * Dialog callback, synchronized to pair with the check in handle().
     */
    public synchronized void setAuthStatus (int status)
    {
        authStatus = status;
    }

    private int authStatus = AUTH_NOT_FINISHED;

    private static final String CANCEL_MESSAGE = "Authentication dialog was cancelled";

    private static final String className = ReAuthHandler.class.getName();
}
