/*
 * Launches the connection UI. main optionally takes an install directory from the first argument
 * and builds a ConnectUI, which registers a shutdown hook and, on macOS, application menu
 * handlers. It then turns off look-and-feel window decorations, shows an empty undecorated parent
 * frame and starts the login. startConnection loads the saved settings, adjusts the password field
 * count and hands everything to InitialAuthLogin. Any Throwable from these steps is logged rather
 * than rethrown.
 */
package com.renrivio.xg.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.ShutDownHook;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/* This is the connectUI class, this is the executable that gets run when the user wants to
 connect */
public class ConnectUI {
	private static final String className = ConnectUI.class.getName();
	private static final Logger logger = Logger.getInstance();
	private static final String windowTitle = Messages.getString("LoginDisplay.WINDOW.TITLE.TEXT");
	
	/**
	 * Static parent frame shared across the UI, created at most once by createParentFrame.
	 */
	public static JFrame ctParent = null;
	public ConnectUI() {
		init();
	}
	
	private void init() {
		// Registered first, so the hook runs on any later JVM exit, including the System.exit in
		// handleQuit.
		Runtime.getRuntime().addShutdownHook(new ShutDownHook());
		if(DisplayUtil.isMac()) {
			logger.log(Logger.DEBUG, className, "Adding Mac OS X menu handlers");
			
			//Register application menu handlers for OS X
			System.setProperty(Messages.getString("General.OSX.ABOUT.KEY"), Messages.getString("General.OSX.ABOUT.VALUE"));
			new MacOSMenuHandler();
		}
	}
	
	private static void createParentFrame()
    {
		//this is a frame which is displayed prior to connectUI being launched
		if (ctParent == null)
        {
	        // Guarded by the null check above, so repeated calls reuse the existing frame.
	        ctParent = new JFrame(windowTitle);
	        ctParent.setUndecorated(true);
	        ctParent.setResizable(false);
	        ctParent.getContentPane().setLayout(new BorderLayout());

	        // Packing an empty content pane gives the smallest possible frame, which is then
	        // centred and shown.
	        ctParent.pack();
	        DisplayUtil.centerWindow(ctParent);
	        ctParent.setVisible(true);
        }
    }
	
	public static void main(String args[]) {
		
		logger.log(Logger.DEBUG, className, "Starting ctui...");
		if (args.length >= 1)
			DisplayUtil.setXGInstallDir(args[0]);
		
		try {
			ConnectUI ctui = new ConnectUI();
			
			//Any component created going forward do not have the decoration of the underlying concrete look and feel
			javax.swing.JFrame.setDefaultLookAndFeelDecorated(false);
			javax.swing.JDialog.setDefaultLookAndFeelDecorated(false);
			
			createParentFrame();
			
			ctui.startConnection();
		} catch(Throwable th) {
			logger.log(Logger.ERROR, th);
		}
	}
	
	private void startConnection() throws Exception {
		ConnectData initialConnectData= Util.getConnectDataFromPrefsFile();
		
		// Without a saved server or realm, or with a non-positive count, the login starts with one
		// password field; for example, a saved count of 3 with an empty realm becomes 1.
		if(DisplayUtil.isEmptyString(initialConnectData.getVpnServer()) 
				|| DisplayUtil.isEmptyString(initialConnectData.getRealmName())
				|| initialConnectData.getInitialPasswordFields() <= 0) {
			initialConnectData.setInitialPasswordFields(1);
		}

		InitialAuthLogin login = new InitialAuthLogin(initialConnectData,
				Messages.getString("ReAuthLoginDisplay.LABEL2.TEXT"), initialConnectData.getInitialPasswordFields());
		login.login();
	}

    /**
     * Extends the Apple Java extension's Application to enable the Preferences menu item and route
     * the About, Preferences and Quit menu items to this UI.
     */
    private class MacOSMenuHandler extends Application {
		
		public MacOSMenuHandler() {
			setEnabledPreferencesMenu(true);
			
			//Add application specific menu handlers
			addApplicationListener(new AppMenuHandler());
		}
		
		private class AppMenuHandler extends ApplicationAdapter {
			
			public void handlePreferences(ApplicationEvent ae) {
				// Marks the event as handled so the system does not also apply its own default
				// action.
				ae.setHandled(true);
				PreferencesDisplay disp = new PreferencesDisplay();
				disp.setVisible(true);
			}
			
			public void handleAbout(ApplicationEvent ae) {
				ae.setHandled(true);
				// The About dialog is built on the event dispatch thread through invokeLater.
				javax.swing.SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						AboutDisplay display = new AboutDisplay();
						display.createAndDisplayComponents();
					}
				});
			}
			
			public void handleQuit(ApplicationEvent ae) {
				ae.setHandled(true);
				// Exiting runs the registered shutdown hooks, including the ShutDownHook added in
				// init.
				System.exit(0);
			}
		}
	}
}
