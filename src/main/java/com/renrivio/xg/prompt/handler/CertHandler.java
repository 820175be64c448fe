package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.CertificateDisplay;
import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.log.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * The CertHandler class is used to handle the certificate prompt. It displays
 * the certificate information received from the server and sends back the
 * user's response.
 * 
 */
public class CertHandler implements IHandler {
    /** Class name for logging purposes */
    private static final String className = CertHandler.class.getName();
    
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
        
        String readLines = params.getReadLines();
        ProgressDisplay pd = params.getProgressDisplay();
        PrintStream pint = params.getPrintStream();
        ConnectData cd = params.getConnectData();

        if (readLines == null || pd == null || pint == null) {
        	logger.log(Logger.ERROR, className,
            		"One or more params to the handler is null");
            throw new Exception("_InternalError:"
            		+ " One or more params to the handler is null");
        }

        int response = displayCertDialog(readLines, pd, cd);
        // Only a response of 1 is sent as YES; every other value, including 0 and 2, is sent as
        // NO.
        String sResponse = (response == ConnectData.CERT_ACCEPTED ? "YES" : "NO");
        logger.log(Logger.DEBUG, className,
            "Certificate response<" + sResponse + ">");
        pint.println(sResponse);
        pint.flush();
        // NO is sent and flushed before this check, so the server always gets an answer. Only 2
        // then ends the handler with an IOException; other non-YES values return normally.
        if (response == ConnectData.CERT_REJECTED) {
            throw new IOException("Certificate rejected");  //$NON-NLS-1$
        } else {
            logger.log(Logger.DEBUG, className, "Done handle()");
        }        
    }
    
  /**
   * Displays the certificate prompt information to the client
   * 
   * @param readLines Prompt information to be displayed to the client
   * @param pd ProgressDisplay associated with the login dialog
   * @param cd ConnectData associated with VPN logon
   * @return int Returns the user's response
   */
  private int displayCertDialog(final String readLines,
	  final ProgressDisplay pd, final ConnectData cd) {
	logger.log(Logger.DEBUG, className, "Starting CertificateDisplay thread...");
    try {
    	// If the user has already cancelled, no dialog is shown and 0 is returned, which is sent
    	// as NO without throwing.
    	if(pd.isCancelInvoked()) { return 0; }
    	
		// invokeAndWait blocks this thread until run() has finished on the Swing event thread. It
		// throws an Error if called from that thread itself.
		SwingUtilities.invokeAndWait(new Runnable() {
		    /* (non-Javadoc)
		     * @see java.lang.Runnable#run()
		     */
		    public void run() {
		        //this action happens on the GUI thread
		    	CertificateDisplay certDisplay = new CertificateDisplay(pd, cd, readLines);
		        certDisplay.createAndDisplayComponents();
		    }
		});
	} catch (InterruptedException ie) {
		// Interruption and failures inside the dialog are only logged; the method still returns
		// whatever response ConnectData holds.
		logger.log(Logger.ERROR, ie);
	} catch (InvocationTargetException ite) {
		logger.log(Logger.ERROR, ite);
	}
	logger.log(Logger.DEBUG, className, "Finished CertificateDisplay thread...");
	
    return cd.getCertificateResponse();
  }

}
