/*
 * Answers a proxy login prompt: after checking its shared inputs, it shows the proxy
 * authentication dialog, then writes the proxy user name as one line and hands the proxy password
 * to HandlerUtil.
 */
package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.log.Logger;

import java.io.IOException;
import java.io.PrintStream;

public class ProxyAuthHandler implements IHandler
{

    private static final Logger logger = Logger.getInstance ();

    public void handle () throws Exception
    {
        logger.log(Logger.DEBUG, className, "Entered handle()");

        HandlerParams hParams = HandlerParams.getInstance ();

        PrintStream ps = hParams.getPrintStream ();
        ConnectData connectData = hParams.getConnectData ();

        if ( ps == null ||
             connectData == null )
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        // A false result means the user cancelled, so nothing is written and the caller gets an
        // IOException.
        if( !HandlerUtil.displayProxyAuthDialog () )
            throw new IOException(AUTH_DIALOG_CANCELLED);

        ps.println(connectData.getProxyUserName ());
        // Flushing pushes the user name out before the password step begins.
        ps.flush ();

        logger.log(Logger.DEBUG, className, "handle() Sent ProxyUserName...");

         // provide the password
        HandlerUtil.handlePasswordPrompt (connectData.getProxyPassword());

        logger.log(Logger.DEBUG, className, "handle() Sent ProxyPassword...");

    }

    private static final String AUTH_DIALOG_CANCELLED = "Authentication dialog was cancelled";
    private static final String className = ProxyAuthHandler.class.getName();
}
