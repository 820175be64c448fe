package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.InfoDisplay;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * The AuthMessageHandler is used to handle the AUTH message prompt.
 * 
 */
public class AuthMessageHandler implements IHandler {
    /** Class name for logging purposes */
    public static final String className = AuthMessageHandler.class.getName();

    /** 
     * The Logger instance used for logging purposes within this class  
     */
    public static final Logger logger = Logger.getInstance();

    /**
     * Display authmessage prompt and notify server and client of success
     * -if handler is successful, semaphore is noted as "passExpiryNotified"
     */
    public void handle() throws Exception {
    	logger.log(Logger.DEBUG, className, "Entered handle()");

        //Get Params 
        HandlerParams params = HandlerParams.getInstance();

        PrintStream pint = params.getPrintStream();
        ProgressDisplay pd = params.getProgressDisplay();
        String readLines = params.getReadLines();

        // All three inputs are required; a missing one is reported as an internal error before
        // anything is shown or sent to the server.
        if (pint == null || pd == null || readLines == null) {
            logger.log(Logger.ERROR, className,
            		"One or more params to the handler is null");
            throw new Exception("_InternalError:"
            		+ "One or more params to the handler is null");
        }
        
        // The readLines to be passed into InfoDisplay.showInfo should not
        // contain the Avetail specific tags: <AV_MSG_BGN> and <AV_MSG_END/>
        int startIdx = readLines.indexOf("<AV_MSG_BGN>");
        // The tags are stripped only when an end tag follows the start tag; otherwise the text is
        // shown unchanged. For example, "x<AV_MSG_BGN>Expires soon<AV_MSG_END/>y" shows "Expires
        // soon".
        if (startIdx != -1) {
            int endIdx = readLines.indexOf("<AV_MSG_END/>", startIdx);
            if (endIdx != -1) {
                readLines = readLines.substring(startIdx
                		+ "<AV_MSG_BGN>".length(), endIdx);  //$NON-NLS-1$
            }
        }
        InfoDisplay.showInfo(readLines, pd, Messages.getString(
            		"General.INFO.DIALOG.PASSWORD.EXPIRY.TITLE"));

        //send back the response 
        pint.println("");   //$NON-NLS-1$
        // The empty line is the response; flushing sends it now instead of leaving it buffered.
        pint.flush();
        
        //indicate that password expiry info in the auth message has been handled
        params.setPassExpiryNotified(true);
        
        logger.log(Logger.DEBUG, className, "Done handle()");
    }
}
