package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.log.Logger;

/**
 * The DefaultHandler class is used for unknown message IDs
 * 
 */
public class DefaultHandler implements IHandler {
    /** Class name for logging purposes */
     private static final String className = DefaultHandler.class.getName();

    /** 
     * The Logger instance used for logging purposes within this class  
     */
    private static final Logger logger = Logger.getInstance();
    
    /* (non-Javadoc)
     * @see com.renrivio.xg.prompt.handler.IHandler#handle()
     */
    public void handle() throws Exception {    
        logger.log(Logger.DEBUG, className, "Entered handle()");
        
        //Get params
        HandlerParams params = HandlerParams.getInstance();
        
        byte [] messageID = params.getMessageID();
        // The second byte of the id is reported both as a number and as a character; a null or
        // shorter id gets the generic message. Either way this handler always throws.
        if (messageID != null && messageID.length >= 2) {
        		throw new Exception("_InternalError:"
            		+ " Unsupported message id (byte) <" + messageID[1] + 
            		"> (char) <" + (char) messageID[1] + ">");
        }
        else {
        	throw new Exception("_InternalError: Unsupported message id");
        }
    }
}
