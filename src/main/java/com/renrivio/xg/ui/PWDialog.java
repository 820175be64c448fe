/*
 * Shows a modal password prompt. The constructor takes its title from the parent and builds the
 * message label, wrapping messages longer than 40 characters into HTML lines.
 * createAndDisplayComponents lays out the logo, password field and Cancel/Login buttons, then
 * blocks in setVisible until the dialog is hidden. Login writes the typed password into the
 * ConnectData given at construction and disposes the dialog. Cancel only hides it and leaves the
 * data untouched.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class PWDialog extends JDialog
{
    /**
     * Column count for the password field, which sets its preferred width.
     */
    private static final int TEXT_BOX_LEN = 22;

    private static final Logger logger = Logger.getInstance();

    private static final String className = PWDialog.class.getName();
             
    private static final String IMAGE_FILE = "images/logo.jpg";
    
    private JPasswordField passwordText = null;
    private JButton loginButton = null;
    private JButton cancelButton = null;
    private ConnectData connectData = null;
    private JLabel authMsg = null;
    
    /**
     * parent must be non-null because its title is read, and msg must be non-null because init
     * calls its length.
     */
    public PWDialog( JFrame parent, String msg, ConnectData connectData)
    {
    	super(parent, parent.getTitle());
        init(msg, connectData);
    }    
    
    public PWDialog( JDialog parent, String msg, ConnectData connectData)
    {
    	super(parent, parent.getTitle());
        init(msg, connectData);
    }
    
    /**
     * Messages of up to 40 characters stay plain text. Longer ones become HTML, each line starting
     * with a non-breaking space, and the first space met once a line passes 40 characters is
     * replaced by a line break. Example: a 50-character message with spaces at indices 30 and 44
     * keeps the space at 30 (count 31) and breaks at 44 (count 45), leaving 5 characters on line
     * two.
     */
    private void init(String msg, ConnectData connectData)
    {
        this.connectData = connectData;

        String amsg = msg;
        int len = msg.length();
        if (len > 40)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<html>&nbsp;");
            
            int count = 0;
            int j = 0;
            
            for (int i = 0; i < len; ++i)
            {
                ++count;
                
                if((count > 40) &&
                        msg.charAt(i) == ' ')
                {
                    sb.append("<br>&nbsp;");
                    // Restarting at 0 makes the next character count as 1 on the new line.
                    count = 0;
                }
                else
                {
                    sb.append(msg.charAt(i));
                }
            }
            sb.append("</html>");
            amsg = sb.toString();            
        }    
        
        authMsg = new JLabel(amsg, SwingConstants.LEFT);
    }
    
    public void createAndDisplayComponents()
    {      
        logger.log(Logger.DEBUG, className, "Entered createAndDisplayComponents()...");  
                
        setResizable(false);        

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());                 

        JPanel imagePanel = new JPanel();
        imagePanel.setLayout(new BorderLayout());
        JLabel imageLabel = new JLabel(DisplayUtil.getImageIcon(IMAGE_FILE));

        // The wrapped message sits under the logo in the same panel, and both span the full grid
        // width.
        imagePanel.add(imageLabel,BorderLayout.NORTH);
        imagePanel.add(authMsg,BorderLayout.SOUTH);
        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraint = null;
        JPanel pane = new JPanel(gridbag);                  

        constraint = new GridBagConstraints();
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.anchor = GridBagConstraints.CENTER;
        constraint.weightx = 1;
        gridbag.setConstraints(imagePanel,constraint);    
        pane.add(imagePanel,constraint);

        // password
        passwordText = new JPasswordField(TEXT_BOX_LEN);

        constraint = new GridBagConstraints();
        constraint.insets = new Insets (12, 5, 0, 4);
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.weightx = 1;
        pane.add(passwordText, constraint);

        constraint = new GridBagConstraints();
        constraint.insets = new Insets (4, 7, 0, 4);
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.gridx = 0;
        constraint.gridy = 2;        
        // An empty label in row 2 gives spacing between the password field and the buttons.
        pane.add(new JLabel("", SwingConstants.CENTER), constraint);        
        
        JPanel buttonPanel = new JPanel();
        loginButton = new JButton(Messages.getString("PWDialog.LOGIN.BUTTON.CAPTION"));        
        cancelButton = new JButton(Messages.getString("PWDialog.CANCEL.BUTTON.CAPTION"));
        buttonPanel.add(cancelButton);        
        buttonPanel.add(loginButton);
        // Placing the button panel in the EAST of a BorderLayout pushes the buttons to the right
        // edge, with Cancel left of Login.
        JPanel btP = new JPanel(new BorderLayout());
        btP.add(buttonPanel, BorderLayout.EAST);
                 
        constraint = new GridBagConstraints();
        constraint.gridx = 0;
        constraint.gridy = 3;
        constraint.gridwidth = GridBagConstraints.REMAINDER;
        constraint.anchor = GridBagConstraints.EAST;    
        gridbag.setConstraints(buttonPanel,constraint);
        pane.add(btP, constraint);
        
        loginButton.addActionListener(new LoginHandler());
        cancelButton.addActionListener(new CancelHandler());
         
        // Add key listeners for Enter key behaviour on various inputs
        KeyListener keyHandler = new KeyHandler();
        passwordText.addKeyListener(keyHandler);
        loginButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
        // Also on the dialog, so Enter and Escape work when the dialog itself holds focus.
        addKeyListener(keyHandler);
       
        addWindowListener(new WindowHandler());
       
        contentPane.add(pane);
        // The first pack sets the dialog width. The logo is then scaled to that width, and a
        // second pack fits the new image height.
        pack();
        
        ImageIcon icon = DisplayUtil.fitImageHorizontally(IMAGE_FILE, getWidth());
        imageLabel.setIcon(icon);
        
        pack();
        
        // center dialog on screen
        DisplayUtil.centerWindow(this);

        // Modal is set before setVisible, so setVisible blocks the caller until Login or Cancel
        // hides the dialog.
        setModal(true);
        setVisible(true);

        logger.log(Logger.DEBUG, className, "Entered createAndDisplayComponents()...");
    }    
    
    
    ConnectData getConnectData()
    {
        return connectData;
    }       
    
    /**
     * Builds a new String from the field's characters on every call; an empty field gives an empty
     * string.
     */
    String getPassword()
    {
        return new String(passwordText.getPassword());
    }
    

    /**
     * On activation, focus goes to the password field if it is empty, else to Login if enabled,
     * else to Cancel.
     */
    private class WindowHandler extends WindowAdapter
    {
        public void windowActivated(WindowEvent we)
        {
            setFocus();   
        }
          
        private void setFocus()
        {
            if (DisplayUtil.isEmptyString(getPassword()) == true)            
            {
                DisplayUtil.setFocus(passwordText);
            }               
            else if (loginButton.isEnabled() == true)
            {
                DisplayUtil.setFocus(loginButton);
            }
            else
            {
                DisplayUtil.setFocus(cancelButton);
            }    
        }             
    }

    /**
     * Enter on a button clicks that button, while Enter in the password field or on the dialog
     * clicks Login. Escape always clicks Cancel.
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
                    {
                        loginButton.doClick();
                    }
                    break;
                    
                case KeyEvent.VK_ESCAPE:
                    cancelButton.doClick();
                    break;                    
            }
        }
    }

    private class CancelHandler implements ActionListener
    {
        /**
         * Only hides the dialog, which ends the modal wait; the dialog is not disposed and no
         * password is stored.
         */
        public void actionPerformed(ActionEvent ae)
        {
            PWDialog.this.setVisible(false);
        }
    }
    
    private class LoginHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent ae)
        {
            // Hides the dialog, then stores the typed password through setPassword(String) on the
            // ConnectData from the constructor before disposing.
            PWDialog.this.setVisible(false);            
            
            ConnectData data = PWDialog.this.getConnectData();            
            data.setPassword(getPassword());
            dispose();
        }
    }
}
