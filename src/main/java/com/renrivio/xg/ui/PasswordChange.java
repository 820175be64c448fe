/*
 * Shows a modal password-change dialog and reports what the user did through the IAuthClient.
 * changePassword builds a PasswordChangeDisplay on the Swing event thread, wires the listeners and
 * shows it. Because the dialog is modal, the call does not return until the dialog is hidden. All
 * the handlers share the pwdDisplay field. Change copies the three passwords into the ConnectData
 * and reports AUTH_FINISHED. Cancel, Escape and the window close control report AUTH_CANCELLED
 * instead.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.osx.OSXWrapper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordChange 
{
    private static final String className = PasswordChange.class.getName();
    private static final Logger logger = Logger.getInstance();

    /**
     * Receives the old, new and confirm passwords, but only when Change is pressed.
     */
    private ConnectData data;
    private PasswordChangeDisplay pwdDisplay;
    private IAuthClient client;
    /**
     * Held as a Window so one field can hold either kind of owner; changePassword casts it back
     * after an instanceof check.
     */
    private Window parent;
    /**
     * Passed to the display unchanged; the display adds a message row only when this is a
     * non-empty string.
     */
    private String message;
    private String windowTitle;

    /**
     * Constructor
     *
     * @param parent owner frame of the dialog
     * @param connectData ConnectData object
     * @param client IAuthClient object
     * @param message optional informational message
     * @param title dialog title
     */
    public PasswordChange(JFrame parent, ConnectData connectData, IAuthClient client, String message, String title) 
    {
        super();

        this.data = connectData;
        this.client = client;
        this.parent = parent;
        this.message = message;
        this.windowTitle = title;
    }

    /**
     * Same as the JFrame constructor, except that the dialog is owned by another dialog.
     */
    public PasswordChange(JDialog parent, ConnectData connectData, IAuthClient client, String message, String title) 
    {
        super();

        this.data = connectData;
        this.client = client;
        this.parent = parent;
        this.message = message;
        this.windowTitle = title;
    }

    /**
     * Do legwork to provide UI for user to change password 
     */
    public void changePassword() 
    {
        logger.log(Logger.DEBUG, className, "Entered login()...");
    	
        try
        {
            // invokeAndWait blocks this thread until run() finishes. run() ends by showing a modal
            // dialog, so the wait lasts until the dialog is closed. Calling this from the event
            // dispatch thread makes invokeAndWait throw an Error, so the method must be called
            // from another thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Only the two constructors set parent, so any owner that is not a JFrame is a
                    // JDialog.
                    if (parent instanceof JFrame) {
                        pwdDisplay = new PasswordChangeDisplay((JFrame)parent, windowTitle, message);
                    }
                    else { 
                        pwdDisplay = new PasswordChangeDisplay((JDialog)parent, windowTitle, message);
                    }
                    pwdDisplay.createComponents();
                    // The handlers need the components made by createComponents, and they must be
                    // attached before display(), because display() blocks until the dialog closes.
                    registerHandlers();
                    pwdDisplay.display();
                }
            });
        }
        catch (InterruptedException e)
        {
            // An interrupt, or an exception thrown inside run(), is logged and not rethrown, so
            // the caller returns normally either way.
            logger.log(Logger.ERROR, e);
        }
        catch (InvocationTargetException e)
        {
            logger.log(Logger.ERROR, e);
        }

        logger.log(Logger.DEBUG, className, "Exiting login()...");
    }

    /**
     * Register all event handlers
     */
    private void registerHandlers()
    {
        logger.log(Logger.DEBUG, className, "Entered registerHandlers()...");
        JButton changeButton = pwdDisplay.getChangeButton();
        JButton cancelButton = pwdDisplay.getCancelButton();
        JPasswordField oldPassText = pwdDisplay.getOldPasswordField();
        JPasswordField newPassText = pwdDisplay.getNewPasswordField();
        JPasswordField confirmPassText = pwdDisplay.getConfirmPasswordField();

        // Change and Cancel are the only two places where the auth status is finally set, apart
        // from the window close control.
        changeButton.addActionListener(new ConnectHandler());
        cancelButton.addActionListener(new CancelHandler());

        // One shared KeyHandler is attached to every field, both buttons and the dialog itself, so
        // Enter and Escape work wherever focus is.
        KeyListener keyHandler = new KeyHandler();
        oldPassText.addKeyListener(keyHandler);
        newPassText.addKeyListener(keyHandler);
        confirmPassText.addKeyListener(keyHandler);
        changeButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);

        pwdDisplay.addKeyListener(keyHandler);
        
        // Each insert or delete in any field re-checks whether Change should be enabled.
        DocumentListener docListener = new TextChangeHandler();
        oldPassText.getDocument().addDocumentListener(docListener);
        newPassText.getDocument().addDocumentListener(docListener);
        confirmPassText.getDocument().addDocumentListener(docListener);

        pwdDisplay.addWindowListener(new WindowHandler());
        
        logger.log(Logger.DEBUG, className, "Done registerHandlers()...");
    }
    
    /*************************************************************************
     * Private classes for handling events
     ************************************************************************/

    /*************************************************************************
     * WindowHandler class
     *
     * Set initial state of change button and window focus when window opens
     * Set auth status when window closes
     ************************************************************************/

    private class WindowHandler extends WindowAdapter
    {
        /**
         * Runs on every activation, not just the first, so the button state and focus are
         * recomputed whenever the dialog becomes active again.
         */
        public void windowActivated(WindowEvent we)
        {
            setChangeButtonStatus();
            setFocus();
        }

        /**
         * Closing from the title bar counts as a cancel. The dialog is disposed even when client
         * is null.
         */
        public void windowClosing(WindowEvent we)
        {
            if (client != null)
                client.setAuthStatus(IAuthClient.AUTH_CANCELLED);
            pwdDisplay.dispose();
        }

        /**
         * Enables Change only if all three fields are non-empty; for example, with old and new
         * filled and confirm empty, it stays disabled.
         */
        private void setChangeButtonStatus()
        {
            if (DisplayUtil.isEmptyString(pwdDisplay.getOldPassword()) ||
                DisplayUtil.isEmptyString(pwdDisplay.getNewPassword()) ||
                DisplayUtil.isEmptyString(pwdDisplay.getConfirmPassword()))
                pwdDisplay.getChangeButton().setEnabled(false);
            else
                pwdDisplay.getChangeButton().setEnabled(true);
        }

        private void setFocus()
        {
            // Focuses the first empty field in order old, new, confirm. When all are filled it
            // focuses Change if enabled, otherwise Cancel.
            if (DisplayUtil.isEmptyString(pwdDisplay.getOldPassword()))
                DisplayUtil.setFocus(pwdDisplay.getOldPasswordField());
            else if (DisplayUtil.isEmptyString(pwdDisplay.getNewPassword()))
                DisplayUtil.setFocus(pwdDisplay.getNewPasswordField());
            else if (DisplayUtil.isEmptyString(pwdDisplay.getConfirmPassword()))
                DisplayUtil.setFocus(pwdDisplay.getConfirmPasswordField());
            else if (pwdDisplay.getChangeButton().isEnabled())
                DisplayUtil.setFocus(pwdDisplay.getChangeButton());
            else
                DisplayUtil.setFocus(pwdDisplay.getCancelButton());
        }
    }

    /**
     * Set change button's enable state based on content of the 3 password 
     * fields
     */
    private class TextChangeHandler implements DocumentListener
    {
        /**
         * changedUpdate reports attribute changes, not text changes, so it cannot affect whether
         * the fields are empty.
         */
        public void changedUpdate(DocumentEvent e) { }
        
        public void insertUpdate(DocumentEvent e) 
        {
            setChangeButtonStatus();
        }
    	
        public void removeUpdate(DocumentEvent e)
        {
            setChangeButtonStatus();
        }

        private void setChangeButtonStatus()
        {
            if (DisplayUtil.isEmptyString(pwdDisplay.getOldPassword()) ||
                DisplayUtil.isEmptyString(pwdDisplay.getNewPassword()) ||
                DisplayUtil.isEmptyString(pwdDisplay.getConfirmPassword()))
                pwdDisplay.getChangeButton().setEnabled(false);
            else
                pwdDisplay.getChangeButton().setEnabled(true);
        }
    }
	
    /*************************************************************************
     * Keyhandler class
     ************************************************************************/
    
    private class KeyHandler extends KeyAdapter 
    {
        public void keyPressed(KeyEvent ke) 
        {
            switch (ke.getKeyCode()) 
            {
            // Enter on a focused button clicks that button, so Enter on Cancel cancels. Enter
            // anywhere else clicks Change.
            case KeyEvent.VK_ENTER:
                Object source = ke.getSource();

                if(source instanceof JButton)
                  ((JButton)source).doClick();
                else
                  pwdDisplay.getChangeButton().doClick();
                break;
            // Escape goes through Cancel's click, so it takes the same path as CancelHandler.
            case KeyEvent.VK_ESCAPE:
        	    pwdDisplay.getCancelButton().doClick();
                break;
            default:
                break;
            }
        }
    }

    /*************************************************************************
     * CancelHandler class
     ************************************************************************/

    private class CancelHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
	    {
            // Disposing hides the modal dialog, which lets the invokeAndWait in changePassword
            // return.
            client.setAuthStatus(IAuthClient.AUTH_CANCELLED);
            pwdDisplay.dispose();
	    }
    }
	
    /*************************************************************************
     * ConnectHandler class
     ************************************************************************/

    private class ConnectHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            // The dialog is hidden before the values are copied and the status is set. The fields
            // stay readable because the dialog is only disposed at the end.
            pwdDisplay.setVisible(false);
            data.setOldPassword(pwdDisplay.getOldPassword());
            data.setNewPassword(pwdDisplay.getNewPassword());
            data.setConfirmPassword(pwdDisplay.getConfirmPassword());

            // On macOS the class named by OSX_REOPEN_ADAPTER is passed to OSXWrapper.unload before
            // success is reported.
            if (DisplayUtil.isMac()) {
                OSXWrapper.unload(OSX_REOPEN_ADAPTER);
            }

            // AUTH_FINISHED is set only after all three passwords are stored in data.
            client.setAuthStatus(IAuthClient.AUTH_FINISHED);
            pwdDisplay.dispose();
        }
    }

   /**
    * A fully qualified class name, passed as a string to OSXWrapper.unload.
    */
   private static final String OSX_REOPEN_ADAPTER =
        "com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter";

}
