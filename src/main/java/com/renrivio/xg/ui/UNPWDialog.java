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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class represents a dialog box to collect proxy authentication
 * username and password.
 * 
 */
public class UNPWDialog extends JDialog {

	private static final int TEXT_BOX_LEN = 22;
	private static final Logger logger = Logger.getInstance();
	private static final String className = UNPWDialog.class.getName();
	private static final String IMAGE_FILE = "images/logo.jpg";

	private JTextField userNameText = null;
	private JPasswordField passwordText = null;
	private JButton loginButton = null;
	private JButton cancelButton = null;

	private ConnectData connectData = null;
	private JLabel authMsg = null;

	/**
	 * Instantiates a new UNPWDialog object.
	 * 
	 * @param parent
	 *            parent frame
	 * @param msg
	 *            message to be displayed
	 * @param connectData
	 *            Object containing all required data
	 */
	public UNPWDialog(JFrame parent, String msg, ConnectData connectData) {
		// The parent must not be null, because its title is read here and becomes this dialog's
		// title.
		super(parent, parent.getTitle());
		this.connectData = connectData;
		// The message label is only placed in grid row 1 when createAndDisplayComponents() runs.
		// Nothing is laid out until then.
		authMsg = new JLabel(msg, JLabel.CENTER);
	}

	/**
	 * Instantiates a new UNPWDialog object.
	 * 
	 * @param parent
	 *            parent dialog box
	 * @param msg
	 *            message to be displayed
	 * @param connectData
	 *            Object containing all required data
	 */
	public UNPWDialog(JDialog parent, String msg, ConnectData connectData) {
		super(parent, parent.getTitle());
		this.connectData = connectData;
		authMsg = new JLabel(msg, JLabel.CENTER);
	}

	/**
	 * Constructs GUI components
	 */
	public void createAndDisplayComponents() {
		logger.log(Logger.DEBUG, className, "Entered createAndDisplayComponents()...");
		this.setResizable(false);

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		JPanel imagePanel = new JPanel();
		imagePanel.setLayout(new BorderLayout());
		JLabel imageLabel = new JLabel(DisplayUtil.getImageIcon(IMAGE_FILE));
		imagePanel.add(imageLabel, BorderLayout.NORTH);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = null;

		JPanel p1 = new JPanel(gridbag);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		gridbag.setConstraints(imagePanel, c);
		p1.add(imagePanel, c);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 20, 0, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 1;
		p1.add(authMsg, c);

		// Create the username label
		JLabel label = new JLabel(Messages.getString("UNPWDialog.USERNAME.LABEL.CAPTION"), JLabel.RIGHT);
		c = new GridBagConstraints();
		c.insets = new Insets(10, 20, 0, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 2;
		p1.add(label, c);

		userNameText = new JTextField(TEXT_BOX_LEN);
		// A non-empty stored username enables Login and moves focus to the password field when the
		// window is activated.
		userNameText.setText(connectData.getProxyUserName());
		c = new GridBagConstraints();
		c.insets = new Insets(10, 0, 0, 20);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1;
		p1.add(userNameText, c);

		// Create the password label
		label = new JLabel(Messages.getString("UNPWDialog.PASSWORD.LABEL.CAPTION"), JLabel.RIGHT);
		c = new GridBagConstraints();
		c.insets = new Insets(12, 20, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 3;
		p1.add(label, c);

		// The password is never pre-filled, so it must always be typed.
		passwordText = new JPasswordField(TEXT_BOX_LEN);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(12, 0, 0, 20);
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		c.gridx = 1;
		c.gridy = 3;
		p1.add(passwordText, c);

		c = new GridBagConstraints();
		c.insets = new Insets(4, 7, 0, 4);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy = 4;
		p1.add(new JLabel("", JLabel.CENTER), c);

		JPanel p2 = new JPanel();

		loginButton = new JButton(Messages.getString("UNPWDialog.LOGIN.BUTTON.CAPTION"));
		// Login stays disabled while the username is empty. An empty password is still accepted.
		loginButton.setEnabled(false);

		cancelButton = new JButton(Messages.getString("UNPWDialog.CANCEL.BUTTON.CAPTION"));

		p2.add(loginButton);
		p2.add(cancelButton);

		JPanel btP = new JPanel(new BorderLayout());
		btP.add(p2, BorderLayout.CENTER);

		c = new GridBagConstraints();
		c.insets = new Insets(10, 20, 10, 20);
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		gridbag.setConstraints(p2, c);
		p1.add(btP, c);

		loginButton.addActionListener(new LoginHandler());
		cancelButton.addActionListener(new CancelHandler());

		KeyListener keyHandler = new KeyHandler();
		userNameText.addKeyListener(keyHandler);
		passwordText.addKeyListener(keyHandler);
		loginButton.addKeyListener(keyHandler);
		cancelButton.addKeyListener(keyHandler);
		// The handler is attached to every focusable part, so Enter and Escape work wherever the
		// focus is.
		this.addKeyListener(keyHandler);

		DocumentListener docListener = new TextChangeHandler();
		userNameText.getDocument().addDocumentListener(docListener);
		passwordText.getDocument().addDocumentListener(docListener);

		/*
		 * --- Handle Window Events --
		 */
		addWindowListener(new WindowHandler());

		contentPane.add(p1);
		// The first pack fixes the width from the text fields and buttons.
		pack();

		// The logo is then scaled to that width, which changes its height.
		ImageIcon icon = DisplayUtil.fitImageHorizontally(IMAGE_FILE, getWidth());
		imageLabel.setIcon(icon);

		// Packing again fits the dialog to the new image height. Without this step the dialog
		// would keep its old size.
		pack();

		DisplayUtil.centerWindow(this);
		// Modal is set before showing, so setVisible(true) blocks the caller.
		this.setModal(true);
		this.setVisible(true);

		logger.log(Logger.DEBUG, className, "Entered createAndDisplayComponents()...");
	}

	/**
	 * This class handles the window activity. Enables and sets the focus
	 */
	private class WindowHandler extends WindowAdapter {

		/**
		 * This runs on every activation, not only the first one, so the button state and focus are
		 * worked out again each time.
		 */
		public void windowActivated(WindowEvent we) {
			setLoginButtonStatus();
			setFocus();
		}

		private void setLoginButtonStatus() {
			if (DisplayUtil.isEmptyString(getUserName())) {
				loginButton.setEnabled(false);
			} else {
				loginButton.setEnabled(true);
			}
		}

		/**
		 * Focus goes to the first field still empty. If both are filled, it goes to Login, or to
		 * Cancel when Login is disabled.
		 */
		private void setFocus() {
			if (DisplayUtil.isEmptyString(getUserName())) {
				DisplayUtil.setFocus(userNameText);
			} else if (DisplayUtil.isEmptyString(getPassword())) {
				DisplayUtil.setFocus(passwordText);
			} else if (loginButton.isEnabled()) {
				DisplayUtil.setFocus(loginButton);
			} else {
				DisplayUtil.setFocus(cancelButton);
			}
		}
	}

	/**
	 * Handles the Enter and Escape keys
	 */
	private class KeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent ke) {
			switch (ke.getKeyCode()) {
			// check pressed key
			case KeyEvent.VK_ENTER:
				// If the current Button has focus then activate it.
				// otherwise activate the LoginButton
				Object source = ke.getSource();
				// Enter on a focused button clicks that button, so Enter on Cancel cancels. Enter
				// anywhere else clicks Login.
				if (source instanceof JButton) {
					((JButton) source).doClick();
					break;
				}
				loginButton.doClick();
				break;

			case KeyEvent.VK_ESCAPE:
				cancelButton.doClick();
				break;

			}
		}

	}

	/**
	 * Handles changes in the username and password fields. This is to change
	 * the status of Login button.
	 */
	private class TextChangeHandler implements DocumentListener {
		/**
		 * Attribute changes do not alter the text, so the button state is left alone.
		 */
		public void changedUpdate(DocumentEvent e) {
		}

		public void insertUpdate(DocumentEvent e) {
			setLoginButtonStatus();
		}

		public void removeUpdate(DocumentEvent e) {
			setLoginButtonStatus();
		}

		/**
		 * Must apply the same rule as WindowHandler.setLoginButtonStatus(), or the button state
		 * would depend on which event came last.
		 */
		private void setLoginButtonStatus() {
			if (DisplayUtil.isEmptyString(getUserName()))
				loginButton.setEnabled(false);
			else
				loginButton.setEnabled(true);
		}

	}

	/**
	 * Returns connectData object
	 * 
	 * @return a ConnectData object
	 */
	ConnectData getConnectData() {
		return connectData;
	}

	/**
	 * Returns username entered by user
	 * 
	 * @return a String containing username provided by the user
	 */
	String getUserName() {
		return userNameText.getText();
	}

	/**
	 * Returns password entered by user
	 * 
	 * @return a String containing password provided by the user
	 */
	String getPassword() {
		// Copies the field's char array into an immutable String.
		return new String(passwordText.getPassword());
	}

	/**
	 * This class handles the event generated due to a click on Cancel button
	 */
	private class CancelHandler implements ActionListener {

		public void actionPerformed(ActionEvent ae) {
			// Only hides the dialog. connectData keeps its earlier values and the dialog is not
			// disposed.
			setVisible(false);
		}
	}

	/**
	 * This class handles Login button press. Sets the required values in the
	 * ConnectData class.
	 */
	private class LoginHandler implements ActionListener {

		public void actionPerformed(ActionEvent ae) {
			// The fields still hold their text after hiding. The values are copied before
			// dispose() releases the dialog.
			setVisible(false);
			ConnectData data = getConnectData();
			data.setProxyUserName(getUserName());
			data.setProxyPassword(getPassword());
			dispose();
		}
	}

}
