/*
 * Shows a modal dialog with a server certificate's details and records the user's choice in the
 * shared ConnectData as accepted or rejected. createAndDisplayComponents parses the raw
 * certificate text, builds a styled read-only text pane with Accept and Reject buttons, starts a
 * two-minute timer, then blocks in setVisible until the dialog is disposed. Every exit path
 * (button click, Enter or Escape key, window close or timeout) stops the timer before writing the
 * response, and every rejection path also clears password 0. If the parser reports nothing to
 * show, the certificate is accepted without any window appearing.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.misc.CertificateDetails;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

//Class for displaying certificate information to the user. Depending
//if the user accepts/rejects the certificate it sets a value in the
//connectData passed
public class CertificateDisplay extends JDialog {
	
	private JTextPane certTextArea = null;
	
	private JButton acceptButton = null;
	private JButton rejectButton = null;
	
	/**
	 * Shared with the caller; this dialog writes only the certificate response and, on rejection,
	 * password 0.
	 */
	private ConnectData connectData = null;
	private String rawCertLines = null;
	
	/**
	 * Timeout timer; each exit handler stops it so it cannot fire after the user has already
	 * chosen.
	 */
	private Timer timer = null;
	
	/**
	 * Text styles shared by all instances and built once in the static block below; all four set
	 * centre alignment, HEADING adds 14-point bold, and HIGHLIGHT adds red and is used only for
	 * the status line.
	 */
	private static SimpleAttributeSet KEY = null;
	private static SimpleAttributeSet VALUE = null;
	private static SimpleAttributeSet HEADING = null;
	private static SimpleAttributeSet HIGHLIGHT = null;
	
	/**
	 * Pattern the certificate's start and end dates are expected to match; getDateInLocaleFormat
	 * parses with it strictly.
	 */
	private static final String DATE_TIME_FORMAT =  "MMM dd HH:mm:ss yyyy z";
	
	/**
	 * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
	 */
	private static final int TIMEOUT_PERIOD = 2 * 60 * 1000;
	
	static {
		KEY = new SimpleAttributeSet();
		StyleConstants.setBold(KEY, true);
		StyleConstants.setAlignment(KEY, StyleConstants.ALIGN_CENTER);
		
		VALUE = new SimpleAttributeSet();
		StyleConstants.setBold(VALUE, false);	
		StyleConstants.setAlignment(VALUE, StyleConstants.ALIGN_CENTER);
		
		HEADING = new SimpleAttributeSet();
		StyleConstants.setFontSize(HEADING, 14);
		StyleConstants.setBold(HEADING, true);
		StyleConstants.setAlignment(HEADING, StyleConstants.ALIGN_CENTER);
		
		HIGHLIGHT = new SimpleAttributeSet();
		StyleConstants.setBold(HIGHLIGHT, false);
		StyleConstants.setAlignment(HIGHLIGHT, StyleConstants.ALIGN_CENTER);
		StyleConstants.setForeground(HIGHLIGHT, Color.RED);
	}
	
	public CertificateDisplay(ProgressDisplay parent, ConnectData connectData, String rawCertLines) {
		super(parent, true);
		this.connectData = connectData;
		this.rawCertLines = rawCertLines;
	}
	
	public void createAndDisplayComponents() {
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		
		CertificateDetails certDetails = new CertificateDetails();
		// A false result means there is nothing to ask about, so the certificate is accepted and
		// no window is built or shown.
		boolean showCert = certDetails.populateDetails(rawCertLines);
		if(!showCert) {
			connectData.setCertificateResponse(ConnectData.CERT_ACCEPTED);
			return;
		}
		setTitle(Messages.getString("CertificateDisplay.WINDOW.TITLE.TEXT"));
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		
		JPanel textPanel = new JPanel();
		certTextArea = new JTextPane();
		certTextArea.setEditable(false);
		// Must come after the pane is created, since every append writes into certTextArea's
		// document.
		showCertificateDetails(certDetails);
		// Matches the panel background so the read-only pane blends in with the dialog.
		certTextArea.setBackground(mainPanel.getBackground());
		textPanel.add(certTextArea);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		acceptButton = new JButton(Messages.getString("CertificateDisplay.ACCEPT.BUTTON.CAPTION"));
		rejectButton = new JButton(Messages.getString("CertificateDisplay.REJECT.BUTTON.CAPTION"));
		
		buttonPanel.add(acceptButton);
		buttonPanel.add(rejectButton);
		
		mainPanel.add(textPanel, BorderLayout.NORTH);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		// One handler serves both buttons, so Enter activates whichever button has key focus.
		KeyHandler keyHandler = new KeyHandler();
		
		rejectButton.addActionListener(new RejectHandler());
		rejectButton.addKeyListener(keyHandler);
		
		acceptButton.addActionListener(new AcceptHandler());
		acceptButton.addKeyListener(keyHandler);
		
		// Covers closing from the window frame, which counts as a rejection, and keeps focus on
		// Accept.
		addWindowListener(new WindowHandler());
		
		//Default focus on accept button
		DisplayUtil.setFocus(acceptButton);		
		getContentPane().add(mainPanel);
		
		// Started only once the components exist; Swing timers repeat by default, so
		// TimeoutHandler stops it on its first tick to make it fire once.
		timer = new Timer(TIMEOUT_PERIOD, new TimeoutHandler());
		timer.start();

		pack();
		DisplayUtil.centerWindow(this);
		// The dialog is modal, so this call returns only after a handler disposes it, by which
		// time the certificate response has been set.
		setVisible(true);
	}

	ConnectData getConnectData()
	{
		return connectData;
	}

	/**
	 * Writes the sections in display order: intro text, issued to, issued by, validity, serial
	 * number and status, each a heading followed by label and value pairs, with blank lines
	 * between sections.
	 */
	private void showCertificateDetails(CertificateDetails certDetails) {
		
		CertificateDetails.Entity issuer = certDetails.getIssuer();
		CertificateDetails.Entity recipient = certDetails.getRecipient();
		CertificateDetails.Validity validity = certDetails.getValidity();
		
		// The recipient's host name is spliced between two localized fragments of the intro
		// sentence.
		appendText(Messages.getString("CertificateDisplay.CERT.INFO.MSG1")+recipient.getHostName()+
				Messages.getString("CertificateDisplay.CERT.INFO.MSG2"), VALUE);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.INFO.MSG3"), VALUE);
		appendNewLine();
		appendNewLine();
		
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.HEADER.ISSUED_TO"), HEADING);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.COMMON_NAME"), KEY);
		appendText(recipient.getHostName(), VALUE);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.ORGANIZATION"), KEY);
		appendText(recipient.getOrganization(), VALUE);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.COUNTRY"), KEY);
		appendText(recipient.getCountry(), VALUE);
		appendNewLine();
		appendNewLine();
		
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.HEADER.ISSUED_BY"), HEADING);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.COMMON_NAME"), KEY);
		appendText(issuer.getHostName(), VALUE);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.ORGANIZATION"), KEY);
		appendText(issuer.getOrganization(), VALUE);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.COUNTRY"), KEY);
		appendText(issuer.getCountry(), VALUE);
		appendNewLine();
		appendNewLine();
		
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.HEADER.VALIDITY"), HEADING);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.ISSUED_ON"), KEY);
		// Dates are reformatted to the locale's date-only form; if parsing fails, the raw string
		// is shown as is.
		String startDateStr = validity.getStartDate();
		startDateStr = getDateInLocaleFormat(DATE_TIME_FORMAT, startDateStr);
		appendText(startDateStr, VALUE);
		appendNewLine();
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.SUBHEADER.EXPIRES_ON"), KEY);
		String endDateStr = validity.getEndDate();
		endDateStr = getDateInLocaleFormat(DATE_TIME_FORMAT, endDateStr);
		appendText(endDateStr, VALUE);
		appendNewLine();
		appendNewLine();
		
		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.HEADER.SERIAL_NUMBER"), HEADING);
		appendNewLine();
		appendText(certDetails.getSerialNumber(), VALUE);
		appendNewLine();
		appendNewLine();

		appendText(Messages.getString("CertificateDisplay.CERT.DETAILS.HEADER.STATUS"), HEADING);
		appendNewLine();
		// Status is the only text in the red HIGHLIGHT style.
		appendText(certDetails.getStatus(), HIGHLIGHT);
		appendNewLine();
	}
	
	/**
	 * Collapses the selection to an empty range at the document end, placing the caret after the
	 * last inserted text.
	 */
	private void setEndSelection(Document doc) {
		certTextArea.setSelectionStart(doc.getLength());
		certTextArea.setSelectionEnd(doc.getLength());
	}
	
	/**
	 * Newlines use the VALUE style so they carry no bold or heading size.
	 */
	private void appendNewLine() {
		appendText(DisplayUtil.NEW_LINE, VALUE);		
	}
	
	/**
	 * Always inserts at the current end of the document, so calls must run in the order the text
	 * should appear.
	 */
	private void appendText(String text, AttributeSet set) {
		Document doc = certTextArea.getDocument();
		
		setEndSelection(doc);
		
		try {
			doc.insertString(doc.getLength(), text, set);
		} catch(BadLocationException e) {
			//Ignore since the end is guaranteed to be a valid location
			//TODO: Log e
		}
	}
		
	/**
	 * Parses dateTimeStr with the given pattern in the default locale and reformats it with the
	 * default locale's medium date style, which drops the time and zone; on a parse failure the
	 * input comes back unchanged.
	 */
	private String getDateInLocaleFormat(String currentFormat, String dateTimeStr) {
		DateFormat df = new SimpleDateFormat(currentFormat);
		// Non-lenient, so out-of-range fields such as a day of 32 fail to parse instead of rolling
		// over into the next month.
		df.setLenient(false);
		try {
			Date date = df.parse(dateTimeStr);
			return DateFormat.getDateInstance().format(date);
		} catch(ParseException e) {
			//Fall back to the unparsed date string
			//TODO: Log e
		}
		return dateTimeStr;
	}
	
	private class KeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent ke) {
			
			switch(ke.getKeyCode()) {
			
			// The handler is attached only to the two buttons, so Enter normally clicks the
			// focused button; the else branch falls back to Accept.
			case KeyEvent.VK_ENTER:
				Object source = ke.getSource();
				if((source instanceof JButton)) {
					JButton button = (JButton)source;
					button.doClick();
				} else {
					acceptButton.doClick();
				}
				break;
				
			case KeyEvent.VK_ESCAPE:
				// Escape always means Reject and goes through the same handler as a mouse click.
				rejectButton.doClick();
				break;
			}
		}
	}
	
	/**
	 * Stops the timer first so a later timeout cannot overwrite the acceptance or try to dispose
	 * the dialog again.
	 */
	private class AcceptHandler implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			if(timer != null) {
				timer.stop();			
			}	
			getConnectData().setCertificateResponse(ConnectData.CERT_ACCEPTED);
			dispose();
		}
	}
	
	private class RejectHandler implements  ActionListener {
		public void actionPerformed(ActionEvent ae) {
			if(timer != null) {
				timer.stop();
			}
			getConnectData().setCertificateResponse(ConnectData.CERT_REJECTED);
			// Clears password 0: replaces the existing entry, or appends an empty one if the list
			// is empty.
			getConnectData().setPassword("");
			dispose();
		}
	}
	
	private class WindowHandler extends WindowAdapter {
		
		/**
		 * Focus returns to Accept both when the window first opens and whenever it becomes active
		 * again.
		 */
		public void windowOpened(WindowEvent we) {
			DisplayUtil.setFocus(acceptButton);
		}

		public void windowActivated(WindowEvent we) {
			DisplayUtil.setFocus(acceptButton);
		}
		/**
		 * Sets the rejection here; DISPOSE_ON_CLOSE then disposes the dialog, which lets the
		 * blocked setVisible call return.
		 */
		public void windowClosing(WindowEvent we) {
			if(timer != null) {
				timer.stop();
			}
			getConnectData().setCertificateResponse(ConnectData.CERT_REJECTED);
			getConnectData().setPassword("");
		}
	}
	
	/**
	 * Swing timers fire on the event thread; the error message, rejection and dispose are queued
	 * with invokeLater so they run after this tick finishes.
	 */
	private class TimeoutHandler implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			if(timer != null) {
				timer.stop();
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ErrorDisplay.showError(CertificateDisplay.this, Messages.getString("Error.CERT_TIME_OUT"));
					getConnectData().setCertificateResponse(ConnectData.CERT_REJECTED);
					getConnectData().setPassword("");
					dispose();
				}
			});
		}
	}
}
