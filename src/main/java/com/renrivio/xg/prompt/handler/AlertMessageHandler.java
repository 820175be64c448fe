package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.prompt.IPromptConstants;
import com.renrivio.xg.prompt.PromptProcessor;
import com.renrivio.xg.ui.InfoDisplay;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * Handles alert messages
 */
public class AlertMessageHandler implements IHandler {

    public static final String className = AlertMessageHandler.class.getName();

    public static final Logger logger = Logger.getInstance();

    /**
     * Constructor
     */
    public AlertMessageHandler() {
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
        ProgressDisplay progressDisplay = params.getProgressDisplay();
        String lines = params.getReadLines();

        // Error checking
        if (os == null || progressDisplay == null || lines == null) {

            logger.log(Logger.ERROR, className,
                    "One or more params to the handler is null");

            // The prefix routes this failure through ErrorLookup in PromptProcessor.
            throw new Exception(PromptProcessor.INTERNAL_ERR_PREFIX +
                    " One or more params to the handler is null");
        }

        String messageStart = IPromptConstants.MSG_BGN;
        String messageEnd = IPromptConstants.MSG_END;

        // Extract the message between the message begin and end tags, if
        // present
        int start = lines.indexOf(messageStart);

        if (start != -1) {

            // The end tag is searched for only after the begin tag. If either tag is missing, the
            // whole line is shown with its tags.
            int end = lines.indexOf(messageEnd, start);

            if (end != -1) {

                lines = lines.substring(start + messageStart.length(), end);
            }
        }

        // Display the alert message
        InfoDisplay.showInfo(lines, progressDisplay,
                Messages.getString("General.INFO.DIALOG.TITLE"));

        // Send back an empty line as the response
        os.println("");
        // The empty reply is sent only after showInfo returns. The flush is needed because the
        // stream does not autoflush.
        os.flush();

        logger.log(Logger.DEBUG, className, "Done handle()");
    }
}
