package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * The HostHandler class is used to handle the host prompt by sending the
 * VPN server host name
 * 
 */
public class HostHandler implements IHandler {
    /** Class name for logging purposes */
    private static final String className = HostHandler.class.getName();
    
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

        PrintStream printStream = params.getPrintStream();
        ConnectData cd = params.getConnectData();

        // Both the stream and ConnectData are needed to answer the host prompt.
        if (printStream == null || cd == null) {
        	logger.log(Logger.ERROR, className,
            		"One or more params to the handler is null");
            throw new Exception("_InternalError:"
            		+" One or more params to the handler is null");
        }
        logger.log(Logger.DEBUG, className, "Sending hostname");
        // The server name is sent as one line and flushed so it leaves immediately; a null value
        // is printed as the text "null".
        printStream.println(cd.getVpnServer());
        printStream.flush();
        logger.log(Logger.DEBUG, className, "Done handle()");
    }
}
