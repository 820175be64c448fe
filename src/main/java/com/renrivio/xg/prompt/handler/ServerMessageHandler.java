/*
 * Shows or logs a message sent by the server. handle reads the prompt text and keeps only the part
 * between the begin and end markers when both are present. It opens an information dialog only for
 * text naming .AvConnect.pac, and logs the text in every case.
 */
package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.InfoDisplay;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * This class parses the message from the server and displays
 * a message window to the user.
 */
public class ServerMessageHandler implements IHandler
{

    private static final Logger logger = Logger.getInstance ();

    public void handle () throws Exception
    {
        HandlerParams hParams = HandlerParams.getInstance ();

        String readLines = hParams.getReadLines ();
        PrintStream ps = hParams.getPrintStream ();
        ProgressDisplay progressDisplay = hParams.getProgressDisplay ();

        if( ps == null ||
            progressDisplay == null||
            readLines == null )
        {
            logger.log(Logger.ERROR, className, "One or more params to the handler is null");
            throw new Exception("_InternalError: One or more params to the handler is null");
        }

        int index = readLines.indexOf("<AV_MSG_BGN>");

        if( index != -1 )
        {
            // The end marker is searched for after the start one; if it is missing, the full text,
            // markers included, is used.
            int last_index = readLines.indexOf("<AV_MSG_END/>", index);

            if( last_index != -1 )
            {
                // For example "x<AV_MSG_BGN>Hello<AV_MSG_END/>y" becomes "Hello".
                readLines = readLines.substring(
                                        index+"<AV_MSG_BGN>".length(),
                                        last_index );
            }
        }

        if( readLines.indexOf(".AvConnect.pac") != -1 )
            InfoDisplay.showInfo (readLines,
                                  progressDisplay,
                                  Messages.getString ("General.INFO.DIALOG.TITLE"));

        // Logging runs whether or not a dialog was shown.
        logger.log(Logger.INFORMATION, className, readLines);
    }

    private static final String className = ServerMessageHandler.class.getName();
}
