/*
 * Shows a modal settings dialog for a connection: the VPN server address, a realm picked through a
 * separate selection dialog, a network-conflict option and, except on OS X, a proxy tab backed by
 * a properties file. createAndDisplayComponents builds the general, proxy and about tabs, wires
 * the listeners and then shows the dialog. The window and text listeners keep the realm field, the
 * Change button and the warning labels in step with the address field. OK saves the proxy settings
 * first. Then, if address and realm are both filled, it saves connectData on a worker thread and,
 * back on the event thread, closes this dialog and its owner and opens a new login. The outer
 * class and the proxy panel share isAdvancedPanel and advPanel, so the flag must be set before the
 * panel is built.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.proxy.ProxyDetector;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.PreferencesSaver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog over a frame or another dialog. Constructing it only stores the owner and the data;
 * createAndDisplayComponents must be called to build and show it, and until then every component
 * field is null.
 */
public class PropertiesDisplay extends JDialog {
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JButton helpButton = null;
    private JTextField addressText = null;
    private JTextField realmText = null;
    private JButton changeButton = null;
    /**
     * Owner window, kept so that a successful OK can dispose it along with this dialog.
     */
    private Window parent = null;
    /**
     * Connection data shared with the caller. It supplies the initial address, realm and conflict
     * option, and the Change and OK handlers write back into it.
     */
    private ConnectData connectData = null;
    /**
     * Stays null on OS X, where no proxy tab is built, so the OK and Cancel handlers check it
     * before use.
     */
    private AdvancedProxyPanel proxyPanel = null;
    /**
     * Both warning labels start out showing their warning text. setButtonAndLabelStatus blanks a
     * label once its field has text, and a failed OK puts the text back.
     */
    private JLabel realmWarnLabel = null;
    private JLabel hostWarnLabel = null;
    private JTabbedPane tabbedPane = null;
    private JPanel nwConflictPanel = null;
    /**
     * False at start, so the conflict panel is hidden until its toggle button is pressed.
     */
    private boolean isNwConflictPanel = false;
    /**
     * The three exclusive choices map to the stored codes "A", "L" and "R" through
     * setSelectedNcrOption and getSelectedNcrOption.
     */
    private JRadioButton defaultBtn = null;
    private JRadioButton localBtn = null;
    private JRadioButton remoteBtn = null;
    /**
     * Built inside the proxy panel's constructor but held here, so that AdvancedButtonHandler can
     * show or hide it.
     */
    private JPanel advPanel = null;
    /**
     * Read by the proxy panel's constructor for advPanel's visibility and its button text, so
     * createAndDisplayComponents sets it before building that panel. okHandle saves it as
     * ProxyPanelType.
     */
    private boolean isAdvancedPanel = false;

    // Logger.
    private final static Logger logger = Logger.getInstance();

    // Get name of current class for logging convenience.
    private final static String className = PropertiesDisplay.class.getName();
    
    // Index of proxy tab in the tabbed pane.
    private final static int PROXY_TAB_INDEX = 1;
    
    // Text describing general panel
    private final static String generalTabCaption = Messages.getString("PropertiesDisplay.GENERAL.TAB.CAPTION");

    // Proxy panel types as stored under ProxyPanelType
    private final static int ADVANCED_PANEL = 1;
    /**
     * okHandle writes these values as decimal strings under ProxyPanelType, and getProxyPanelType
     * parses them back.
     */
    private final static int BASIC_PANEL = 2;

    /**
     * Passing true to the superclass makes the dialog modal. The title comes from the message
     * bundle.
     */
    public PropertiesDisplay(JFrame f, ConnectData c) {
        super(f, Messages.getString("PropertiesDisplay.WINDOW.TITLE.TEXT"), true);
        parent = f;
        connectData = c;
    }

    /**
     * Same as the frame constructor, with a dialog as owner. Successful OK disposes that owner as
     * well.
     */
    public PropertiesDisplay(JDialog d, ConnectData c) {
        super(d, Messages.getString("PropertiesDisplay.WINDOW.TITLE.TEXT"), true);
        parent = d;
        connectData = c;
    }

    /**
     * Builds the tabs and the button row, attaches the handlers, then packs, centers and shows the
     * dialog. makeGeneralPanel must run before the listeners are added, because it creates
     * addressText and changeButton. Since the dialog is modal, the final setVisible(true) does not
     * return until the dialog is hidden or disposed.
     */
    public void createAndDisplayComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        
        tabbedPane = new JTabbedPane();
        
        JPanel generalPanel = makeGeneralPanel(); 
        tabbedPane.addTab(generalTabCaption, null, generalPanel, Messages.getString("PropertiesDisplay.GENERAL.TAB.TOOLTIP"));
        
        // Without the proxy tab there are only two tabs, general and about, so the tab positions
        // differ between platforms.
        if (!Util.isOSX()) {
            // Determine whether advanced panel should be initially visible
            this.isAdvancedPanel = (getProxyPanelType() == ADVANCED_PANEL);
            // The panel's constructor reads the proxy file again on its own and uses
            // isAdvancedPanel, which is set on the line above.
            this.proxyPanel = new AdvancedProxyPanel();
            tabbedPane.addTab(
                Messages.getString("PropertiesDisplay.PROXY.TAB.CAPTION"),
                null, 
                proxyPanel, 
                Messages.getString("PropertiesDisplay.PROXY.TAB.TOOLTIP"));
        }

        JPanel aboutPanel = makeAboutPanel();
        tabbedPane.addTab(Messages.getString("PropertiesDisplay.ABOUT.TAB.CAPTION"), null, aboutPanel, Messages.getString("PropertiesDisplay.ABOUT.TAB.TOOLTIP"));
        
        JPanel buttonPanel = new JPanel();
        
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        okButton = new JButton(Messages.getString("PropertiesDisplay.OK.BUTTON.CAPTION"));
        cancelButton = new JButton(Messages.getString("PropertiesDisplay.CANCEL.BUTTON.CAPTION"));
        helpButton = new HelpButton(Messages.getString("PropertiesDisplay.HELP.BUTTON.CAPTION"),null);
        
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(helpButton);
        // Tabs on top and the right-aligned OK/Cancel/Help row at the bottom.
        mainPanel.add(tabbedPane, BorderLayout.NORTH);        
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Handlers are attached only now, after every component they touch exists. Adding them
        // before the panels were built would throw NullPointerException on the null fields.
        okButton.addActionListener(new OkHandler());
        cancelButton.addActionListener(new CancelHandler());
        changeButton.addActionListener(new ChangeHandler());
        // Each insert or removal in the address field clears the realm and refreshes the Change
        // button and the warnings.
        addressText.getDocument().addDocumentListener(new TextChangeHandler());
        
        // One shared handler: Enter clicks the focused button, or OK when focus is elsewhere, and
        // Escape clicks Cancel. Only the address field, these buttons and the tab strip get it.
        KeyListener keyHandler = new KeyHandler();
        addressText.addKeyListener(keyHandler);

        okButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
        changeButton.addKeyListener(keyHandler);

        tabbedPane.addKeyListener(keyHandler);
        
        // Refreshes the realm field, the focus and the warnings each time the dialog opens or is
        // activated again.
        addWindowListener(new WindowHandler());

        getContentPane().add(mainPanel);
        
        // pack sizes the dialog to its content before centering, so the centering uses the final
        // size.
        validate();
        pack();
        DisplayUtil.centerWindow(this);
        setVisible(true);
    }

    /**
     * Gives the proxy panel's toggle caption: the "less" text while the extra proxy rows are
     * shown, the "more" text while they are hidden. It reads isAdvancedPanel at the time of the
     * call, so callers must flip the flag first.
     */
    String getAdvancedButtonText() {
        return ( isAdvancedPanel ? Messages.getString("PropertiesDisplay.PROXY.TAB.LESS.BUTTON.CAPTION") : Messages.getString("PropertiesDisplay.PROXY.TAB.MORE.BUTTON.CAPTION"));
    }
    
    /**
     * The about tab's content comes whole from DisplayUtil.
     */
    private JPanel makeAboutPanel() {
        return DisplayUtil.getAboutPanel();
    }	
	
	/**
	 * Lays out the general tab on a 4-column grid, rows 0 to 8: address label, address field, host
	 * warning, realm label, realm field with Change, realm warning, conflict toggle, conflict
	 * panel, bottom spacer. As side effects it assigns the address, realm, Change, warning-label,
	 * conflict-panel and radio-button fields that other methods use.
	 */
	private JPanel makeGeneralPanel() {
        final int LEFT_GUTTER  = 10;
        final int RIGHT_GUTTER = 10;
        final int TOP_SPC = 20;
        final int BOTTOM_SPC = 50;
        final int COMPONENT_VERT_SPC = 5;
        final int COMPONENT_HORIZ_SPC = 5;
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
        
		GridBagConstraints constraints = new GridBagConstraints();
		// Equal large weights on the one shared constraints object apply to every cell. Each later
		// step changes only fill, anchor and insets on that same object.
		constraints.weightx= 100;
		constraints.weighty= 100;
		constraints.anchor = GridBagConstraints.WEST;

        JLabel addressLabel = new JLabel(Messages.getString("PropertiesDisplay.ADDRESS.LABEL.CAPTION"));
        
        constraints.fill = GridBagConstraints.NONE;
		constraints.insets= new Insets(TOP_SPC,LEFT_GUTTER,COMPONENT_VERT_SPC,RIGHT_GUTTER);
        // The label spans all four columns of row 0.
        DisplayUtil.addComponent(panel, addressLabel, constraints, 0, 0, 4, 1);

		addressText = new JTextField(20);
        // Prefilled from the stored server. Editing it later clears the realm through
        // TextChangeHandler.
        addressText.setText(connectData.getVpnServer());
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets= new Insets(COMPONENT_VERT_SPC,LEFT_GUTTER,0,RIGHT_GUTTER);
		DisplayUtil.addComponent(panel, addressText, constraints, 0, 1, 4, 1);
        
		// Shown at first. windowOpened blanks it when the address field already has text.
		hostWarnLabel = new JLabel(Messages.getString("PropertiesDisplay.HOST.WARN.LABEL.CAPTION"));
		hostWarnLabel.setVisible(true);
        hostWarnLabel.setForeground(Color.RED);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
		constraints.insets= new Insets(COMPONENT_VERT_SPC/2,LEFT_GUTTER,2*COMPONENT_VERT_SPC,RIGHT_GUTTER);
		DisplayUtil.addComponent(panel, hostWarnLabel, constraints, 0, 2, 1, 1);
				
        JLabel realmLabel = new JLabel(Messages.getString("PropertiesDisplay.REALM.LABEL.CAPTION"));
		constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
		constraints.insets= new Insets(TOP_SPC,LEFT_GUTTER,COMPONENT_VERT_SPC,RIGHT_GUTTER);
		DisplayUtil.addComponent(panel, realmLabel, constraints, 0, 3, 4, 1);
        
		// The realm field is disabled, so the user cannot type in it. Its text comes from
		// connectData, from the realm dialog through windowActivated, or it is cleared by address
		// edits.
		realmText = new JTextField(30);
        realmText.setText(connectData.getRealmName());
        realmText.setEnabled(false);
		constraints.fill = GridBagConstraints.HORIZONTAL;	
		constraints.insets= new Insets(COMPONENT_VERT_SPC,LEFT_GUTTER,0,COMPONENT_HORIZ_SPC);
		// Spans only columns 0 to 2, leaving column 3 of row 4 for the Change button.
		DisplayUtil.addComponent(panel, realmText, constraints, 0, 4, 3, 1);
		
		changeButton = new JButton(Messages.getString("PropertiesDisplay.CHANGE.BUTTON.CAPTION"));
        // Disabled until setButtonAndLabelStatus sees a non-empty address. A realm can only be
        // picked once a server is given.
        changeButton.setEnabled(false);
		constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.EAST;
		constraints.insets= new Insets(COMPONENT_VERT_SPC/2,COMPONENT_HORIZ_SPC,0,RIGHT_GUTTER);
		DisplayUtil.addComponent(panel, changeButton, constraints, 3, 4, 1, 1);
				
		realmWarnLabel = new JLabel(Messages.getString("PropertiesDisplay.WARN.LABEL.CAPTION"));
		realmWarnLabel.setVisible(true);
        realmWarnLabel.setForeground(Color.RED);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
		constraints.insets= new Insets(COMPONENT_VERT_SPC/2,LEFT_GUTTER,2*COMPONENT_VERT_SPC,RIGHT_GUTTER);
		DisplayUtil.addComponent(panel, realmWarnLabel, constraints, 0, 5, 1, 1);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The flag is flipped before the caption is read again, so the button always names the
        // action its next press will take.
        JButton advButton = new JButton(getNwConflictAdvButtonText());
        btnPanel.add(advButton);
        advButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    isNwConflictPanel = !isNwConflictPanel;
                    nwConflictPanel.setVisible(isNwConflictPanel);
                    Object source = ae.getSource();
                    if ( source instanceof JButton) {
                        ((JButton) source).setText(getNwConflictAdvButtonText());
                    }
                    // Repacking grows or shrinks the dialog to fit the shown or hidden conflict
                    // panel.
                    pack();
                }
            });
		constraints.insets= new Insets(COMPONENT_VERT_SPC,LEFT_GUTTER,0,RIGHT_GUTTER);
		DisplayUtil.addComponent(panel, btnPanel, constraints, 0, 6, 4, 1);
		
        nwConflictPanel = new JPanel(new GridBagLayout());
        nwConflictPanel.setBorder(
            BorderFactory.createTitledBorder( Messages.getString("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.PANEL.CAPTION")));
        
        defaultBtn = new JRadioButton(Messages.getString("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.DEFAULT.TEXT"));
        localBtn = new JRadioButton(Messages.getString("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.LOCAL.TEXT"));
        remoteBtn = new JRadioButton(Messages.getString("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.REMOTE.TEXT"));

        // Picks the initial radio from the stored code before the buttons join their group.
        setSelectedNcrOption(connectData.getNcrOption());
        ButtonGroup group = new ButtonGroup();
        group.add(defaultBtn);
        group.add(localBtn);
        group.add(remoteBtn);
        constraints.insets = new Insets(COMPONENT_VERT_SPC/2,0,0,0);
        DisplayUtil.addComponent(nwConflictPanel, defaultBtn, constraints, 0, 1, 1, 1);
        DisplayUtil.addComponent(nwConflictPanel, localBtn, constraints, 0, 2, 1, 1);
        DisplayUtil.addComponent(nwConflictPanel, remoteBtn, constraints, 0, 3, 1, 1);

        nwConflictPanel.setVisible(this.isNwConflictPanel);
        constraints.insets = new Insets(0,LEFT_GUTTER,0,RIGHT_GUTTER);
        DisplayUtil.addComponent(panel, nwConflictPanel, constraints, 0, 7, 4, 1);
        
        constraints.insets = new Insets(0,LEFT_GUTTER,BOTTOM_SPC,RIGHT_GUTTER);
        // An empty panel in row 8 whose 50-pixel bottom inset pads the foot of the tab.
        DisplayUtil.addComponent(panel, new JPanel(), constraints, 0, 8, 4, 1);

        return panel;
	}

    /**
     * Caption for the conflict toggle, "less" while the panel is open. It follows
     * isNwConflictPanel.
     */
    private String getNwConflictAdvButtonText() {
        return ( isNwConflictPanel ? Messages.getString("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.LESS.BUTTON.CAPTION") : Messages.getString("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.MORE.BUTTON.CAPTION") );
    }

    /**
     * A null code, or any code other than "L" or "R", selects the default button. For example, "A"
     * or "X" both select default, which keeps a saved "A" round-tripping back to default.
     */
    private void setSelectedNcrOption(String ncrOption) {
        if ( ncrOption == null) {
            defaultBtn.setSelected(true);
            return;
        }
        if ( ncrOption.equals("L") ) {
            localBtn.setSelected(true);
        } else if ( ncrOption.equals("R") ) {
            remoteBtn.setSelected(true);
        } else {
            defaultBtn.setSelected(true);
        }
    }

    /**
     * Reverse of setSelectedNcrOption: local gives "L", remote gives "R", anything else, including
     * default, gives "A".
     */
    private String getSelectedNcrOption() {
        if ( localBtn.isSelected() ) {
            return "L";
        } else if ( remoteBtn.isSelected() ) {
            return "R";
        } 
        return "A";
    }

    /**
     * Returns BASIC_PANEL when ProxyPanelType is missing or not numeric. Any other integer is
     * passed through unchanged, so a stored "7" returns 7. The caller then treats it as basic,
     * because only 1 equals ADVANCED_PANEL.
     */
    private int getProxyPanelType() {
        int panelType = BASIC_PANEL;
        // Never null: a missing or unreadable file gives an empty Properties, which lands in the
        // not-found branch.
        Properties props = readProxyPreferences();
        String panelTypeStr = props.getProperty("ProxyPanelType");

        if (panelTypeStr != null) {
            try {
                panelType = Integer.parseInt(panelTypeStr);
            } catch (NumberFormatException e) {
                logger.log(Logger.DEBUG, className, "Unable to parse proxy panel preferences. Will use basic proxy panel");
            }	
        } else {
            logger.log(Logger.DEBUG, className, "Proxy panel preferences not found. Will use basic proxy panel");
        }
        return panelType;
    }

    /**
     *  Get the proxy configuration file: the per-user file (PROXY_CONF_FILE)
     *  if it exists, otherwise the per-machine file (PROXY_GLOBAL_CONF_FILE).
     *
     *  @see ProxyDetector#PROXY_CONF_FILE
     *  @see ProxyDetector#PROXY_GLOBAL_CONF_FILE
     */
    protected File getProxyConfFile() {
        // Only checks that the per-user file exists. If neither file exists, the global path is
        // still returned, and the caller's FileInputStream then fails into its catch block.
        File f = new File(ProxyDetector.PROXY_CONF_FILE);
        if (!f.exists())
            f = new File(ProxyDetector.PROXY_GLOBAL_CONF_FILE);
        return f;
    }
	
	/**
	 * Loads the proxy file into a fresh Properties used only to pick the panel type. Any failure
	 * logs a warning and returns what was loaded before it, often nothing, so callers see defaults
	 * rather than an exception.
	 */
	private Properties readProxyPreferences() {
        logger.log(Logger.DEBUG, className, "Came to readProxySettings()");
		Properties props = new Properties();
		FileInputStream fin = null;
		
		try {
            // Load from settings file
            File pfile = getProxyConfFile();
            fin = new FileInputStream(pfile);
            logger.log(Logger.DEBUG, className, "readProxySettings() loading proxy settings from PROXY_CONF_FILE<"+pfile+">");
            props.load(fin);
            // Closed here on success. The catch block closes it on failure and ignores a failing
            // close.
            fin.close();
            logger.log(Logger.DEBUG, className, "readProxySettings() loaded proxy settings ");
        } catch (Exception ex) {
            // Assume file not found; use defaults (none)
            logger.log(Logger.WARNING, ex);
            try{ if (fin != null) fin.close(); }catch (Exception exi){}
        }
        
        return props;
	}

    // Subclass used for creating custom proxy panel
    private class AdvancedProxyPanel extends JPanel {
        /**
         * Column widths, in characters, of the host and port fields in each proxy row.
         */
        private final static int SERVER_TEXT_BOX_LEN = 22;
        private final static int PORT_TEXT_BOX_LEN = 5; 

        // Proxy configuration modes as stored under ProxyConfigurationSelected
        private final static int MANUAL = 1;
        /**
         * Stored under ProxyConfigurationSelected. modeSwitch treats every value other than
         * DIRECT, AUTO_PROXY and AUTO_DETECT as manual, so a stored 9 shows the manual layout.
         */
        private final static int AUTO_PROXY = 2;
        private final static int DIRECT = 3;
        private final static int AUTO_DETECT = 4;

        /**
         * Each proxy type has a host field, a port field and a label for each. okHandle saves a
         * pair only when both fields are non-empty.
         */
        private JTextField sslText = new JTextField(SERVER_TEXT_BOX_LEN);
        private JLabel sslLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.HTTPS.TEXT"));
        private JTextField sslPort = new JTextField(PORT_TEXT_BOX_LEN);
        private JLabel sslPortLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.PORT.TEXT"));

        private JTextField httpText = new JTextField(SERVER_TEXT_BOX_LEN);
        private JLabel httpLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.HTTP.TEXT"));
        private JTextField httpPort = new JTextField(PORT_TEXT_BOX_LEN);
        private JLabel httpPortLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.PORT.TEXT"));
        
        private JTextField ftpText = new JTextField(SERVER_TEXT_BOX_LEN);
        private JLabel ftpLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.FTP.TEXT"));
        private JTextField ftpPort = new JTextField(PORT_TEXT_BOX_LEN);
        private JLabel ftpPortLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.PORT.TEXT"));
        
        private JTextField gopherText = new JTextField(SERVER_TEXT_BOX_LEN);
        private JLabel gopherLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.GOPHER.TEXT"));
        private JTextField gopherPort = new JTextField(PORT_TEXT_BOX_LEN);
        private JLabel gopherPortLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.PORT.TEXT"));
        
        private JTextField socksText = new JTextField(SERVER_TEXT_BOX_LEN);
        private JLabel socksLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.SOCKS.TEXT"));
        private JTextField socksPort = new JTextField(PORT_TEXT_BOX_LEN);
        private JLabel socksPortLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.PORT.TEXT"));
        
        /**
         * Exceptions list and auto-config URL. Both are saved as "" when left blank.
         */
        private JTextField noProxy = new JTextField(SERVER_TEXT_BOX_LEN);
        private JLabel noProxyLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.NOPROXY.TEXT"),JLabel.RIGHT);
        private JLabel exampleLabel = new JLabel(Messages.getString("PropertiesDisplay.PROXY.TAB.NOPROXY.EX.TEXT"),JLabel.CENTER);
        private JTextField autoProxy = new JTextField(SERVER_TEXT_BOX_LEN);
        
        /**
         * Read-only text area telling the user where the settings live. Its visibility follows the
         * selected mode.
         */
        private JTextArea proxyConf = new JTextArea(2, 6);
        /**
         * While checked, the HTTPS host and port are copied into the other proxy rows, and those
         * rows are disabled in manual mode.
         */
        private JCheckBox sameProxy = new JCheckBox();
        
        protected JRadioButton directButton = new JRadioButton();
        protected JRadioButton manualButton = new JRadioButton();
        protected JRadioButton autoDetectButton = new JRadioButton();
        protected JRadioButton autoButton = new JRadioButton();
                    
        /**
         * Settings as read from the file. getProperty and getPropertyInt read from it, but
         * okHandle writes a separate new Properties.
         */
        protected Properties proxyProps = new Properties();
        /**
         * Sentinel from getPropertyInt for a missing or non-numeric value. A stored "-1" reads the
         * same way.
         */
        private static final int PARSE_FAILED = -1;
        
        /**
         *  Reads the proxy configuration file to get the currently used settings.
         */
        protected void readProxySettings() {		
            // Loads the proxy file into proxyProps and copies each known key into its field. A
            // missing key passes null to setText, which leaves the field empty. An exception
            // partway through logs a warning and leaves the later fields blank.
            FileInputStream fin = null;
            try {
                // Load from settings file
                File pfile = getProxyConfFile();
                fin = new FileInputStream(pfile);
                logger.log(Logger.DEBUG, className, "ProxyPanel() loading proxy settings from PROXY_CONF_FILE<"+pfile+">");
                proxyProps.load(fin);
                fin.close();

                // update the display with the values from the props
                sslText.setText(proxyProps.getProperty("HTTPSProxy"));
                sslPort.setText(proxyProps.getProperty("HTTPSPort"));
                httpText.setText(proxyProps.getProperty("HTTPProxy"));
                httpPort.setText(proxyProps.getProperty("HTTPPort"));
                ftpText.setText(proxyProps.getProperty("FTPProxy"));
                ftpPort.setText(proxyProps.getProperty("FTPPort"));
                socksText.setText(proxyProps.getProperty("SOCKSProxy"));
                socksPort.setText(proxyProps.getProperty("SOCKSPort"));
                gopherText.setText(proxyProps.getProperty("GopherProxy"));
                gopherPort.setText(proxyProps.getProperty("GopherPort"));
                noProxy.setText(proxyProps.getProperty("ExceptionsList"));
                autoProxy.setText(proxyProps.getProperty("ProxyAutoConfigURLString"));
                logger.log(Logger.DEBUG, className, "ProxyPanel() loaded proxy settings ");
                } catch (Exception ex) {
                // Assume file not found; use defaults (none)
                logger.log(Logger.WARNING, ex);
                try{ if (fin != null) fin.close(); }catch (Exception exi){}
            }

        }
		
		/**
		 *  build the proxy panel.
		 *
		 */

		public AdvancedProxyPanel() {
            // Read the saved settings, for default values
            readProxySettings();

			// The constructor has already read the saved settings, so the fields hold their text
			// before the sync listeners are attached. The outer grid's rows are: direct 0,
			// auto-detect 1, manual 2, HTTPS 3, advPanel 4, auto-config button 5, URL 6, info area
			// 7. The saved mode is applied last.
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraint = null;


			JPanel pane = new JPanel(gridbag);

			// control box
			directButton.setText(Messages.getString("PropertiesDisplay.PROXY.TAB.DIRECT.TEXT"));
			manualButton.setText(Messages.getString("PropertiesDisplay.PROXY.TAB.MANUAL.TEXT"));
			autoDetectButton.setText(Messages.getString("PropertiesDisplay.PROXY.TAB.AUTODETECT.TEXT"));
			autoButton.setText(Messages.getString("PropertiesDisplay.PROXY.TAB.AUTOPROXY.TEXT"));

			// One group makes the four mode buttons exclusive, and modeSwitch also sets their
			// selection directly.
			ButtonGroup group = new ButtonGroup();
			group.add(directButton);
			group.add(autoDetectButton);
			group.add(manualButton);
			group.add(autoButton);

			constraint = new GridBagConstraints();
			constraint.gridx = 0;
			constraint.gridy = 0;
			constraint.gridwidth = GridBagConstraints.REMAINDER;
			constraint.anchor = GridBagConstraints.WEST;
			constraint.weightx = 1.0;
			constraint.insets=new Insets(10,0,0,0);
			gridbag.setConstraints(directButton, constraint);
			pane.add(directButton,constraint);
			// Each mode button's listener calls modeSwitch, which enables and disables the fields
			// to match that mode.
			directButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeSwitch(DIRECT);
				}
			});



			constraint = new GridBagConstraints();
			constraint.gridx = 0;
			constraint.gridy = 1;
			constraint.gridwidth = GridBagConstraints.REMAINDER;
			constraint.anchor = GridBagConstraints.WEST;
			constraint.weightx = 1.0;
			constraint.insets = new Insets(5,0,0,0);
			gridbag.setConstraints(autoDetectButton, constraint);
			pane.add(autoDetectButton,constraint);
			autoDetectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeSwitch(AUTO_DETECT);
				}
			});


			constraint = new GridBagConstraints();
			constraint.gridx = 0;
			constraint.gridy = 2;
			constraint.gridwidth = GridBagConstraints.REMAINDER;
			constraint.anchor = GridBagConstraints.WEST;
			constraint.weightx = 1.0;
			constraint.insets=new Insets(5,0,0,0);
			gridbag.setConstraints(manualButton, constraint);
			pane.add(manualButton,constraint);
			manualButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeSwitch(MANUAL);
				}
			});

			

            // Next free row in the outer grid. The HTTPS row takes 3, and later rows keep counting
            // from 4.
            int i = 3;
			makeProxyLine(sslLabel, sslText, sslPortLabel, sslPort, pane, i++);
			// Mirrors each HTTPS host edit into the other host fields, but only while same-proxy
			// is checked at the time of the edit. changedUpdate is empty because it reports
			// attribute changes, not text changes.
			sslText.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {}
				public void insertUpdate(DocumentEvent e) { updateText(); }
				public void removeUpdate(DocumentEvent e) { updateText(); }
				private void updateText() {
					if (sameProxy.isSelected()) {
						httpText.setText(sslText.getText());
						ftpText.setText(sslText.getText());
						gopherText.setText(sslText.getText());
						socksText.setText(sslText.getText());
					}
				}
			});

			// Same mirroring for the port fields.
			sslPort.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {}
				public void insertUpdate(DocumentEvent e) { updateText(); }
				public void removeUpdate(DocumentEvent e) { updateText(); }
				private void updateText() {
					if (sameProxy.isSelected()) {
						httpPort.setText(sslPort.getText());
						ftpPort.setText(sslPort.getText());
						gopherPort.setText(sslPort.getText());
						socksPort.setText(sslPort.getText());
					}
				}
			});

			// Holds the optional rows on its own grid, counted by j: same-proxy box 0, HTTP 1, FTP
			// 2, SOCKS 3, exceptions 4, example 5.
			advPanel = new JPanel(new GridBagLayout());
            
            int j = 0;
            
            sameProxy.setText(Messages.getString("PropertiesDisplay.PROXY.TAB.SAMEPROXY.TEXT"));
            sameProxy.setMnemonic(KeyEvent.VK_X);
            // A missing or non-numeric value returns PARSE_FAILED, which the next comparison
            // treats as checked.
            int sameP = getPropertyInt("UseSameProxy");
            // A missing or non-numeric UseSameProxy gives PARSE_FAILED, so the box starts checked
            // unless the file holds some other number, such as the 0 written by okHandle.
            sameProxy.setSelected((sameP == 1 || sameP == PARSE_FAILED));
			constraint = new GridBagConstraints();
			constraint.gridx = 0;
			constraint.gridy = j++;
			constraint.gridwidth = GridBagConstraints.REMAINDER;
			constraint.anchor = GridBagConstraints.CENTER;
			constraint.weightx = 1.0;
			gridbag.setConstraints(sameProxy, constraint);
			advPanel.add(sameProxy,constraint);
            // The listener is added after setSelected above, so loading the saved state neither
            // copies values nor changes enabled states. modeSwitch handles the enabled states
            // later.
            sameProxy.addItemListener(new SameProxyListener());

			makeProxyLine(httpLabel, httpText, httpPortLabel, httpPort, advPanel, j++);
			makeProxyLine(ftpLabel, ftpText, ftpPortLabel, ftpPort, advPanel, j++);
			makeProxyLine(socksLabel, socksText, socksPortLabel, socksPort, advPanel, j++);


			// The exceptions label and field share one row index, in columns 0 and 1.
			int npLine = j++;

            constraint = new GridBagConstraints();
            constraint.insets = new Insets(12,5,0,4);
            constraint.anchor = GridBagConstraints.EAST;
			constraint.gridx = 0;
			constraint.gridy = npLine;
			constraint.weightx = 0.1;
			advPanel.add(noProxyLabel,constraint);

			// getProperty returns "" for a missing key, so the field is never given null here.
			noProxy.setText(getProperty("ExceptionsList"));

            constraint = new GridBagConstraints();
            constraint.insets = new Insets(12,0,0,6);
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.gridwidth = GridBagConstraints.REMAINDER;
            constraint.anchor = GridBagConstraints.EAST;
			constraint.gridx = 1;
			constraint.gridy = npLine;
			constraint.weightx = 0.9;
			advPanel.add(noProxy,constraint);

			constraint = new GridBagConstraints();
            constraint.insets = new Insets(12,30,0,0);
            constraint.gridx = 0;
			constraint.gridy = j++;
            constraint.fill = GridBagConstraints.HORIZONTAL;

			constraint.gridwidth = GridBagConstraints.REMAINDER;
			constraint.anchor = GridBagConstraints.EAST;
			constraint.weightx = 1.0;
			gridbag.setConstraints(exampleLabel, constraint);
			advPanel.add(exampleLabel,constraint);

            // Starts shown or hidden according to isAdvancedPanel, which the outer class set
            // before building this panel.
            advPanel.setVisible(isAdvancedPanel);
            constraint = new GridBagConstraints();
            constraint.gridx = 0;
            constraint.gridy = i++;
            constraint.gridwidth = GridBagConstraints.REMAINDER;
            constraint.anchor = GridBagConstraints.CENTER;
            constraint.weightx = 1.0;
			gridbag.setConstraints(advPanel, constraint);
			pane.add(advPanel, constraint);
            

			constraint = new GridBagConstraints();
			constraint.gridx = 0;
			constraint.gridy = i++;
			constraint.fill = GridBagConstraints.HORIZONTAL;
			constraint.gridwidth = GridBagConstraints.REMAINDER;
			constraint.anchor = GridBagConstraints.WEST;
			constraint.weightx = 1.0;
			gridbag.setConstraints(autoButton, constraint);
			constraint.insets = new Insets(5,0,0,0);
			pane.add(autoButton,constraint);
			autoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modeSwitch(AUTO_PROXY);
				}
			});

			
			// Same empty-string fallback as for the exceptions list.
			autoProxy.setText(getProperty("ProxyAutoConfigURLString"));

            constraint = new GridBagConstraints();
            constraint.insets = new Insets(0,35,0,6);
			constraint.gridx = 0;
			constraint.gridy = i++;
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.gridwidth = GridBagConstraints.REMAINDER;
            constraint.anchor = GridBagConstraints.WEST;
            constraint.weightx =1.0;
			gridbag.setConstraints(autoProxy, constraint);
			pane.add(autoProxy, constraint);

			// Not an input field: it shows the user where and how the
			// proxy settings can be configured.
			MessageFormat form = new MessageFormat(Messages.getString("PropertiesDisplay.PROXY.TAB.PROXY.CONF"));
			// The user's home directory fills placeholder {0} of the localized message.
			String[] args = { System.getProperty("user.home") };
			proxyConf.setText(form.format(args));
			proxyConf.setLineWrap(true);
			proxyConf.setEditable(false);
			proxyConf.setFont(exampleLabel.getFont());
			proxyConf.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

			constraint = new GridBagConstraints();
            constraint.insets = new Insets(0,10,0,6);
			constraint.gridx = 0;

			constraint.gridy = i++;
			
            constraint.fill = GridBagConstraints.HORIZONTAL;
            constraint.gridwidth = GridBagConstraints.REMAINDER;
            constraint.anchor = GridBagConstraints.WEST;
            constraint.weightx =1.0;
			gridbag.setConstraints(proxyConf, constraint);
			pane.add(proxyConf, constraint);

			// Hidden for now. The modeSwitch call at the end of the constructor decides its final
			// visibility.
			proxyConf.setVisible(false);

			JPanel buttonPanel = new JPanel();
			// Uses the outer class's caption. AdvancedButtonHandler updates it on each press.
			JButton advButton = new JButton(getAdvancedButtonText());
			
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			buttonPanel.add(advButton);
			advButton.addActionListener(new AdvancedButtonHandler());

			//set the default layout for the main pane. 
   			setLayout(new BorderLayout());
			add(pane, BorderLayout.NORTH);
			add(buttonPanel, BorderLayout.SOUTH);
					
			// The saved mode number, or PARSE_FAILED when it is absent or unreadable.
			int mode = getPropertyInt("ProxyConfigurationSelected");
            
            // 'default' for the proxy radio button selection is DIRECT.
            if (mode == PARSE_FAILED) {
                mode = DIRECT;
            }
            
			// Called during construction, before the panel is inside any window. getRoot then
			// returns null, so the pack at the end of modeSwitch is skipped.
			modeSwitch(mode);
			
		}

		/**
		 * parseInt throws for null as well as for bad text. Both cases, and any other exception,
		 * give PARSE_FAILED. For example, "2" gives 2 and "abc" gives -1.
		 */
		private final int getPropertyInt(String prop) {
			int result = PARSE_FAILED;
			try {
                result = Integer.parseInt(proxyProps.getProperty(prop));
			} catch (Exception ex) {}
            return result;
		}
		
		/**
		 * Converts a missing key to "" so callers can use the result directly as field text.
		 */
		private final String getProperty(String prop) {
			//Return the property
			String result = proxyProps.getProperty(prop);
			return result != null ? result : "";
		}
		
		
		/**
		 *  select the radio button for the requested configuration node.
		 *
		 * @param mainswitch The new modeSwitch value
		 */
		protected final void modeSwitch(int mainswitch)
		{
			// Non-manual modes disable every host, port, same-proxy and exception control. Only
			// the auto-config URL stays enabled, and only for AUTO_PROXY. The info area shows for
			// every mode except DIRECT.
			if (mainswitch == DIRECT || mainswitch == AUTO_PROXY  || mainswitch == AUTO_DETECT) {
				directButton.setSelected(mainswitch == DIRECT);
				autoDetectButton.setSelected(mainswitch == AUTO_DETECT);
				autoButton.setSelected(mainswitch == AUTO_PROXY);

			    sslText.setEnabled(false);
				sslLabel.setEnabled(false);
				sslPort.setEnabled(false);
				sslPortLabel.setEnabled(false);
				httpText.setEnabled(false);
				httpLabel.setEnabled(false);
				httpPort.setEnabled(false);
				httpPortLabel.setEnabled(false);
				ftpText.setEnabled(false);
				ftpLabel.setEnabled(false);
				ftpPort.setEnabled(false);
				ftpPortLabel.setEnabled(false);
				gopherText.setEnabled(false);
				gopherLabel.setEnabled(false);
				gopherPort.setEnabled(false); 
				gopherPortLabel.setEnabled(false);
				socksText.setEnabled(false);
				socksLabel.setEnabled(false);
				socksPort.setEnabled(false);
				socksPortLabel.setEnabled(false);

				sameProxy.setEnabled(false);

				autoProxy.setEnabled(mainswitch == AUTO_PROXY);
				noProxy.setEnabled(false);
				noProxyLabel.setEnabled(false);
				exampleLabel.setEnabled(false);

				if (mainswitch == DIRECT) {
					proxyConf.setVisible(false);
				} else {
					proxyConf.setVisible(true);
				}
			}
			else {
				// Manual mode enables the HTTPS row and the same-proxy box. The other rows are
				// enabled only while same-proxy is unchecked, because a checked box means they
				// mirror HTTPS.
				manualButton.setSelected(true);
				
				sameProxy.setEnabled(true);
				sslText.setEnabled(true);
				sslLabel.setEnabled(true);
				sslPort.setEnabled(true);
				sslPortLabel.setEnabled(true);
				
				boolean sSel = !sameProxy.isSelected();
				
				httpText.setEnabled(sSel);
				httpLabel.setEnabled(sSel);
				httpPort.setEnabled(sSel);
				httpPortLabel.setEnabled(sSel);
				ftpText.setEnabled(sSel);
				ftpLabel.setEnabled(sSel);
				ftpPort.setEnabled(sSel);
				ftpPortLabel.setEnabled(sSel);
				gopherText.setEnabled(sSel);
				gopherLabel.setEnabled(sSel);
				gopherPort.setEnabled(sSel);
				gopherPortLabel.setEnabled(sSel);
				socksText.setEnabled(sSel);
				socksLabel.setEnabled(sSel);
				socksPort.setEnabled(sSel);
				socksPortLabel.setEnabled(sSel);
				
				noProxy.setEnabled(true);
				autoProxy.setEnabled(false);
				noProxyLabel.setEnabled(true);
				exampleLabel.setEnabled(true);

				proxyConf.setVisible(true);
			}               
            
			//resize the dialog
            JDialog parent = (JDialog) SwingUtilities.getRoot(this);
            if ( parent != null )
                parent.pack();
		}
		
		/**
		 *  helper function to make these lines for the dialog.
		 *
		 */
		protected final void makeProxyLine(JLabel label1, JTextField text1, JLabel label2, JTextField text2,
		JPanel pane, int row)
		{
			// Puts one proxy row on the given grid row: host label, host field, port label, port
			// field in columns 0 to 3. The weights 0.1, 0.6, 0.1 and 0.2 give extra width mostly
			// to the host field.
			label1.setHorizontalAlignment(JLabel.RIGHT);

			GridBagConstraints constraint = new GridBagConstraints();
			constraint.insets = new Insets(6,35,5,4);
            constraint.anchor = GridBagConstraints.WEST;
			constraint.gridx = 0;
			constraint.gridy = row;
			constraint.weightx = 0.1;
			pane.add(label1, constraint);
			constraint = new GridBagConstraints();
			constraint.insets = new Insets(6,0,5,4);
            constraint.fill = GridBagConstraints.HORIZONTAL;
			constraint.anchor = GridBagConstraints.EAST;
			constraint.gridx = 1;
			constraint.gridy = row;
			constraint.weightx = 0.6;
			pane.add(text1,constraint);

			label2.setHorizontalAlignment(JLabel.RIGHT);

			constraint = new GridBagConstraints();
			constraint.insets = new Insets(6,5,5,4);
            constraint.anchor = GridBagConstraints.WEST;
			constraint.gridx = 2;
			constraint.gridy = row;
			constraint.weightx = 0.1;
			pane.add(label2, constraint);
			constraint = new GridBagConstraints();
			constraint.insets = new Insets(6,0,5,6);
            constraint.fill = GridBagConstraints.HORIZONTAL;
			constraint.anchor = GridBagConstraints.EAST;
			constraint.gridx = 3;
			constraint.gridy = row;
			constraint.weightx = 0.2;
			pane.add(text2, constraint);
		}
		
        /**
         *  Save the fields back to PROXY_CONF_FILE.
         */
		public void okHandle() {
            // Builds a new Properties from the current field texts, whatever the mode, so disabled
            // fields are saved too. Keys this panel does not show are not carried over from the
            // old file. The result is always written to the per-user file, even when the settings
            // were read from the global one.
            Properties saveProps = new Properties();

            // 'default' for the proxy radio button selection is DIRECT.
            int mode=DIRECT;
            // With no mode button selected, DIRECT is saved.
            if (manualButton.isSelected()) mode = MANUAL;
            else if (autoButton.isSelected()) mode = AUTO_PROXY;
            else if (autoDetectButton.isSelected()) mode = AUTO_DETECT;
            
            int panelType = BASIC_PANEL;
            if ( isAdvancedPanel )
                panelType = ADVANCED_PANEL;
            
            saveProps.setProperty("ProxyPanelType", Integer.toString(panelType));
            saveProps.setProperty("ProxyConfigurationSelected", Integer.toString(mode));
            // A host without a port, or a port without a host, saves both as "". For example, host
            // "proxy" with an empty port stores HTTPSProxy="" and HTTPSPort="".
            if ((sslText.getText().length() > 0) && (sslPort.getText().length() > 0)) {
            
                saveProps.setProperty("HTTPSProxy", sslText.getText());
                saveProps.setProperty("HTTPSPort", sslPort.getText());
            } else {
                saveProps.setProperty("HTTPSProxy","");
                saveProps.setProperty("HTTPSPort","");
            }
            if ((httpText.getText().length() > 0) && (httpPort.getText().length() > 0)) {
                saveProps.setProperty("HTTPProxy", httpText.getText());
                saveProps.setProperty("HTTPPort", httpPort.getText());
            } else {
                saveProps.setProperty("HTTPProxy","");
                saveProps.setProperty("HTTPPort","");
            }
            if ((ftpText.getText().length() > 0) && (ftpPort.getText().length() > 0)) {
                saveProps.setProperty("FTPProxy"  , ftpText.getText());
                saveProps.setProperty("FTPPort" , ftpPort.getText());
            } else {
                saveProps.setProperty("FTPProxy"  , "");
                saveProps.setProperty("FTPPort" , "");
            }
            if ((socksText.getText().length()  > 0) && (socksPort.getText().length() > 0)) {
                saveProps.setProperty("SOCKSProxy", socksText.getText());
                saveProps.setProperty("SOCKSPort" , socksPort.getText());
            } else {
                saveProps.setProperty("SOCKSProxy", "");
                saveProps.setProperty("SOCKSPort" , "");
            }
            if ((gopherText.getText().length() > 0) && (gopherPort.getText().length() > 0)) {
                saveProps.setProperty("GopherProxy",gopherText.getText());
                saveProps.setProperty("GopherPort",gopherPort.getText());
            } else {
                saveProps.setProperty("GopherProxy","");
                saveProps.setProperty("GopherPort","");
            }

            if (noProxy.getText().length() > 0)
                saveProps.setProperty("ExceptionsList",noProxy.getText());
            else
                saveProps.setProperty("ExceptionsList","");

            if (autoProxy.getText().length() > 0)
                    saveProps.setProperty ("ProxyAutoConfigURLString",autoProxy.getText());
            else
                saveProps.setProperty ("ProxyAutoConfigURLString","");
            // Stored as 1 or 0. On the next load, 0 leaves the box unchecked and 1 checks it.
            saveProps.setProperty("UseSameProxy",sameProxy.isSelected()?Integer.toString(1):Integer.toString(0));
                    
            // save the properties to file
            FileOutputStream fout = null;
            try {
                // Writes to the per-user path itself, not to the file getProxyConfFile chose for
                // reading.
                fout = new FileOutputStream(ProxyDetector.PROXY_CONF_FILE);
                saveProps.store(fout,"Renrivio Connect Proxy Configuration");
                fout.close();
                logger.log(Logger.DEBUG, className, 
                "ProxyPanel() saved proxy settings to PROXY_CONF_FILE<"+ProxyDetector.PROXY_CONF_FILE+">");
            } catch (Exception ex) {
                // A failed write is only logged. The OK flow goes on as if the save had worked.
                logger.log(Logger.WARNING, ex);
                try{ if (fout != null) fout.close(); }catch (Exception exi){}
            }
        }

        /**
         * Nothing is written on Cancel, so the file keeps its previous contents and the edits are
         * lost with the dialog.
         */
        public void cancelHandle() { }

     
        /**
         * Checking the box copies the HTTPS host and port into every other row and disables those
         * rows. Unchecking keeps the copied values and re-enables the rows.
         */
        private class SameProxyListener implements ItemListener {
            public void itemStateChanged( ItemEvent e) {
               	boolean stateSelected = (e.getStateChange() == ItemEvent.SELECTED);
				if (e.getStateChange() == ItemEvent.SELECTED) {
					httpText.setText(sslText.getText());
					httpPort.setText(sslPort.getText());
					ftpText.setText(sslText.getText());
					ftpPort.setText(sslPort.getText());
					gopherText.setText(sslText.getText());
					gopherPort.setText(sslPort.getText());
					socksText.setText(sslText.getText());
					socksPort.setText(sslPort.getText());
				}
                httpText.setEnabled(!stateSelected);
				httpLabel.setEnabled(!stateSelected);
				httpPort.setEnabled(!stateSelected);
                httpPortLabel.setEnabled(!stateSelected);
                ftpText.setEnabled(!stateSelected);
				ftpLabel.setEnabled(!stateSelected);
				ftpPort.setEnabled(!stateSelected);
                ftpPortLabel.setEnabled(!stateSelected);
				gopherText.setEnabled(!stateSelected);
				gopherLabel.setEnabled(!stateSelected);
				gopherPort.setEnabled(!stateSelected);
                gopherPortLabel.setEnabled(!stateSelected);				
				socksText.setEnabled(!stateSelected);
				socksLabel.setEnabled(!stateSelected);
				socksPort.setEnabled(!stateSelected);
                socksPortLabel.setEnabled(!stateSelected);
            }
        }
        
    }

    /**
     * windowActivated also fires when the dialog regains focus, for example when a dialog it
     * opened is closed. The realm field is refreshed from connectData each time, which picks up a
     * new choice from the realm dialog.
     */
    private class WindowHandler extends WindowAdapter {
        public void windowOpened(WindowEvent we) {
            setFocus();
            setButtonAndLabelStatus();
        }
        public void windowActivated(WindowEvent we) {
            realmText.setText(connectData.getRealmName());
            setFocus();
            setButtonAndLabelStatus();
        }

        /**
         * Focus goes to the first thing still missing: the address field if empty, else the Change
         * button if there is no realm, else OK.
         */
        private void setFocus() {
            if (DisplayUtil.isEmptyString(addressText.getText())) {
                DisplayUtil.setFocus(addressText);
            }
            else if (DisplayUtil.isEmptyString(realmText.getText())) {
                DisplayUtil.setFocus(changeButton);
            }
            else {
                DisplayUtil.setFocus(okButton);
            }
        }
    }

    /**
     * Enables Change whenever the address is non-empty. It only clears warning texts and never
     * sets them, which leaves restoring them to OkHandler.
     */
    private void setButtonAndLabelStatus() {
        boolean emptyAddress = DisplayUtil.isEmptyString(addressText.getText());
        boolean emptyRealm = DisplayUtil.isEmptyString(realmText.getText());
        changeButton.setEnabled(!emptyAddress);
        if (!emptyRealm) realmWarnLabel.setText("");
        if (!emptyAddress) hostWarnLabel.setText("");
    }

    /**
     * Enter on a button presses that button, and Enter elsewhere presses OK. Escape presses Cancel
     * from any listened component.
     */
    private class KeyHandler extends KeyAdapter {
        public void keyPressed(KeyEvent ke) {
            switch (ke.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    Object source = ke.getSource();
                    if (source instanceof JButton) {
                        ((JButton) source).doClick();
                    }
                    else {
                        okButton.doClick();
                    }
                    break;
                case KeyEvent.VK_ESCAPE:
                    cancelButton.doClick();
                    break;
            }
        }
    }

    /**
     * A realm belongs to a server, so any address edit blanks the realm field. For example, typing
     * one character clears the realm and enables Change.
     */
    private class TextChangeHandler implements DocumentListener {
        public void changedUpdate(DocumentEvent e) {}
        public void insertUpdate(DocumentEvent e) { clearRealm(); setButtonAndLabelStatus(); }
        public void removeUpdate(DocumentEvent e) { clearRealm(); setButtonAndLabelStatus(); }

        /**
         * The realm field has no document listener, so clearing it here triggers no further
         * events.
         */
        private void clearRealm() {
            if (!DisplayUtil.isEmptyString(realmText.getText())) {
                realmText.setText("");
            }
        }
    }

    /**
     * Toggles the optional proxy rows. The visibility is set from the old flag before flipping it,
     * so both end up matching. The caption is read after the flip, and the dialog is then
     * repacked.
     */
    private class AdvancedButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            advPanel.setVisible(!isAdvancedPanel);
            isAdvancedPanel = !isAdvancedPanel;
            Object source = ae.getSource();
            if ( source instanceof JButton) {
                ((JButton) source).setText(getAdvancedButtonText());
            }
            pack();
        }
    }

    /**
     * Deferred with invokeLater so the realm dialog opens after this click has been handled. The
     * typed address is copied into connectData first, so realm selection uses the server now in
     * the field.
     */
    private class ChangeHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    String realmName = connectData.getRealmName();
                    connectData.setVpnServer(addressText.getText());
                    RealmSelectDisplay display = new RealmSelectDisplay(PropertiesDisplay.this, connectData);
                    display.createAndDisplayComponents();
                
                    // realm changed so reselect default option for ncr
                    if ( ! realmName.equals(connectData.getRealmName()) ) {
                        defaultBtn.setSelected(true);
                    }
                }
            });
        }
    }

    /**
     * Lets the proxy panel discard its edits, then closes only this dialog, leaving the owner
     * open.
     */
    private class CancelHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            if (proxyPanel != null) {
                proxyPanel.cancelHandle();
            }
            dispose();
        }
    }
            
    /**
     * Saves proxy settings on every press, even when validation then fails. The connection data is
     * saved only when both address and realm are filled.
     */
    private class OkHandler implements ActionListener {
        private final String innerClassName = OkHandler.class.getName();

        public void actionPerformed(ActionEvent ae) {
            
            boolean emptyRealm = DisplayUtil.isEmptyString(realmText.getText());
            boolean emptyHost = DisplayUtil.isEmptyString(addressText.getText());
            
            if ( proxyPanel != null ) {
                proxyPanel.okHandle();
            }
            
            if ( emptyHost || emptyRealm ) {
                if ( emptyHost ) {
                    hostWarnLabel.setText(Messages.getString("PropertiesDisplay.HOST.WARN.LABEL.CAPTION"));
                }
                if ( emptyRealm ) {
                    realmWarnLabel.setText(Messages.getString("PropertiesDisplay.WARN.LABEL.CAPTION"));
                }
                // Switches to the general tab so the user sees the warnings just set.
                tabbedPane.setSelectedIndex(findGeneralTab());
            }
            else {
                realmWarnLabel.setText("");
                // A second press would save and open the login again.
                okButton.setEnabled(false);
                // Saving runs on a new thread so the event thread is not blocked. Closing the
                // windows and opening the login are passed back to the event thread.
                new Thread() {
                    public void run() {
                        doActionPerformed();
                    }
                }.start();
            }
        }

        /**
         * Finds the general tab by its title, because its position differs with and without the
         * proxy tab. If no title matches, it logs a warning and returns the selected tab's index,
         * which leaves the selection unchanged.
         */
        private int findGeneralTab() {
            int i = 0;
            int currentTab = tabbedPane.getSelectedIndex();
            int tabCount = tabbedPane.getTabCount();
            
            for ( i = 0; i < tabCount; i++ ) {
                if ( tabbedPane.getTitleAt(i).equals(generalTabCaption) ) {
                    return i;
                }
            }
            logger.log(Logger.WARNING, className, "findGeneralTab() - No match for general tab caption, returning current tab index");
            return currentTab;
        }

        /**
         * Copies the address and the conflict choice into connectData and saves them through
         * PreferencesSaver. Then, on the event thread, it disposes this dialog and its owner and
         * starts a new initial login with the same data.
         */
        private void doActionPerformed() {
            connectData.setVpnServer(addressText.getText());
            
            connectData.setNcrOption(getSelectedNcrOption());
            
            logger.log(Logger.DEBUG, className, "Saving connection preferences...");
            PreferencesSaver.save(connectData);
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                dispose();
                
                // Close the parent dialog as well; a new initial auth dialog replaces it.
                if ( parent != null ) {
                    parent.dispose();
                }
                    
                logger.log(Logger.DEBUG, innerClassName, "Creating new initial auth dialog...");
                // The new login uses the shared connectData, so it starts with the address and
                // option just saved.
                InitialAuthLogin initialAuth = new InitialAuthLogin(connectData, Messages.getString("ReAuthLoginDisplay.LABEL2.TEXT"), connectData.getInitialPasswordFields());
                initialAuth.login();
            }});
        }
    }
}
