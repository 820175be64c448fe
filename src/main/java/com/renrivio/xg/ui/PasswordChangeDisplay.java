/*
 * Builds a modal dialog with a logo, an optional message, three password fields and
 * Change/Cancel/Help buttons. It exposes the components and their current text through getters so
 * a controller can attach listeners. The constructors only store the message. createComponents
 * must run before display() or any getter, or the component getters return null and the password
 * getters throw. The content pane is a single column with three or four rows. The logo is scaled
 * after a first pack, because the dialog width is only known then, and the dialog is packed again
 * afterwards.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * UI for changing a password. Displays old, new and confirm password
 * input fields, and change/cancel/help buttons.
 */
public class PasswordChangeDisplay extends javax.swing.JDialog 
{
  private static final String className = PasswordChangeDisplay.class.getName();
  private static final Logger logger = Logger.getInstance();

  private JButton changeButton = null;
  private JButton cancelButton = null;
  private JButton helpButton = null;
  /**
   * Decides whether createComponents adds the message row.
   */
  private String message = null;
  private JPasswordField oldPassText = null;
  private JPasswordField newPassText = null;
  private JPasswordField confirmPassText = null;
  /**
   * Column count that sets each password field's preferred width.
   */
  private static final int TEXT_BOX_LEN = 25;
  /**
   * Resource path handed to DisplayUtil.fitImageHorizontally.
   */
  private static final String IMAGE_FILE = "images/logo.jpg";

  public PasswordChangeDisplay(JDialog parent, String title, String message) {
    // Modal, so setVisible(true) blocks the calling thread until the dialog is hidden.
    super(parent, title, true);
    this.message = message;
  }

  public PasswordChangeDisplay(JFrame parent, String title, String message) {
    super(parent, title, true);
    this.message = message;
  }

  /**
   * createComponents - Create components for UI
   */
  public void createComponents() {
    logger.log(Logger.DEBUG, className,
        "Entered createAndDisplayComponents()...");

    // For example, a non-empty message gives 4 rows (logo, message, fields, buttons); an empty one
    // gives 3.
    boolean addMessage = !DisplayUtil.isEmptyString(message);
    // rows: logo, optional message, password fields, buttons
    int gridRows = addMessage ? 4 : 3;

    /*-----------------------------------------------------------------------
     * Create components
     -----------------------------------------------------------------------*/
    this.setResizable(false);
    Container contentPane = this.getContentPane();

    // GridLayout gives every row the same size, that of the largest panel, so the logo row is as
    // tall as the tallest row.
    contentPane.setLayout(new GridLayout(gridRows, 1, 0, 0));

    // One constraints object is reused for every add. fill and the weights carry over, and anchor
    // and insets are reset before each add.
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.weightx = 100;
    constraints.weighty = 100;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    // Put label at the top
    JPanel imagePanel = new JPanel();
    // The label starts without an icon; the scaled logo is set after the first pack.
    imagePanel.setLayout(new BorderLayout());
    JLabel imageLabel = new JLabel();
    imagePanel.add(imageLabel, BorderLayout.NORTH);

    /*-----------------------------------------------------
     * Add informational message to display panel
     -----------------------------------------------------*/

    JPanel labelPanel = null;      
    if (addMessage) {
     	labelPanel = new JPanel(new GridBagLayout());
     	JLabel firstLabel = new JLabel(message);
     	Font labelFont = firstLabel.getFont();
     	// Two points smaller than the label's default, for example 12 becomes 10.
     	labelFont = labelFont.deriveFont(labelFont.getSize() - 2.0f);
     	firstLabel.setFont(labelFont); //make text slightly smaller than default
     	constraints.anchor = GridBagConstraints.WEST;
     	constraints.insets = new Insets(0,30,0,30);
     	DisplayUtil.addComponent(labelPanel, firstLabel, constraints, 0, 0, 1, 1);
     }
     
    /*-----------------------------------------------------
     * Create password fields panel
     -----------------------------------------------------*/
    JPanel loginPanel = new JPanel(new GridBagLayout());

    // Add old password field
    JLabel oldPassLabel = new JLabel(Messages.
                                     getString("PasswordChangeDisplay.OLD.PASS.LABEL.CAPTION"));

    constraints.anchor = GridBagConstraints.WEST;
    // Labels get a 30-pixel left inset and fields a 30-pixel right inset. The 5 and 5 between them
    // leave a 10-pixel gap.
    constraints.insets = new Insets(0, 30, 2, 5);
    DisplayUtil.addComponent(loginPanel, oldPassLabel, constraints, 0, 0, 1, 1);

    oldPassText = new JPasswordField(TEXT_BOX_LEN);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 5, 2, 30);
    DisplayUtil.addComponent(loginPanel, oldPassText, constraints, 1, 0, 1, 1);

    // Add new password field
    JLabel newPassLabel = new JLabel(Messages.
                                        getString("PasswordChangeDisplay.NEW.PASS.LABEL.CAPTION"));
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 30, 2, 5);
    DisplayUtil.addComponent(loginPanel, newPassLabel, constraints, 0, 1, 1, 1);

    newPassText = new JPasswordField(TEXT_BOX_LEN);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 5, 2, 30);
    DisplayUtil.addComponent(loginPanel, newPassText, constraints, 1, 1, 1, 1);

    // Add confirm password field
    JLabel confirmPassLabel = new JLabel(Messages.
               getString("PasswordChangeDisplay.CONFIRM.PASS.LABEL.CAPTION"));

    constraints.anchor = GridBagConstraints.WEST;
    // The last row's bottom inset is 10 instead of 2, adding space above the buttons.
    constraints.insets = new Insets(0, 30, 10, 5);
    DisplayUtil.addComponent(loginPanel, confirmPassLabel, constraints, 0, 2, 1, 1);

    confirmPassText = new JPasswordField(TEXT_BOX_LEN);

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0, 5, 10, 30);
    DisplayUtil.addComponent(loginPanel, confirmPassText, constraints, 1, 2, 1, 1);
    /*-----------------------------------------------------
     * Create buttons panel, add buttons.
     -----------------------------------------------------*/

    JPanel buttonPanel = new JPanel();
    // change
    changeButton = new JButton(Messages.
                             getString("PasswordChangeDisplay.CHANGE.BUTTON.CAPTION"));
    // PasswordChange enables this only once all three fields are non-empty.
    changeButton.setEnabled(false);          // Change button initial state
    //cancel
    cancelButton = new JButton(Messages.
                                getString("PasswordChangeDisplay.CANCEL.BUTTON.CAPTION"));
    //help
    helpButton = new HelpButton(Messages.
                                getString("PasswordChangeDisplay.HELP.BUTTON.CAPTION"), null);
    
    // JPanel's default FlowLayout places the buttons in this order: Change, Cancel, Help.
    buttonPanel.add(changeButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);

    /*-----------------------------------------------------------------------
     * Add panels to content pane
     -----------------------------------------------------------------------*/
    contentPane.add(imagePanel);
    if (addMessage) {
        contentPane.add(labelPanel);
    }
    contentPane.add(loginPanel);
    contentPane.add(buttonPanel);

    /* resize according to contents */
    this.pack();

    // Scale the logo to the dialog's width
    ImageIcon icon = DisplayUtil.fitImageHorizontally(IMAGE_FILE, this.getWidth());

    // The icon changes the label's preferred height, so the second pack resizes the dialog to fit
    // it.
    imageLabel.setIcon(icon);

    /* resize according to contents */
    this.pack();

    /* center the display on the screen */
    DisplayUtil.centerWindow(this);

    logger.log(Logger.DEBUG, className,
        "Finished createAndDisplayComponents()...");
  }

  public void display() 
  {
    // Blocks until the dialog is hidden or disposed, because the dialog is modal.
    this.setVisible(true);
  }

  public JButton getCancelButton() 
  {
    return cancelButton;
  }

  public JButton getChangeButton() 
  {
    return changeButton;
  }

  public JPasswordField getConfirmPasswordField() 
  {
    return confirmPassText;
  }

  public String getConfirmPassword() 
  {
    // Builds a new String from the field's characters; an empty field gives an empty string.
    return new String(confirmPassText.getPassword());
  }

  public JButton getHelpButton() 
  {
    return helpButton;
  }

  public JPasswordField getNewPasswordField() 
  {
    return newPassText;
  }

  public String getNewPassword() 
  {
    return new String(newPassText.getPassword());
  }

  public JPasswordField getOldPasswordField() 
  {
    return oldPassText;
  }

  public String getOldPassword() 
  {
    return new String(oldPassText.getPassword());
  }

}
