/*
 * Drives the first login window. login() queues a task on the Swing event thread that builds the
 * AuthLoginDisplay, fills in the user name from the shared ConnectData, wires the listeners and
 * shows the window. The inner handlers enable Connect only while the user name, every password
 * field, the VPN server and the realm are all non-empty. Connect copies the typed credentials into
 * the same ConnectData, starts a PromptProcessor on its own thread and disposes the window. Cancel
 * ends the process, and so does closing the window outside macOS.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.prompt.PromptProcessor;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.osx.OSXWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InitialAuthLogin
{
	
    /**
     * Shared connection settings: the window reads the user name, server and realm from it, and
     * Connect writes the credentials back into it.
     */
    private ConnectData data;
    /**
     * Null until the task queued by login() runs on the event thread; every handler uses it, so
     * none may fire before that task.
     */
    private AuthLoginDisplay loginDisplay;
    private String message;
    /**
     * Number of password fields shown; valid indices for getPasswordControl and getPassword run
     * from 0 to pswdFieldCount - 1, and zero means no password fields.
     */
    private int pswdFieldCount;

    /**
     * Class name handed to OSXWrapper: it is loaded in setMacCloseBehaviour and unloaded on
     * Connect or Cancel.
     */
    private static final String OSX_REOPEN_ADAPTER = "com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter";
   
    private static final String windowTitle = " " + Messages.getString("LoginDisplay.WINDOW.TITLE.TEXT");
   
    private static final String className = InitialAuthLogin.class.getName();

    private static final Logger logger = Logger.getInstance();    
    
    public InitialAuthLogin(ConnectData connectData, String message, int authFieldCount)
    {
        data = connectData;
        pswdFieldCount = authFieldCount;
        this.message = message;
    }
    
    /**
     * Returns at once, because construction, prefill and display all happen later on the event
     * thread; the exit log can be written before the window appears.
     */
    public void login()
    {
        logger.log(Logger.DEBUG, className, "Entered login()...");        
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                loginDisplay = new AuthLoginDisplay(windowTitle, message, pswdFieldCount, true);
                loginDisplay.createComponents();

                // createComponents must run before this line and before registerHandlers, since
                // both fetch controls from the display.
                loginDisplay.getUserNameControl().setText(data.getUserName());
                registerHandlers();
                loginDisplay.display();
            }
        });
        logger.log(Logger.DEBUG, className, "Exiting login()...");
    }    

    public ConnectData getConnectData()
    {
        return data;
    }       
    
    /**
     * Runs on the event thread after createComponents. One KeyHandler and one TextChangeHandler
     * are shared by all inputs, so Enter and Escape act the same everywhere and any text edit
     * rechecks Connect.
     */
    private void registerHandlers()
    {
        logger.log(Logger.DEBUG, className, "Entered registerHandlers()...");
        JButton connectButton, cancelButton, propsButton;
        JTextField userNameText;

        connectButton = loginDisplay.getConnectControl();
        cancelButton = loginDisplay.getCancelControl();            
        userNameText = loginDisplay.getUserNameControl();
            
        connectButton.addActionListener(new ConnectHandler());
        cancelButton.addActionListener(new CancelHandler());

        // Add key listeners for Enter key behaviour on various inputs
        KeyListener keyHandler = new KeyHandler();
        userNameText.addKeyListener(keyHandler);
        connectButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
        // Also registered on the window itself, so Enter and Escape still work when the window
        // rather than a control holds focus.
        loginDisplay.addKeyListener(keyHandler);
            
        DocumentListener docListener = new TextChangeHandler();
        userNameText.getDocument().addDocumentListener(docListener);

        loginDisplay.addWindowListener(new WindowHandler());

        // On macOS this adds a second window listener that hides the window on close, while
        // WindowHandler skips System.exit there.
        setMacCloseBehaviour();

        propsButton = loginDisplay.getPropertiesControl();
        // The properties button is optional; when the display returns null, no properties action
        // is wired.
        if (propsButton != null)
        {
            propsButton.addActionListener(new PropertiesHandler());
            propsButton.addKeyListener(keyHandler);
        }
            
        JPasswordField curPassField;        
        // Each password field gets the same key and document listeners as the user name field.
        for (int i = 0; i < pswdFieldCount; ++i)
        {
            curPassField = loginDisplay.getPasswordControl(i);
            curPassField.addKeyListener(keyHandler); 
            curPassField.getDocument().addDocumentListener(docListener);
        }
        logger.log(Logger.DEBUG, className, "Done registerHandlers()...");
    }
    
   
    /**
     * Rechecks Connect and focus each time the window is activated, which also picks up the server
     * and realm values in data that no document listener watches.
     */
    private class WindowHandler extends WindowAdapter
    {
        public void windowActivated(WindowEvent we)
        {
            setConnectButtonStatus();    
        }
        
        public void windowClosing(WindowEvent we)
        {
            // On macOS, MacOSXWindowHandler hides the window instead, so the process keeps
            // running.
            if (!DisplayUtil.isMac())
            {
                System.exit(0);
            }
        }
        
        /**
         * Example: user name filled, two password fields with the second empty, so emptyPasswordAt
         * is 1, Connect is disabled and focus goes to field 1. With all fields filled but an empty
         * realm, Connect stays disabled and focus falls through to Cancel.
         */
        private void setConnectButtonStatus()
        {
            int emptyPasswordAt = isPasswordEmpty();
            if (DisplayUtil.isEmptyString(loginDisplay.getUserName()) == false
                    && emptyPasswordAt <= -1
                    && DisplayUtil.isEmptyString(data.getVpnServer()) == false
                    && DisplayUtil.isEmptyString(data.getRealmName()) == false)      
            {
                loginDisplay.getConnectControl().setEnabled(true);
            }
            else
            {            
                loginDisplay.getConnectControl().setEnabled(false);
            }
        
            setFocus(emptyPasswordAt);            
        }
        
        /**
         * Focus goes to the first match in this order: empty user name, then the first empty
         * password field, then Connect if enabled, otherwise Cancel. The range check rejects the
         * -1 meaning no empty field.
         */
        private void setFocus(int emptyPasswordAt)
        {
            if (DisplayUtil.isEmptyString(loginDisplay.getUserName()))
            {
                DisplayUtil.setFocus(loginDisplay.getUserNameControl());
            }
            else if (emptyPasswordAt > -1 && emptyPasswordAt < pswdFieldCount)
            {
                DisplayUtil.setFocus(loginDisplay.getPasswordControl(emptyPasswordAt));
            }
            else if (loginDisplay.getConnectControl().isEnabled() == true)
            {
                DisplayUtil.setFocus(loginDisplay.getConnectControl());
            }                                                                   
            else
            {
                DisplayUtil.setFocus(loginDisplay.getCancelControl());
            }                    
        }
        
    
        /**
         * Returns the index of the first empty password field, or -1 when all are filled or
         * pswdFieldCount is zero.
         */
        private int isPasswordEmpty()
        {
            
            for (int i = 0; i < pswdFieldCount; ++i)
            {            
                if (DisplayUtil.isEmptyString(loginDisplay.getPassword(i)))
                {
                    return i;
                }                
            }
            return -1;
        }
    }

    /**
     * Keeps Connect in step with typing in the user name and password fields, without moving
     * focus.
     */
    private class TextChangeHandler implements DocumentListener
    {   
        /**
         * Left empty because attribute changes do not alter the text, so they cannot change
         * whether Connect is enabled.
         */
        public void changedUpdate(DocumentEvent e)
        {
        }

        public void insertUpdate(DocumentEvent e)
        {
            setConnectButtonStatus();
        }

        public void removeUpdate(DocumentEvent e)
        {
           setConnectButtonStatus();
        }
        
        /**
         * Uses the same four conditions as WindowHandler.setConnectButtonStatus, but only toggles
         * Connect.
         */
        private void setConnectButtonStatus()
        {
            if (DisplayUtil.isEmptyString(loginDisplay.getUserName()) == false
                    && isPasswordEmpty() == false
                    && DisplayUtil.isEmptyString(data.getVpnServer()) == false
                    && DisplayUtil.isEmptyString(data.getRealmName()) == false)
            {                       
                loginDisplay.getConnectControl().setEnabled(true);
            }
            else
            {    
                loginDisplay.getConnectControl().setEnabled(false);
            }
        }
    
        /**
         * True as soon as any password field is empty; false when all are filled or there are
         * none.
         */
        private boolean isPasswordEmpty()
        {            
            for (int i = 0; i < pswdFieldCount; ++i)
            {            
                if (DisplayUtil.isEmptyString(loginDisplay.getPassword(i)))
                {
                    return true;
                }                
            }
            return false;
        }
    }

    /**
     * Enter on a button clicks that button, so Enter on Cancel cancels. Enter elsewhere clicks
     * Connect, which does nothing while Connect is disabled. Escape clicks Cancel from any
     * registered component.
     */
    private class KeyHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent ke)
        {            
            switch (ke.getKeyCode())
            {
                case KeyEvent.VK_ENTER:
                    Object source = ke.getSource();

                    if (source instanceof JButton)
                    {
                        ((JButton) source).doClick();
                    }
                    else
                    {   loginDisplay.getConnectControl().doClick();
                    }                        
                        
                    break;
                    
                case KeyEvent.VK_ESCAPE:
                    loginDisplay.getCancelControl().doClick();                    
                    break;                    
            }
        }
    }

    private class CancelHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            // Unloads the macOS reopen adapter before disposing the window and ending the process
            // with status 0.
            if (DisplayUtil.isMac())
            {
                OSXWrapper.unload(OSX_REOPEN_ADAPTER);
            }
            loginDisplay.dispose();
            System.exit(0);
        }
    }

    private class PropertiesHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            // Defers building the properties window to a later event-thread task, with the login
            // window as parent and the same ConnectData the Connect checks read.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    PropertiesDisplay propsDisplay = new PropertiesDisplay(loginDisplay, getConnectData());
                    propsDisplay.createAndDisplayComponents();               
                }
            });   
        }
    }

    private class ConnectHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {           
            // The window is hidden first, then the user name and each password are copied into
            // data before the processor is built from it.
            loginDisplay.setVisible(false);            
            data.setUserName(loginDisplay.getUserName());
            
            for (int i = 0; i < pswdFieldCount; ++i)
            {
                data.setPassword(i, loginDisplay.getPassword(i));
            }
            
            // The processor gets the display as well as the data and runs on its own thread, so
            // the event thread is not blocked.
            final PromptProcessor processor = new PromptProcessor(data, loginDisplay);
            final Thread processThread = new Thread()
            {
                public void run()
                {
                    processor.run();
                }
				// Interrupting holds the DisplayUtil class lock, so killConnection and the
				// interrupt cannot interleave with other code synchronized on that class.
				public void interrupt() {
					synchronized(DisplayUtil.class)
					{
						// close the connection before interrupting the thread
						processor.killConnection();
						super.interrupt();
					}
				}
            };
            
            // let's start 'er.
            processThread.start();
            
            // Unlike Cancel, Connect does not exit the process; it only unloads the macOS adapter
            // and disposes the window after the thread starts.
            if (DisplayUtil.isMac())
            {
                OSXWrapper.unload(OSX_REOPEN_ADAPTER);
            }
            loginDisplay.dispose();
        }
    }
    
    private class MacOSXWindowHandler extends WindowAdapter
    {
        public void windowClosing(WindowEvent we)
        {
            we.getWindow().setVisible(false);
        }
    }
    
    private void setMacCloseBehaviour()
    {
        if (DisplayUtil.isMac())
       {
           logger.log(Logger.DEBUG, className, "Adding Mac behaviour for window close buttons");
           loginDisplay.addWindowListener(new MacOSXWindowHandler());
           
           // set Mac OS X specific features
           boolean loaded = OSXWrapper.load(OSX_REOPEN_ADAPTER, loginDisplay);
           // A failed load is only logged; the MacOSXWindowHandler added above still hides the
           // window on close.
           if (!loaded)
           {
               logger.log(Logger.DEBUG, className, "Unable to add Mac behaviour for window close buttons; Reverting to default");
           }
        }        
    }
}
