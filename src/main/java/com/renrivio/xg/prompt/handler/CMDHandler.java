package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.log.Logger;

import java.util.Date;

/**
 * The CMDHandler class is used to handle the command prompt and mark the
 * logon as done
 * 
 */
public class CMDHandler implements IHandler {
    /** Class name for logging purposes */
    private static final String className =  CMDHandler.class.getName();
    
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

        ConnectData cd = params.getConnectData();

        // Without ConnectData the logon cannot be recorded, so this is treated as an internal
        // error.
        if (cd == null) {
        	logger.log(Logger.ERROR, className,
            		"One or more params to the handler is null");
            throw new Exception("_InternalError:"
            		+ " One or more params to the handler is null");
        }
        // Marks the logon complete and records the current time as the start of the connection.
        cd.setLogonDone(true);
        cd.setConnectedSince(new Date());
        
        logger.log(Logger.DEBUG, className, "Done handle()");
    }
}
