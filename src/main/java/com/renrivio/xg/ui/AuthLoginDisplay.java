/*
 * Builds the login dialog's widgets, a logo, a message line, a user name field, a given number of
 * password fields and a button row, then sizes and centers the window. The dialog is owned by
 * ConnectUI.ctParent and is modal unless built for initial authentication, which also adds a
 * Properties button to the row. createComponents() must run before display() and before the
 * control getters, since the controls are created there; AuthLogin attaches its handlers through
 * those getters and reads the entries by index.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthLoginDisplay extends JDialog{

	/**
	 * Column width, in characters, of the name and password fields.
	 */
	private static final int TEXT_BOX_LEN = 25;
		
	private static final Logger logger = Logger.getInstance();
	private static final String className = AuthLoginDisplay.class.getName();
	
	private static final String IMAGE_FILE = "images/logo.jpg";
	
	private JTextField userNameText = null; 
	/**
	 * Holds the JPasswordField objects in display order; index i sits in grid row i+1 because row
	 * 0 holds the user name.
	 */
	private ArrayList authFields = new ArrayList(); 
	private JButton connectButton = null, cancelButton = null;
	private JButton helpButton = null, propertiesButton = null;
        private String message = null;
	private int pswdFieldCount = 1;
        /**
         * When true the dialog is non-modal and shows the Properties button.
         */
        private boolean initialAuth = false;

	private static final String OSX_REOPEN_ADAPTER = "com.renrivio.xg.ui.misc.osx.OSXAppReOpenAdapter";

	public AuthLoginDisplay( String title, String message, int fieldCount ){
            this( title, message, fieldCount, false);
        }

	public AuthLoginDisplay( String title, String message, int fieldCount, boolean initialAuth ){
            // The third argument sets modality, false for initialAuth, so only the non-initial
            // dialog blocks its caller when shown.
            super( ConnectUI.ctParent, title, !initialAuth );
            this.message = message;
            pswdFieldCount = fieldCount;
            this.initialAuth = initialAuth;
        }
	
	public void createComponents(){

		logger.log( Logger.DEBUG, className, "Entered createAndDisplayComponents()...");
		
                JPanel centerPanel = null;
	        JPanel buttonPanel = null;
		JPanel imagePanel = null;
		JPanel labelPanel = null;
		JPanel loginPanel = null;
		
		labelPanel = new JPanel( new GridBagLayout() );
		loginPanel = new JPanel( new GridBagLayout() );
		
		JLabel firstLabel = null;
		JLabel imageLabel = null;
		JLabel userNameLabel = null;
		JLabel passwordLabel = null;
		JPasswordField passwordText = null;
	
		setResizable( false );

		Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout() );
		GridBagConstraints constraints  = new GridBagConstraints();
		constraints.weightx = 100.0; constraints.weighty = 100.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		
		// create image panel, which goes at top of content area
		imagePanel = new JPanel();
		imagePanel.setLayout( new BorderLayout() );
		imageLabel = new JLabel();              // blank until image is loaded
		imagePanel.add( imageLabel, BorderLayout.NORTH );
		
		// Create label panel
		firstLabel = new JLabel( message );
                Font labelFont = firstLabel.getFont();
                // Shrinks the message font by two points, e.g. from 12 to 10.
                labelFont = labelFont.deriveFont( labelFont.getSize() - 2.0f );
                firstLabel.setFont( labelFont );
		constraints.anchor = GridBagConstraints.WEST ;
		// The 30-pixel left inset lines the message up with the field labels below, which use the
		// same left inset.
		constraints.insets = new Insets( 0, 30, 0, 30 );
		DisplayUtil.addComponent( labelPanel, firstLabel, constraints, 0, 0, 1, 1 );
			
		// add all text fields and labels to the login panel
		userNameLabel = new JLabel( Messages.getString( "LoginDisplay.USERNAME.LABEL.CAPTION" ) );
		constraints.anchor = GridBagConstraints.WEST ;
		constraints.insets = new Insets( 0, 30, 2, 5 );
		DisplayUtil.addComponent( loginPanel, userNameLabel, constraints, 0, 0, 1, 1 );
		
		userNameText = new JTextField( TEXT_BOX_LEN );
		constraints.anchor = GridBagConstraints.WEST ;
		constraints.insets = new Insets( 0, 5, 2, 30 );
		DisplayUtil.addComponent( loginPanel, userNameText, constraints, 1, 0, 1, 1 );
	
	
		//create pswdFieldCount number of password fields
		authFields.clear();
		int bottomSpc;
		for( int i=1; i<=pswdFieldCount; i++ ){

			// Only the last password row gets 10 pixels below it to set the fields apart from the
			// buttons; with 3 fields, rows 1 and 2 get 2 and row 3 gets 10.
			bottomSpc = ( i==pswdFieldCount )?10:2;
	
			passwordLabel = new JLabel( Messages.getString( "LoginDisplay.PASSWORD.LABEL.CAPTION" ) );
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets( 0, 30, bottomSpc, 5 );
			DisplayUtil.addComponent( loginPanel, passwordLabel, constraints, 0, i, 1, 1 );
			
			passwordText = new JPasswordField( TEXT_BOX_LEN );
			authFields.add( passwordText );
			constraints.anchor = GridBagConstraints.WEST ;
			constraints.insets = new Insets( 0, 5, bottomSpc, 30 );
			DisplayUtil.addComponent( loginPanel, passwordText, constraints, 1, i, 1, 1 );
		}
		
		// add all the buttons to the button panel
		buttonPanel = new JPanel();
                connectButton = new JButton( Messages.getString( "LoginDisplay.CONNECT.BUTTON.CAPTION" ) );
                // Starts disabled; AuthLogin's handlers enable it once the name and all passwords
                // are filled.
                connectButton.setEnabled(false);
                cancelButton = new JButton( Messages.getString( "LoginDisplay.CANCEL.BUTTON.CAPTION" ) );
                // Created in every case, so getPropertiesControl() returns a button after
                // createComponents(), but placed in the row only for initial authentication.
                propertiesButton = new JButton( Messages.getString( "LoginDisplay.PROPS.BUTTON.CAPTION" ) );
                helpButton = new HelpButton( Messages.getString( "LoginDisplay.HELP.BUTTON.CAPTION" ), null );
                buttonPanel.add(connectButton);
                buttonPanel.add(cancelButton);
                if (initialAuth)
                    buttonPanel.add(propertiesButton);
                buttonPanel.add(helpButton);

		// create the center panel
		centerPanel = new JPanel();
		// Leaves a 10-pixel vertical gap between message, fields and buttons, with 15 pixels above
		// and 10 below the whole block.
		centerPanel.setLayout( new BorderLayout( 0, 10 ) );
		centerPanel.setBorder( BorderFactory.createEmptyBorder( 15, 0, 10, 0 ) );
		centerPanel.add( labelPanel, BorderLayout.NORTH );
		centerPanel.add( loginPanel, BorderLayout.CENTER );
		centerPanel.add( buttonPanel, BorderLayout.SOUTH );
		
		// add components into main content panel
		contentPane.add( imagePanel, BorderLayout.NORTH );
		contentPane.add( centerPanel, BorderLayout.CENTER );
		
		// the logo fits the preferred width, and the window gets its final size and place
		// before pack() creates it, so no later resize or move can race the first size
		ImageIcon icon = DisplayUtil.fitImageHorizontally( IMAGE_FILE, getPreferredSize().width );
		imageLabel.setIcon( icon );
		setSize( getPreferredSize() );
		
		// center the window
		DisplayUtil.centerWindow( this );
		pack();
		
		logger.log( Logger.DEBUG, className, "Finished createAndDisplayComponents()...");
		
	}
	
	/**
	 * For the modal dialog this call blocks until the dialog is hidden.
	 */
	public void display(){
		setVisible( true );
	}
	
	public String getUserName(){
		return userNameText.getText();
	}
	
	public JTextField getUserNameControl(){ return userNameText; }
	
	public String getPassword(){ return getPassword(0); }   // first field => 0

	/**
	 * Returns the field's characters as a new String; an out-of-range index throws
	 * IllegalArgumentException from getPasswordControl rather than yielding an empty string.
	 */
	public String getPassword(int index){
		JPasswordField passwordControl = getPasswordControl(index);
		if( passwordControl != null)
			return new String( passwordControl.getPassword() );
		return "";
	}

	public JPasswordField getPasswordControl(){ return getPasswordControl(0); }
	
	/**
	 * Valid indices run from 0 to the field count minus one; before createComponents() the list is
	 * empty, so every index throws.
	 */
	public JPasswordField getPasswordControl(int index){

		if( 0 <= index && index < authFields.size() )
			return (JPasswordField)authFields.get(index);
		else
			throw new IllegalArgumentException("_InternalError:Incorrect auth field index");
	}

	/**
	 * The button getters return null until createComponents() has run.
	 */
	public JButton getConnectControl(){ return connectButton; }
	
	public JButton getCancelControl(){ return cancelButton; }

	public JButton getHelpControl(){ return helpButton; }

	public JButton getPropertiesControl(){ return propertiesButton; }
}
