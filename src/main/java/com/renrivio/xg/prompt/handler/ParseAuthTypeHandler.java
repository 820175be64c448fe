package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.log.Logger;

import java.io.PrintStream;

/**
 * The ParseAuthTypeHandler class is used to parse the AuthType
 * from bytes [0] from the message ID
 * 
 */
public class ParseAuthTypeHandler implements IHandler {
    /** Class name for logging purposes */
    private static final String className =  ParseAuthTypeHandler.class.getName();
    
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
        byte[] msgID = params.getMessageID();

        if (printStream == null || cd == null || msgID == null) {
        	logger.log(Logger.ERROR, className,
            		"One or more params to the handler is null");
            throw new Exception("_InternalError:"
            		+" One or more params to the handler is null");
        }
        // The low nibble of byte 0 is the auth type; the high nibble is the password field count
        // plus one. For example, 0x31 gives type 1 and 2 fields.
        byte authInfo = msgID[0];
        byte authType = (byte)(authInfo & 0x0F);
        // Masking with 0xF0 before the unsigned shift keeps the result within 0-15 even when the
        // byte is negative.
        byte pwdFieldCount = (byte)((authInfo & 0xF0) >>> 4);
        cd.setInitialAuthType(authType);
        // A high nibble of 0 or 1 still yields one password field.
        if (pwdFieldCount >= 2) {
        	cd.setInitialPasswordFields(pwdFieldCount-1);
        } else {
        	cd.setInitialPasswordFields(1);
        }
        logger.log(Logger.DEBUG, className, 
        	"Setting initialAuthType<" + authType + "> " +
        	" initialPasswordFields<" + (pwdFieldCount-1) + ">");
        cd.setLogonDone(true);
    }    
}
