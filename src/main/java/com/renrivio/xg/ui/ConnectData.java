/*
 * Holds the values of one connection attempt: server, realm, user name, one or more passwords,
 * proxy credentials, access zone, certificate response, password-change fields and initial
 * authentication settings. CertificateDisplay writes its certificate response here and clears
 * password 0 on rejection. Most string setters turn null into an empty string so their getters
 * never return null. The exceptions are the access zone, which keeps its previous value on null,
 * and the new, old and confirm passwords, which are stored as given. Passwords live in a list
 * indexed by prompt that grows only by appending at the next free index.
 */
package com.renrivio.xg.ui;

import java.util.ArrayList;
import java.util.Date;

//This represents the data entered by the user as well as its
//associated values
public class ConnectData {
	
	/**
	 * Values for certificateResponse: it stays CERT_NOT_INITED until a dialog records
	 * CERT_ACCEPTED (1) or CERT_REJECTED (2).
	 */
	public static final int CERT_NOT_INITED = 0;
	public static final int CERT_ACCEPTED = 1;
	public static final int CERT_REJECTED = 2;
	
	/**
	 * Values for initialAuthType; the normal type is the default.
	 */
	public static final int INITIAL_AUTH_TYPE_NORMAL    = 0;
	public static final int INITIAL_AUTH_TYPE_CHAINED   = 1;
	
	/**
	 * Starting access zone, kept whenever setAccessZone receives null.
	 */
	private static final String DEFAULT_ZONE = "Default";
	
	private String userName = "";
	//alway check if size of password array to check how many password 
	//to display
	private ArrayList passwords = new ArrayList();
	private String vpnServer 	= "";
	private Date connectedSince = null;
	private String realmName = "";
	private int certificateResponse  = CERT_NOT_INITED;
	
	private String proxyUserName    = "";
	private String proxyPassword    = "";
    private boolean proxyAuthSuccess = false;
    
	private String accessZone          = DEFAULT_ZONE;
	private boolean isLogonDone        = false;
	private String ncrOption           = "A";
	private String newPassword         = "";
	private String oldPassword         = "";
	private String confirmPassword     = "";
	
    private int initialAuthType        = INITIAL_AUTH_TYPE_NORMAL;
    /**
     * Starts at one password field; ConnectUI also resets it to 1 when the saved settings are
     * incomplete.
     */
    private int initialPasswordFields =1;
    private boolean isEigerStyleCram   = false;
    private int eigerCramPromptsHandled = 0;
    
	
    /**
     * Returns the server, realm and user name in that order; callers that use the values by
     * position rely on this order.
     */
    public Object[] getFormatParameters() {
    	return new Object[] {vpnServer, realmName, userName};
    }
    
	public int getCertificateResponse() {
		return certificateResponse;
	}

	public void setCertificateResponse(int certificateResponse) {
		this.certificateResponse = certificateResponse;
	}
	
	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		// A null realm is stored as an empty string.
		if(realmName != null) {
			this.realmName = realmName;
		} else {
			this.realmName = "";
		}
		
	}	

	public Date getConnectedSince() {
		return connectedSince;
	}

	public void setConnectedSince(Date connectedSince) {
		this.connectedSince = connectedSince;
	}

	public void setPassword(String password){
		// Shorthand for index 0; on an empty list this appends the first entry.
		setPassword(0, password);
	}
	
	//supports multiple prompts.
	public void setPassword(int index, String password) {		
		// Replaces an existing entry, or appends only when index equals size; any other index
		// throws. For example, with two stored passwords, indexes 0 and 1 replace, 2 appends and 3
		// throws. Null is stored as an empty string.
		int size = passwords.size();
		//allows replacing password at existing index with new pass or new index only
		if(index < 0 || index >= size) {
			if(index != size) {
				throw new IllegalArgumentException("Internal Error: Incorrect auth field index: "+ index
															   + "size: "+size);
			}
			 if(password != null) {
			 	passwords.add(index, password);
			 } else {
			 	passwords.add(index, "");
			 }
		} else {
			// replacing existing
			if(password != null) {
				passwords.set(index, password);
			} else {
				passwords.set(index, "");
			}
		}
	}
		    
	public String getPassword(){
		// Throws IllegalArgumentException if no password has been set yet, since index 0 is out of
		// range on an empty list.
		return getPassword(0);
	}
	
	public String getPassword(int index) {
		int size = passwords.size();
		if(index < 0 || index >= size) {
			throw new IllegalArgumentException("Internal Error: Incorrect auth field index: "+
											index+" size: "+size);
		} else {
			// setPassword is the only writer and never stores null, but a null entry would still
			// be returned as an empty string.
			String pass = (String)passwords.get(index);
			if(pass != null)
				return pass;
			else
				return "";
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		if(userName != null) {
			this.userName = userName;
		} else {
			this.userName = "";
		}
	}
	
    public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		if(proxyUserName != null) {
			this.proxyUserName = proxyUserName;
		} else {
			this.proxyUserName = "";
		}
	}

	public void setProxyPassword(String proxyPassword) {
		if(proxyPassword != null) {
			this.proxyPassword = proxyPassword;
		} else {
			this.proxyPassword = "";
		}
	}

	public String getProxyPassword() {
		return proxyPassword;
	}
	
	/**
	 * Unlike the other string setters, null leaves the current zone in place, initially "Default".
	 */
	public void setAccessZone(String accessZone) {
		if(accessZone != null) {
			this.accessZone = accessZone;
		}
	}
	
    public String getAccessZone() {
		return accessZone;
	}

    /**
     * Plain flag; nothing in this class sets it except this setter.
     */
    public void setProxyAuthStatus(boolean success) {
    	proxyAuthSuccess = success;
    }
    
    public boolean getProxyAuthStatus() {
    	return proxyAuthSuccess;
    }
    
	public String getVpnServer() {
		return vpnServer;
	}

	public void setVpnServer(String vpnServer) {
		if(vpnServer != null) {
			this.vpnServer = vpnServer;
		} else {
			this.vpnServer = "";
		}
	}
	
	public String getNcrOption() {
		return ncrOption;
	}

	public void setNcrOption(String ncrOption) {
		if(ncrOption != null) {
			this.ncrOption = ncrOption;
		} else {
			this.ncrOption = "";
		}
	}
	
	public boolean isLogonDone() {
		return isLogonDone;
	}

	public void setLogonDone(boolean isLogonDone) {
		this.isLogonDone = isLogonDone;
	}

	public int getInitialPasswordFields() {
		return initialPasswordFields;
	}

	public void setInitialPasswordFields(int initialPasswordFields) {
		this.initialPasswordFields = initialPasswordFields;
	}
	
	public int getInitialAuthType() {
		return initialAuthType;
	}

	public void setInitialAuthType(int initialAuthType) {
		this.initialAuthType = initialAuthType;
	}

	public String  getNewPassword() {
		return newPassword;
	}

	/**
	 * Stored as given, so unlike most string fields this one may hold null.
	 */
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
	
	public String  getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}
	
	public String  getConfirmPassword() {
		return confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	/**
	 * Returns the eigerCramPromptsHandled.
	 * @return int
	 */
	public int getEigerCramPromptHandled() {
		return eigerCramPromptsHandled;
	}

	/**
	 * Sets the eigerCramPromptsHandled.
	 * @param eigerCramPromptsHandled The eigerCramPromptsHandled to set
	 */
	public void setEigerCramPromptHandled(int eigerCramPromptsHandled) {
		this.eigerCramPromptsHandled = eigerCramPromptsHandled;
	}
	
	/**
	 * Returns the isEigerStyleCram.
	 * @return boolean
	 */
	public boolean isEigerStyleCram() {
		return isEigerStyleCram;
	}

	/**
	 * Sets the isEigerStyleCram.
	 * @param isEigerStyleCram The isEigerStyleCram to set
	 */
	public void setEigerStyleCram(boolean isEigerStyleCram) {
		this.isEigerStyleCram = isEigerStyleCram;
	}

}
