/*
 * Fixed strings compared against tunnel console output: prompts, resume status lines and command
 * words.
 */
package com.renrivio.xg.ui.misc;

public interface TunnelConstants
{
    public static final String SERVER_PROMPT     = "Enter Appliance";
    public static final String CERT_PROMPT = "Enter 'YES' to Accept";
    public static final String REALM_PROMPT      = "Enter Your Choice";
    /**
     * Requires the text to end with Default[digits]): and captures those digits as group 1, for
     * example 2 from Default[2]):.
     */
    public static final String DEFAULT_REALM_REGEX = "Default\\[(\\d+)\\]\\):$";
    public static final String USERNAME_PROMPT   = "Enter UserName";
    public static final String PASSWORD_PROMPT   = "Enter Password";
    public static final String CREDENTIALS_REJECTED = "Your credentials have been rejected, please try again";
    public static final String CMD_PROMPT        = "CONNECT CMD>";
    
    /**
     * PromptReader searches for this anywhere in the data read and, once found, takes the text
     * after it up to the next period as the error descriptor.
     */
    public static final String ERROR_PREFIX       = "Error:";
    
    //Status messages shown while resuming a tunnel
    
    public static final String RESUME_START        = "Resuming tunnel";
    public static final String RESUME_DONE         = "Resuming tunnel done";
    public static final String RESUME_NEED_AUTH    = "Resume Failed, Network authentication required";
    
    public static final String REALM_END_TEXT     = "To Cancel";   
    
    public static final String EXIT_COMMAND_TEXT = "exit";
    public static final String STAT_COMMAND_TEXT = "stat";
}
