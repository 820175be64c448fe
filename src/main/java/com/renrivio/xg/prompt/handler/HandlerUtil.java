package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.prompt.IPromptConstants;
import com.renrivio.xg.prompt.PromptData;
import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.UNPWDialog;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.PromptReader;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * HandlerUtil provides utility methods required by various message handlers
 * 
 */
public class HandlerUtil implements IPromptConstants {
    /** Class name for logging purposes */
    private static final String className = HandlerUtil.class.getName();
    
    /** 
     * The Logger instance used for logging purposes within this class  
     */
    private static final Logger logger = Logger.getInstance();

    /**
     * Handles a password prompt
     * 
     */
    public static void handlePasswordPrompt() throws Exception {
        // A null password means the one held in ConnectData is sent.
        HandlerUtil.handlePasswordPrompt(null);
    }

    /**
     * Handles a password prompt
     * 
     * @param password Password string
     */
    public static void handlePasswordPrompt(String password) throws Exception {
        logger.log(Logger.DEBUG, className, 
        	"Entered handlePasswordPromptAndMask()...");
    
        //Get params
	    HandlerParams params = HandlerParams.getInstance();
	    
	    Socket socket = params.getSocket();
	    InputStream inputStream = params.getInputStream();
	    PrintStream printStream = params.getPrintStream();
	    ConnectData cd = params.getConnectData();
	    
	    if (cd == null || socket == null || inputStream == null || printStream == null) {
	    	logger.log(Logger.ERROR, className, "One or more handler params is null");
	    	throw new Exception("Internal Error: One or more handler params is null");
	    }
	    if (password == null) {
	    	password = cd.getPassword();
	    }
	    // Order of the exchange: discard input up to the mask sequence, acknowledge without
	    // reading, send the password line, then read 7 bytes and acknowledge again.
	    byte [] maskBytes = PASSWD_MASK_SEQUENCE;
	    Object [] resultBytes = {maskBytes};
	    
	    //This is the interactive prompt intermixed with masking
        //Read and ignore masking bytes
	    PromptReader.readLineBytes(inputStream, resultBytes, PromptReader.PATTERN_MATCH);
        
        //Simulate the masking with vbell        
        handlePasswordMask(socket, NUM_PASSWD_MASK_BYTES, false);
        //Send the password
        printStream.println(password);
        // The acknowledgements are written straight to the socket's own stream, bypassing
        // printStream. The password must be flushed first, or it could reach the server after the
        // following acknowledgement.
        printStream.flush();
        //Simulate the masking with vbell
        handlePasswordMask(socket, NUM_PASSWD_UNMASK_BYTES);
        
        logger.log(Logger.DEBUG, className, 
        	"Exiting handlePasswordPromptAndMask()...");
    }

	/**
	 * Displays the proxy authentication dialog
	 * 
	 * @return <code>true</code> if proxy authentication is successful; otherwise <code>false</code>
	 */
	public static boolean displayProxyAuthDialog() throws Exception {
		//Get params
		HandlerParams params = HandlerParams.getInstance();
		
		ConnectData cd = params.getConnectData();
		Window parentWindow = params.getParentWindow();
		ProgressDisplay pd = params.getProgressDisplay();
		String readLines = params.getReadLines();
		
		// With no parent window no dialog can be shown, so this reports failure without an error.
		if (parentWindow == null) {
			return false;
		}
		if (cd == null || readLines == null) {
	    	logger.log(Logger.ERROR, className, "One or more handler params is null");
	    	throw new Exception("Internal Error: One or more handler params is null");
	    }
		logger.log(Logger.DEBUG, className,
			"Starting displayProxyAuthDialog ProxyAuthSatus<" + cd.getProxyAuthStatus() + ">");
		// Proxy authentication has already succeeded, so the dialog is skipped.
		if (cd.getProxyAuthStatus() == true) {
			return true;
		}
		if (pd != null && pd.isCancelInvoked()) {
		    return false;
		}

		// Get the authentication message
		String authMsg = "";
		// Takes the text between the first "[" and the first "]". For example, "Proxy [Corp]
		// login" gives "Corp". If the first "]" comes before the "[", as in "a]b[c]", the message
		// stays empty.
		int startIdx = readLines.indexOf("[");   //$NON-NLS-1$
		if (startIdx != -1) {
			int endIdx = readLines.indexOf("]");  //$NON-NLS-1$
			if (endIdx > startIdx) {
				authMsg = readLines.substring(startIdx+1, endIdx);  //$NON-NLS-1$
			}
		}
		
		MessageFormat mf = new MessageFormat(Messages.getString(
				"UNPWDialog.AUTHMSG.TEXT"));                     //$NON-NLS-1$
		String [] args = {authMsg};
		//Get the type of the parent Window to pass in to the constructor of UNPWDialog
		JFrame parentFrame = (parentWindow instanceof JFrame ? (JFrame) parentWindow : null);
		// A parent that is neither a JFrame nor a JDialog results in a null parent dialog being
		// passed.
		JDialog parentDialog = (parentWindow instanceof JDialog ? (JDialog) parentWindow : null);
		UNPWDialog unpw = (parentFrame != null ?
				new UNPWDialog(parentFrame, mf.format(args), cd) :
				new UNPWDialog(parentDialog, mf.format(args), cd));
		//This will create and show the UNPWDialog
		unpw.createAndDisplayComponents();
		// Success is judged only by a non-empty proxy user name after the dialog returns. A null
		// name also counts, since "".equals(null) is false.
		logger.log(Logger.DEBUG, className, "Finished displayProxyAuthDialog ...");
		
		// User has correctly entered the proxy authentication dialog
		return !"".equals(cd.getProxyUserName());  //$NON-NLS-1$
    }
    
    /**
     * Simulates the password mask.
     * 1. Reads the specified number of bytes from the socket
     * 2. Writes 3 acknowledgement bytes (0x01 0x01 0x01)
     * 
     * @param socket Socket from which data should be read and / or
     * 				 to which an acknowledgement should be sent
     * @param numArgs The number of bytes to be read from the socket
     */
    public static void handlePasswordMask(Socket socket, int numArgs) 
    	throws IOException {
    	HandlerUtil.handlePasswordMask(socket, numArgs, true);
    }
    
    /**
     * Simulates the password mask.
     * 1. Reads the specified number of bytes from the socket
     * 2. Writes 3 acknowledgement bytes (0x01 0x01 0x01)
     * 
     * @param socket Socket from which data should be read and / or
     * 				 to which an acknowledgement should be sent
     * @param numArgs The number of bytes to be read from the socket
     * @param readArgs If <code>true</code>, reads the specified number of bytes from the socket
     */
    public static void handlePasswordMask(Socket socket, int numArgs, 
    	boolean readArgs) throws IOException {            
        // When readArgs is false nothing is read; only the acknowledgement is written. Return
        // values of read() are ignored, so end of stream (-1) does not stop the loop.
        if (readArgs) {
            InputStream iStream = socket.getInputStream();
            //Read the args
            for (int i=1; i<=numArgs; i++) {
                iStream.read();
            }        
        }
        //Send back the acknowledgement bytes
        OutputStream oStream = socket.getOutputStream();
        // The acknowledgement is always three 0x01 bytes.
        int len = 3;
        byte [] args = new byte[len];
        args[0] = 0x01;
        args[1] = 0x01;
        args[2] = 0x01;
        oStream.write(args, 0, args.length);
        oStream.flush();        
    }
    
    /**
     * Extracts the default realm
     * 
     * @param realmPrompt Realm prompt
     * @return Default realm
     */
    public static String getDefaultRealm(String realmPrompt, List realms) {
    	logger.log(Logger.DEBUG, className, "Entered getDefaultRealm");
    	// The prompt must end with "Default[n]):", where n is 1-based. For example,
    	// "...Default[2]):" with realms [A, B, To Cancel] gives "B".
    	Pattern p = Pattern.compile("Default\\[(\\d+)\\]\\):$");  //$NON-NLS-1$
		Matcher m = p.matcher(realmPrompt);
		if (m.find()) {
			String defrealm = m.group(1);
			int ndef = -1;
			try {
				// A number too large for an int fails to parse and yields -1, so null is returned.
				ndef = Integer.parseInt(defrealm) - 1;
			} catch (NumberFormatException nfe) {
				ndef = -1;
			}
			if (ndef > -1 && ndef < realms.size()) {
				String defaultRealmStr = ((String) realms.get(ndef)).trim();
				// A "To Cancel" entry is returned only when it is not the last realm. With the
				// list above, "Default[3])" returns null.
				if (!("To Cancel".equals(defaultRealmStr)) || (ndef < (realms.size()-1))) {
					logger.log(Logger.DEBUG, className, "Done getDefaultRealm");
					return defaultRealmStr;
				}
			}
		}
		logger.log(Logger.DEBUG, className, "Done getDefaultRealm");
		return null;
    }
    
    
    /**
     * Reads the next prompt and extracts the message id from the protocol
     * 
     * @param istream InputStream from which data is to be read
     * 
     * @return the next PromptData object
     */
    public static PromptData readNextPrompt(InputStream istream) throws Exception {
    	logger.log(Logger.DEBUG, className, 
    		"Entered readNextPrompt()...");
        // Reads up to MSG_END_FLAG; the message id is the last two bytes of that text.
        PromptReader.AlternatePromptResult apr = PromptReader.readLineBytes(istream, MSG_END_FLAG, PromptReader.PATTERN_MATCH);
        PromptData promptData = new PromptData(apr.getLines(), extractMessageID(apr.getLines()));
        return promptData;
    }
    
    /**
     * Extracts the message id from the protocol
     * 
     * @param readLines ASCII representation of the prompt
     * @return byte [] The message id
     */
    public static byte [] extractMessageID(String readLines) throws UnsupportedEncodingException {
    	//Read the message prompt
        byte [] allBytes = readLines.getBytes("UTF-8");
        // Requires at least two UTF-8 bytes; an empty or one-byte string throws. The id is the
        // last two bytes, not characters. For example, text ending "A1" gives {65, 49}.
        int length = allBytes.length;
        logger.log(Logger.DEBUG, className, 
        	"extractMessageId returns <" + allBytes[length-2] +">, <" + allBytes[length-1] + ">");
        return new byte [] {allBytes[length-2], allBytes[length-1] };
    }
    
    /**
     * Parses the messages passed from the C server to extract the actual message 
     * without the associated protocol tags.
     * 
     * @param readLines The lines read from the C server
     * 
     * @return the clean message which is displayable to the user.
     */
    public static String parseMessage(String readLines) {
		// Only an end tag after the start tag counts. Without both tags the input is returned
		// unchanged.
		int startIdx = readLines.indexOf("<AV_MSG_BGN>");  //$NON-NLS-1$
		if (startIdx != -1) {
			int endIdx = readLines.indexOf("<AV_MSG_END/>", startIdx);  //$NON-NLS-1$
			if (endIdx != -1) {
				readLines = readLines.substring(startIdx+"<AV_MSG_BGN>".length(), endIdx);  //$NON-NLS-1$
			}
		}
		return readLines;
    }

    /**
     * This method extracts the text following the last <AV_PRMT_BGN> tag.
     *  If no <AV_PRMT_BGN> tag is found this method simply returns the
     *  readLines.
     * 
     * @param readLines The lines read from the server
     * @return the message portion of the readLines
     */
    public static String extractMessage(String readLines) {
		
		// Uses the last tag. For example, "<AV_PRMT_BGN>a<AV_PRMT_BGN>b" gives "b", and a trailing
		// tag gives "".
		int promptStart = readLines.lastIndexOf("<AV_PRMT_BGN>");  //$NON-NLS-1$
		if ( promptStart == -1 ) { // not found
			return readLines;
		}
		
		return readLines.substring(promptStart + "<AV_PRMT_BGN>".length(),  //$NON-NLS-1$
			readLines.length());
	}
}
