/*
 * Replies to a realm certificate prompt by writing a single empty line to the shared output
 * stream, failing first if that stream is missing.
 */
package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

public class RealmCertHandler implements IHandler
{

    private static final Logger logger = Logger.getInstance ();

    public void handle () throws Exception
    {
        logger.log(Logger.DEBUG, className, "Entered handle()");

        HandlerParams hParams = HandlerParams.getInstance ();

        PrintStream ps = hParams.getPrintStream ();

        if ( ps == null)
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        ps.println();
        // Without the flush the empty line could sit in the buffer and the peer would keep
        // waiting.
        ps.flush();

        logger.log(Logger.DEBUG, className, "Done handle()");
    }

    private static final String className = RealmCertHandler.class.getName();
}
