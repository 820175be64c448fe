package com.renrivio.xg.prompt.handler;

import com.renrivio.xg.ui.ConnectData;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.RealmSelectDisplay;

import java.awt.Window;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

import javax.swing.JComboBox;

/**
 * HandlerParams is the parameter bean used to pass parameters to all the
 * message handlers. The following parameters may be accessed through this
 * bean :-<br>
 * <ul>
 * <li>parent Window</li>
 * <li>Socket to communicate with the server</li>
 * <li>ConnectData for the current paasword logon</li>
 * <li>InputStream to read from the server</li>
 * <li>PrintStream to write to the server</li>
 * <li>Message id of the message being processed</li>
 * <li>ProgressDisplay associated with the login dialog</li>
 * <li>String containing the message received from the server
 * </ul>
 * 
 */
public class HandlerParams {
    /** Singleton instance of HandlerParams */
    private static final HandlerParams instance = new HandlerParams();
    
    /** Parent Window */
    private Window parentWindow;
    /** Current password logon parameters */
    private ConnectData connectData;
    /** Socket to communicate with the server */
    private Socket socket;
    /** InputStream to read from the server */
    private InputStream inputStream;
    /** PrintStream to write to the server */
    private PrintStream printStream;
    /** String containing the message received from the server */
    private String readLines;
    /** Message id of the message being processed */
    private byte [] messageID;
    /** ProgressDisplay associated with the login dialog */
    private ProgressDisplay progressDisplay;
    /** Combo box displays the realm list */
    private JComboBox realmCombo;
    /** Semaphore is TRUE when a realm is first being selected */
    private boolean firstAuth = true;
    /** The RealmSelectDisplay object */
    private RealmSelectDisplay realmDisplay;
    /** Semaphore denotes if the message handler has displayed the expiration */
    private boolean passExpiryNotified = false;
    
    /**
     * Private Constructor
     */
    private HandlerParams() {}
    
    /**
     * Returns the HandlerParams bean instance
     * 
     * @return the HandlerParams bean instance
     */
    public static HandlerParams getInstance() {
        // A single shared instance carries state between handlers, so a value set by one handler,
        // such as passExpiryNotified, is seen by every later one. The class does no
        // synchronization of its own.
        return instance;
    }
    
    /* Property Methods */
    /**
     * Returns the parent Window
     *
     * @return Returns the parent Window
     */
    public Window getParentWindow() {
    	// Every reference starts as null until a caller sets it; handlers treat a missing value
    	// they need as an internal error.
    	return parentWindow;
    }
    
    /**
     * Sets the parent Window
     *
     * @param parentWindow The parent Window
     */
    public void setParentWindow(Window parentWindow) {
	this.parentWindow = parentWindow;
    }

    /**
     * Returns the Socket used to communicate with the server
     * 
     * @return Returns the Socket used to communicate with the server
     */
    public Socket getSocket() {
    	return socket;
    }
    
    /**
     * Sets the Socket used to communicate with the server
     *
     * @param socket The Socket used to communicate with the server
     */
    public void setSocket(Socket socket) {
	this.socket = socket;
    }

    /**
     * Returns the current password logon parameters
     *
     * @return Returns the current password logon parameters
     */
    public ConnectData getConnectData() {
	    return connectData;
    }
    
    /**
     * Sets the current password logon parameters
     *
     * @param connectData The current password logon parameters
     */
    public void setConnectData(ConnectData connectData) {
	    this.connectData = connectData;
    }

    /**
     * Returns the InputStream for reading from the server
     *
     * @return Returns the InputStream for reading from the server
     */
    public InputStream getInputStream() {
    	return inputStream;
    }
    
    /**
     * Sets the InputStream for reading the server
     *
     * @param inputStream The InputStream for reading the server
     */
    public void setInputStream(InputStream inputStream) {
	    this.inputStream = inputStream;
    }

    /**
     * Returns the message id of the message being processed
     *
     * @return Returns the message id of the message being processed
     */
    public byte[] getMessageID() {
    	return messageID;
    }
    
    /**
     * Sets the message id of the message being processed
     *
     * @param messageID The message id of the message being processed
     */
    public void setMessageID(byte[] messageID) {
	// The array is stored as given, not copied. ParseAuthTypeHandler reads index 0 and
	// DefaultHandler reports index 1.
	this.messageID = messageID;
    }

    /**
     * Returns the PrintStream for writing to the server
     *
     * @return  Returns the PrintStream for writing to the server
     */
    public PrintStream getPrintStream() {
    	return printStream;
    }
    
    /**
     * Sets the PrintStream for writing to the server
     *
     * @param printStream The PrintStream for writing to the server
     */
    public void setPrintStream(PrintStream printStream) {
    	this.printStream = printStream;
    }

    /**
     * Returns the ProgressDisplay associated with the login dialog
     *
     * @return Returns the ProgressDisplay associated with the login dialog
     */
    public ProgressDisplay getProgressDisplay() {
    	return progressDisplay;
    }
    
    /**
     * Sets the ProgressDisplay associated with the login dialog
     *
     * @param progressDisplay The ProgressDisplay associated with the login dialog
     */
    public void setProgressDisplay(ProgressDisplay progressDisplay) {
    	this.progressDisplay = progressDisplay;
    }

    /**
     * Returns the String containing the message received from the server
     *
     * @return Returns the String containing the message received from the server
     */
    public String getReadLines() {
    	return readLines;
    }

    
    /**
     * Sets the string containing the message received from the server
     *
     * @param readLines The string containing the message received from the server
     */
    public void setReadLines(String readLines) {
    	// This is the raw text, protocol tags included; each handler strips the tags it needs
    	// removed.
    	this.readLines = readLines;
    }

	/**
	 * Returns the combo box that displays the realm list
	 * 
	 * @return Returns the combo box that displays the realm list
	 */
	public JComboBox getRealmCombo() {
		return realmCombo;
	}

	/**
	 * Sets the combo box that displays the realm list
	 *
	 * @param realmCombo The combo box that displays the realm list
	 */
	public void setRealmCombo(JComboBox realmCombo) {
		this.realmCombo = realmCombo;
	}

	/**
	 * Returns <code>true</code> if this a first authenticating realm; 
	 * otherwise, <code>false</code>
	 * 
	 * @return Returns <code>true</code> if this a first authenticating realm; 
	 *  otherwise, <code>false</code>
	 */
	public boolean isFirstAuth() {
		return firstAuth;
	}

	/**
	 * Indicates whether this a first authenticating realm
	 * 
	 * @param firstAuth Indicates whether this a first authenticating realm
	 */
	public void setFirstAuth(boolean firstAuth) {
		// Starts as true when the instance is created; only this setter changes it.
		this.firstAuth = firstAuth;
	}

	/**
	 * Returns the RealmSelectDisplay object
	 * 
	 * @return Returns the RealmSelectDisplay object
	 */
	public RealmSelectDisplay getRealmDisplay() {
		return realmDisplay;
	}

	/**
	 * Sets the RealmSelectDisplay object
	 * 
	 * @param realmDisplay The RealmSelectDisplay object
	 */
	public void setRealmDisplay(RealmSelectDisplay realmDisplay) {
		this.realmDisplay = realmDisplay;
	}

	/**
	 * Returns true once AuthMessageHandler has shown the expiry message. It starts false and stays
	 * set for the life of the shared instance until a caller clears it.
	 */
	public boolean isPassExpiryNotified() {
		return passExpiryNotified;
	}

	public void setPassExpiryNotified(boolean passExpiryNotified) {
		this.passExpiryNotified = passExpiryNotified;
	}
}
