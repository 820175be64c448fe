/*
 * Runs a login dialog that collects a user name and a configurable number of passwords, then
 * reports the outcome to an IAuthClient. login() builds an AuthLoginDisplay on the event dispatch
 * thread, prefills the name from ConnectData and wires inner handlers to its controls. While the
 * user types, the handlers enable Connect only when the name and every password field are
 * non-empty, and the window handler also moves focus to the first gap. Connect copies the entries
 * into the shared ConnectData, saves them on a background thread and sets AUTH_FINISHED; Cancel or
 * closing the window sets AUTH_CANCELLED; each path then disposes the dialog.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.PreferencesSaver;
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AuthLogin{

	/**
	 * Supplies the initial user name and, on Connect, receives the entered name and passwords; the
	 * same object is handed to the preferences saver.
	 */
	private ConnectData data;
	private AuthLoginDisplay loginDisplay;
	/**
	 * Receives AUTH_FINISHED or AUTH_CANCELLED; when null the outcome is simply not reported.
	 */
	private IAuthClient client;
	private Window parent;
	private String message;
	/**
	 * Number of password fields to build and check, used as indices 0 to pswdFieldCount-1; with
	 * zero fields only the user name decides whether Connect is enabled.
	 */
	private int  pswdFieldCount;
	private static final String windowTitle = " " + Messages.getString("LoginDisplay.WINDOW.TITLE.TEXT");
	private static final String className = AuthLogin.class.getName();
	private static final Logger logger = Logger.getInstance();

	/**
	 * The constructors only store their arguments and nothing is built until login() runs; the
	 * JFrame and JDialog overloads differ only in the parent type.
	 */
	public AuthLogin( JFrame parent, ConnectData connectData, IAuthClient client, 
                          String message, int authFieldCount ){
        	this.data = connectData;
		this.client= client;
	        this.parent = parent;
                this.pswdFieldCount = authFieldCount;
                this.message = message;
        }
		
	public AuthLogin( JDialog parent, ConnectData connectData, IAuthClient client, 
                          String message, int authFieldCount ){
		this.data = connectData;
		this.client= client;
	        this.parent = parent;
                this.pswdFieldCount = authFieldCount;
                this.message = message;
	}

	// Creates and displays components on the login window
	public void login(){
		logger.log( Logger.DEBUG, className, "Entered login()..." );
		try{ 
			// invokeAndWait runs the block on the event dispatch thread and waits for it, so
			// login() must be called from another thread, since Swing throws an Error when
			// invokeAndWait is called on the event dispatch thread itself.
			SwingUtilities.invokeAndWait( new Runnable(  ){
				public void run(){
					// The three-argument constructor makes a modal dialog, so display() blocks
					// inside this block until the dialog is hidden, and login() returns only after
					// that.
					loginDisplay = new AuthLoginDisplay( windowTitle, message, pswdFieldCount );
					loginDisplay.createComponents();
	                                loginDisplay.getUserNameControl().setText( data.getUserName() );
			                // Handlers are attached after the name is prefilled, so that setText
			                // fires no TextChangeHandler; the Connect state is first computed when
			                // the window is activated.
			                registerHandlers();
					loginDisplay.display();
				}
			} );
		}catch( InterruptedException ie ){
			// Failures are only logged, and login() returns normally without setting any status
			// itself.
			logger.log( Logger.ERROR, ie );
		}catch( InvocationTargetException ite ){
			logger.log( Logger.ERROR, ite );
		}
		logger.log( Logger.DEBUG, className, "Exiting login()..." );
	}
	
	// Registers event handlers on the login controls
	private void registerHandlers(){

		logger.log(Logger.DEBUG, className, "Entered registerHandlers()...");

		JButton connectButton = loginDisplay.getConnectControl();
		JButton cancelButton = loginDisplay.getCancelControl();
		JTextField userNameText = loginDisplay.getUserNameControl();
		JPasswordField curPassField = null;

		//register for events...
		connectButton.addActionListener( new ConnectHandler() );
		cancelButton.addActionListener( new CancelHandler() );
	
		//register for key presses...
		KeyListener keyHandler = new KeyHandler();
		DocumentListener docListener = new TextChangeHandler();
		// One KeyHandler is shared by every control and the dialog so Enter and Escape work
		// wherever focus is.
		userNameText.addKeyListener( keyHandler );
		connectButton.addKeyListener( keyHandler );
		cancelButton.addKeyListener( keyHandler );
		loginDisplay.addKeyListener( keyHandler );

		//register for text field changes
		userNameText.getDocument().addDocumentListener(docListener);

		//register for window events
		loginDisplay.addWindowListener(new WindowHandler());

		//register authentication fields
		for( int i = 0; i<pswdFieldCount; i++ ){
			curPassField = loginDisplay.getPasswordControl(i);
			curPassField.addKeyListener( keyHandler );
			curPassField.getDocument().addDocumentListener( docListener );
		}

		logger.log( Logger.DEBUG, className, "Done registerHandlers()...");
	}

    // Listens for the login window to be activated => show focus on appropriate control
    private class WindowHandler extends WindowAdapter {
        public void windowActivated(WindowEvent we) {
            // Runs on every activation, including the first show, so the prefilled name sets the
            // Connect state and the initial focus.
            setConnectButtonStatus();
        }

	public void windowClosing(WindowEvent we) {
	
           // Closing the window counts as a cancel, AUTH_CANCELLED.
           if (client != null)
               client.setAuthStatus(IAuthClient.AUTH_CANCELLED);

           if (DisplayUtil.isMac())
               OSXWrapper.unload("com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter");
           loginDisplay.dispose();
        }

	/**
	 * Enables Connect only when the name is non-empty and isPasswordEmpty() returns -1, then sets
	 * focus. Example with two fields, name "bob", field 0 filled and field 1 empty:
	 * isPasswordEmpty() returns 1, Connect is disabled and focus goes to field 1.
	 */
	private void setConnectButtonStatus() {
	    int emptyPasswordAt = isPasswordEmpty(); 
            if (!DisplayUtil.isEmptyString(loginDisplay.getUserName()) && 
                (emptyPasswordAt <= -1)) 
                loginDisplay.getConnectControl().setEnabled(true);
            else
                loginDisplay.getConnectControl().setEnabled(false);
	    setFocus(emptyPasswordAt);
	}

	/**
	 * Focus priority is the empty user name, then the first empty password field, then Connect if
	 * enabled, otherwise Cancel.
	 */
	private void setFocus(int emptyPasswordAt) {
	    if (DisplayUtil.isEmptyString(loginDisplay.getUserName())) {
	        DisplayUtil.setFocus(loginDisplay.getUserNameControl());
	    } else if ((emptyPasswordAt > -1) && (emptyPasswordAt < pswdFieldCount)) {
	        DisplayUtil.setFocus(loginDisplay.getPasswordControl(emptyPasswordAt));
	    } else if (loginDisplay.getConnectControl().isEnabled()) {
	        DisplayUtil.setFocus(loginDisplay.getConnectControl());
	    } else {
	        DisplayUtil.setFocus(loginDisplay.getCancelControl());
	    }
	}

	/**
	 * Returns the index of the first empty password field, or -1 when all are filled or there are
	 * none.
	 */
	private int isPasswordEmpty() {
	    for (int i = 0; i < pswdFieldCount; i++) {
	        if (DisplayUtil.isEmptyString(loginDisplay.getPassword(i))) {
	            return i;
	        } 
	    }
	    return -1;
	} 
    }


///////////////////////////////////////////////////////////////////////////////

	// Handles the key presses
	private class KeyHandler extends KeyAdapter{

		public void keyPressed( KeyEvent ke ){
			
			switch( ke.getKeyCode() ){
				
				// Enter on a focused button clicks that button, so Enter on Cancel cancels; from
				// any other control it clicks Connect, which has no effect while Connect is
				// disabled.
				case KeyEvent.VK_ENTER :

					Object source = ke.getSource();

					if( source instanceof JButton )
						((JButton)source).doClick();
					else
						loginDisplay.getConnectControl().doClick();
					break;

				case KeyEvent.VK_ESCAPE :
					loginDisplay.getCancelControl().doClick();
					break;
				default :
					break;
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////

	// Handles text field changes
	private class TextChangeHandler implements DocumentListener{

		/**
		 * Attribute changes leave the text unchanged, so they cannot affect the Connect state.
		 */
		public void changedUpdate( DocumentEvent e ){
		}

		public void insertUpdate( DocumentEvent e ){
			setConnectButtonStatus();
		}

		public void removeUpdate( DocumentEvent e ){
			setConnectButtonStatus();
		}
		
		/**
		 * Applies the same rule as the window handler's version but moves no focus, so typing
		 * never pulls focus away from the field being edited.
		 */
		private void setConnectButtonStatus(){
			
			if( !DisplayUtil.isEmptyString( loginDisplay.getUserName() ) &&
			    !isPasswordEmpty() )
				loginDisplay.getConnectControl().setEnabled( true );
			else
				loginDisplay.getConnectControl().setEnabled( false );
		}

		/**
		 * Returns true at the first empty field; with zero fields it returns false.
		 */
		private boolean isPasswordEmpty(){
			for( int i=0; i<pswdFieldCount; i++ ){
				if( DisplayUtil.isEmptyString( loginDisplay.getPassword(i) ) )
					return true;
			}
			return false;
		}

	}

///////////////////////////////////////////////////////////////////////////////

	// Handles the button actions
	private class ConnectHandler implements ActionListener{
		
		public void actionPerformed( ActionEvent ae ){

           	// The dialog is hidden first, but its fields stay readable until dispose() at the end
           	// of this handler.
           	loginDisplay.setVisible(false);    // dump the current window
		data.setUserName(loginDisplay.getUserName());
		// Password i is stored at index i in data, matching the field order built by
		// AuthLoginDisplay.
		for( int i=0; i<pswdFieldCount; i++ )
			data.setPassword(i, loginDisplay.getPassword(i));

		if (DisplayUtil.isMac())
		   OSXWrapper.unload("com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter");
		// store preferences for next time
		savePreferences();

           // AUTH_FINISHED is set only after the name and every password are copied into data.
           if (client != null)
               client.setAuthStatus(IAuthClient.AUTH_FINISHED);

                loginDisplay.dispose();
          	
        }
		
		// Saves the preferences 
		private void savePreferences(){
		    logger.log( Logger.DEBUG, className, "Starting save preferences thread...");
		    // A new thread per Connect keeps the event dispatch thread free while PreferencesSaver
		    // writes the shared ConnectData.
		    new Thread(  new Runnable(){
				public void run(){
					PreferencesSaver.save( data );
				}
			} ).start();
		}
	}

///////////////////////////////////////////////////////////////////////////////

	private class CancelHandler implements ActionListener{
		
		/**
		 * Gives the same outcome as closing the window: AUTH_CANCELLED, the Mac adapter unloaded
		 * and the dialog disposed, with nothing copied from the fields into data.
		 */
		public void actionPerformed( ActionEvent ae ){
           if (client != null)
               client.setAuthStatus(IAuthClient.AUTH_CANCELLED);

           if (DisplayUtil.isMac())
               OSXWrapper.unload("com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter");
           loginDisplay.dispose();
		}

	}

}
