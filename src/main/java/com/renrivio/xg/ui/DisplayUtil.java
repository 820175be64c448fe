/*
 * Static helpers for Swing screens, image loading and the prefs-file location, plus the start and
 * stop of an external tunnel process. startTunnel builds an argument list with
 * getTunnelStartCommand and shuts down a tunnel that is already open through stopTunnels. It then
 * launches the process and polls a socket file until a fresh port number can be read from it. The
 * class shares mutable static state: the install directory and the firstTunnelStartup flag.
 * startTunnel and stopTunnels(boolean) are synchronized on the class, and the nested stopTunnels
 * call works because that lock is reentrant.
 */
package com.renrivio.xg.ui;

import com.renrivio.xg.proxy.ProxyDetector;
import com.renrivio.xg.ui.i18n.Messages;
import com.renrivio.xg.ui.log.Logger;
import com.renrivio.xg.ui.misc.TunnelChecker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class DisplayUtil {
    private static final Logger logger = Logger.getInstance();
    private static final String className = DisplayUtil.class.getName();

    private static final String STOP_CT_SCRIPT = "stopct";
    private static final String SOCK_FILE = "/var/run/Renrivio/AvConnect.sock";
    private static final String PREFS_FILE_NAME = ".ctrc";
    private static final String ICON_FILE = "images/renrivio-about.gif";

    /**
     * Default install directory; setXGInstallDir only replaces it with an existing path ending in
     * a separator, because command paths are built by appending a bare file name.
     */
    private static String xgInstallDir = "/usr/local/Renrivio/";
    private static boolean isMacOS = false;

    // User Prefs keys
    public static final String USERNAME = "user.name";
    public static final String PROXY_USERNAME = "proxy.user.name";
    public static final String VPN_SERVER  = "vpn.server";
    public static final String REALM_NAME  = "realm.name";
    public static final String REALM_ID  = "realm.id";
    public static final String LOG_LEVEL = "log_level";
    public static final String NUM_PASSWORD_FIELDS = "num.password.fields";
    public static final String NCROPTION = "ncr.option";

    public static final String NEW_LINE = System.getProperty("line.separator");

    public static final String CHARSET_NAME = "UTF-8";

    public static final String IMAGE_FILE = "images/logo.jpg";

    static {
        isMacOS = _isOSX();
    }

    /**
     * The JVM counts as Mac OS X only when the mrj.version system property is present; the result
     * is cached once in isMacOS by the static block.
     */
    private static boolean _isOSX() {
        return System.getProperty("mrj.version") != null;
    }

    public static boolean isMac() {
        return isMacOS;
    }

    public static boolean isDebugLoggingEnabled() {
        return PreferencesDisplay.isDebugLoggingEnabled();
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        PreferencesDisplay.setDebugLoggingEnabled(enabled);
    }

    public static String getPrefsFileName() {
        return getPrefsFileName(false);
    }

    /**
     * Uses the per-user file when writing or when it already exists, and otherwise returns the
     * global prefs path without checking that it exists.
     */
    public static String getPrefsFileName(boolean towrite) {
        File f = new File(Util.getNGUserDirectory(), PREFS_FILE_NAME);
        if (towrite || f.exists()) {
            return f.toString();
        }
        f = new File(Util.getNGGlobalPrefsDirectory(), PREFS_FILE_NAME);
        return f.toString();
    }

    /**
     * The window must already have its size, for example after pack(): a 400x300 window on a
     * 1920x1080 screen goes to (760, 390), while a zero-size window puts its corner at the screen
     * centre.
     */
    public static void centerWindow(Window window) {
        // Get the size of the screen
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        // Determine the new location of the window
        window.setLocation(d.width / 2 - window.getWidth() / 2, d.height / 2 - window.getHeight() / 2);
    }

    /**
     * Looks the path up through the system class loader, so it is classpath-relative such as
     * "images/logo.jpg"; callers must handle the null returned for a missing resource.
     */
    public static ImageIcon getImageIcon(String path) {
        /* Use an ImageIcon to hold the image */
        URL imageURL = ClassLoader.getSystemClassLoader().getResource(path);

        if (imageURL != null) {
            return new ImageIcon(imageURL);
        }

        System.err.println(Messages.getString("Error.FILE_NOT_FOUND") + path);
        return null;
    }

    /**
     * Only the width changes and the original height is kept, so a 200x50 image fitted to width
     * 100 becomes 100x50; a missing image yields null.
     */
    public static ImageIcon fitImageHorizontally(String imageFile, int width) {
        ImageIcon imgIcon = getImageIcon(imageFile);
        if (imgIcon != null) {
            Image img = imgIcon.getImage();
            int height = img.getHeight(null);

            img = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            return new ImageIcon(img);
        }
        return null;
    }

    /**
     * Changes the caller's constraints object, so fields set by earlier calls, such as fill and
     * insets, carry over to later components unless they are reset.
     */
    public static void addComponent(Container panel, Component component, GridBagConstraints constraints, int gridx, int gridy, int gridwidth, int gridheight) {
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        panel.add(component, constraints);
    }

    public static String getXGInstallDir() {
        return xgInstallDir;
    }

    /**
     * A null or nonexistent path is ignored; "/opt/x" becomes "/opt/x/" so that getXGInstallDir()
     * + "AvConnect" gives "/opt/x/AvConnect".
     */
    public static void setXGInstallDir(String instdir) {
        if (instdir != null && new File(instdir).exists()) {
            xgInstallDir = instdir;
            if (!xgInstallDir.endsWith(File.separator)) {
                xgInstallDir = xgInstallDir + File.separator;
            }
        }
    }

    /**
     * Returns the number on the first line, or -1 if the file is not a regular file, cannot be
     * read or does not hold a number yet (empty, or the line not yet written).
     */
    private static int getPort(File socketFile) {
        if (socketFile.isFile()) {
            BufferedReader fin = null;
            try {
                fin = new BufferedReader(new InputStreamReader(new FileInputStream(socketFile)));
                // On an empty file readLine gives null, which parseInt rejects with
                // NumberFormatException.
                String portStr = fin.readLine();
                int port = Integer.parseInt(portStr);
                return port;
            } catch (FileNotFoundException e) {
                // Ignore
            } catch (IOException e) {
                // Ignore
            } catch (NumberFormatException e) {
                // Ignore: the port line is not written yet
            } finally {
                // The finally block closes the reader on every path, including after the
                // successful return.
                if (fin != null) {
                    try { fin.close(); } catch (Exception ignored) { }
                }
            }
        }
        return -1;
    }

    /**
     * Shared across calls: the first command built omits "--la" and every later one includes it.
     */
    private static boolean firstTunnelStartup = true;
    private static String[] getTunnelStartCommand(ConnectData connectData) {
        // Detect proxy settings
        ProxyDetector.detectProxyUI();

        ArrayList<String> args = new ArrayList<String>();
        args.add(getXGInstallDir() + "AvConnect");

        if (firstTunnelStartup) {
            firstTunnelStartup = false;
        } else {
            args.add("--la");
        }

        args.add("--gui");

        // A null connectData or the option "A" adds no flag; any other option such as "B" adds
        // "--ncr=B".
        if (connectData == null || connectData.getNcrOption().equals("A")) {
            //default option
        } else {
            args.add("--ncr=" + connectData.getNcrOption());
        }

        args.add("-b");
        args.add("--avconf-dir=" + Util.getNGCfgDirectory());

        // Each marker file present in the user's home directory adds one flag; its contents are
        // not read.
        File pFile = new File(System.getProperty("user.home"), "avc.ldns");
        if (pFile.exists())
            args.add("--ldns");

        pFile = new File(System.getProperty("user.home"), "avc.noevent");
        if (pFile.exists())
            args.add("--noevent");

        pFile = new File(System.getProperty("user.home"), "avc.nofilt");
        if (pFile.exists())
            args.add("--nofilt");


        pFile = new File(System.getProperty("user.home"), "avc.nomad");
        if (pFile.exists()) {
            BufferedReader bin = null;
            try {
                bin = new BufferedReader(new InputStreamReader(new FileInputStream(pFile)));
                // The first line of avc.nomad, trimmed, must parse as an integer; an empty file or
                // a non-number ends in the catch, and the flag is then left out silently.
                args.add("--nomad=" + Integer.parseInt(bin.readLine().trim()));
                bin.close();
            } catch (Exception ex) {
                try{ if (bin != null) bin.close(); }catch (Exception exi){}
            }
        }

        if (PreferencesDisplay.isDebugLoggingEnabled())
            args.add("-d");

        // A non-blank AV_PAC_PROXY system property is appended verbatim as one final argument.
        String avProxyCfg = System.getProperty("AV_PAC_PROXY");
        if (avProxyCfg != null && avProxyCfg.trim().length() > 0) {
            args.add(avProxyCfg);
        }

        String[] prams = new String[args.size()];
        return args.toArray(prams);
    }

    public synchronized static int startTunnel() throws Exception {
        return startTunnel(null);
    }

    /**
     * Returns the port the started process writes to the socket file, or -1 on timeout or launch
     * failure; only a tunnel that stays open after stopTunnels makes it throw.
     */
    public synchronized static int startTunnel(ConnectData connectData) throws Exception {
        logger.log(Logger.DEBUG, className, "Entered startTunnels()...");
        int port = -1;

        String[] cmd = getTunnelStartCommand(connectData);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cmd.length; i++)
            sb.append(cmd[i]).append(" ");
        logger.log(Logger.DEBUG, className, "Tunnel cmd <" + sb.toString() + ">");

        int tunnelState = TunnelChecker.checkTunnelState();

        // State 0 means the tunnel is up
        if (tunnelState == TunnelChecker.TUNNEL_OPEN) {
            logger.log(Logger.DEBUG, className, "Tunnel already running, trying to bring it down...");
            DisplayUtil.stopTunnels();
            // Check the tunnel status again
            tunnelState = TunnelChecker.checkTunnelState();
            if (tunnelState == TunnelChecker.TUNNEL_OPEN) {
                logger.log(Logger.ERROR, className, "Tunnel still running, will throw exception...");
                // Signal to the caller that we will not proceed
                throw new Exception(Messages.getString("Error.TUNNEL_RUNNING"));
            }
        }

        try {
            File socketFile = new File(SOCK_FILE);
            // The timestamp from before the launch lets the loop tell a socket file left by an
            // earlier run from one the new process rewrites.
            long sockMod = -1;
            if (socketFile.exists())
                sockMod = socketFile.lastModified();

            Runtime runTime = Runtime.getRuntime();
            runTime.exec(cmd);

            // One 250 ms wait plus at most 32 more gives about 8.25 seconds before giving up with
            // port -1.
            Thread.sleep(250);
            int tries = 32;
            while (true) {
                // If no socket file existed before the launch, any file that appears counts as
                // new.
                if (socketFile.exists() && (sockMod == -1 || sockMod != socketFile.lastModified())) {
                    if ((port = getPort(socketFile)) != -1) {
                        break;
                    }
                }
                if (tries-- > 0) {
                    Thread.sleep(250);
                } else {
                    break;
                }
            }
        }
        catch (Exception e) {
            // Launch and polling errors are only logged, so the caller sees them as the returned
            // -1.
            logger.log(Logger.ERROR, e);
        }

        logger.log(Logger.DEBUG, className, "Exiting startTunnels()");
        return port;
    }

    public static void stopTunnels() {
        stopTunnels(false);
    }

    public synchronized static void stopTunnels(boolean unloadkexts) {
        logger.log(Logger.DEBUG, className, "Entered stopTunnels()...");
        Runtime runtime = Runtime.getRuntime();
        // The boolean only chooses between the "--unload" and "--no-unload" arguments passed to
        // the stop script.
        String[] cmd = { getXGInstallDir() + STOP_CT_SCRIPT, unloadkexts ? "--unload" : "--no-unload" };
        logger.log(Logger.DEBUG, className, "Executing command for stopping tunnel <" + getXGInstallDir() + STOP_CT_SCRIPT + ">");

        try {
            Process p = runtime.exec(cmd);
            // Blocks until the stop script exits before the tunnel state is polled.
            p.waitFor();
            // Releases the process's streams
            p.destroy();

            // Even after the stopct process finishes execution, it can take a short time
            // before the tunnel is really down.
            waitForTunnelDown();
        } catch (Exception e) {
            logger.log(Logger.ERROR, e);
        }
    }

    // There is some delay between running stopct to when the tunnel is actually shut down.
    private static void waitForTunnelDown() {
        try {
            logger.log(Logger.DEBUG, className, "Checking tunnel state...");
            int state;
            // Give the tunnel a max of about 10 seconds to go down (state 1)
            int tries = 25;
            // 25 retries of 400 ms give about 10 seconds; on timeout the loop leaves tries at -1,
            // which the log line then shows.
            while ((state = TunnelChecker.checkTunnelState()) != TunnelChecker.TUNNEL_CLOSED) {
                if (tries-- > 0) {
                    Thread.sleep(400);
                } else {
                    break;
                }
            }
            logger.log(Logger.DEBUG, className, "Tunnel state<" + state + ">  tries<" + tries + ">");
        } catch (InterruptedException e) {
            logger.log(Logger.ERROR, e);
        }
    }

    /**
     * Null, "" and whitespace-only strings such as "   " all count as empty.
     */
    public static boolean isEmptyString(String str) {
        if (str == null || str.trim().length() <= 0) {
            return true;
        }
        return false;
    }

    public static JPanel getAboutPanel() {
        // Constants for the layout manager...
        final int LEFT_GUTTER        = 10;
        final int RIGHT_GUTTER       = 10;
        final int TOP_SPC            = 20;
        final int BOTTOM_SPC         = 150;
        final int COMPONENT_VERT_SPC  = 2;
        final int COMPONENT_HORIZ_SPC = 5;
        final GridBagConstraints constraints;

        JPanel panel = new JPanel(false);
        panel.setLayout(new GridBagLayout());
        constraints = new GridBagConstraints();

        constraints.weightx = 100.0;
        constraints.weighty = 100.0;
        constraints.anchor = GridBagConstraints.WEST;

        // If the icon is missing, getImageIcon returns null and the label shows no image.
        JLabel imageLabel = new JLabel(getImageIcon(DisplayUtil.ICON_FILE));
        imageLabel.setBackground(panel.getBackground());
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(TOP_SPC, LEFT_GUTTER, COMPONENT_VERT_SPC, COMPONENT_HORIZ_SPC);
        addComponent(panel, imageLabel, constraints, 0, 0, 1, 1);

        String vTxt = Messages.getString("General.APPNAME.TEXT") + "\n"  + "\n" +
                Messages.getString("General.APPVERSION.TEXT");

        // The text area is disabled with a black disabled-text colour, so it cannot be edited yet
        // reads like ordinary black text.
        JTextArea versionText = new JTextArea(3, 15);
        versionText.setText(vTxt);
        versionText.setBackground(panel.getBackground());
        versionText.setDisabledTextColor(Color.BLACK);
        versionText.setEnabled(false);
        versionText.setWrapStyleWord(true);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(TOP_SPC, COMPONENT_HORIZ_SPC, COMPONENT_VERT_SPC, RIGHT_GUTTER);
        addComponent(panel, versionText, constraints, 1, 0, 2, 1);

        String lTxt = Messages.getString("General.COPYRIGHT.TEXT");

        JTextArea legalText = new JTextArea(10, 15);
        legalText.setText(lTxt);

        Font f = legalText.getFont();
        legalText.setLineWrap(true);
        legalText.setPreferredSize(new Dimension(10, 20));

        legalText.setFont(f.deriveFont((float) 10));
        legalText.setBackground(panel.getBackground());
        legalText.setDisabledTextColor(Color.BLACK);
        legalText.setEnabled(false);
        legalText.setWrapStyleWord(true);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(TOP_SPC-3, LEFT_GUTTER, 10, RIGHT_GUTTER);
        addComponent(panel, legalText, constraints, 0, 1, 3, 1);


        return panel;
    }

    /**
     * The focus request is queued on the event dispatch thread, so it runs after the events
     * already pending, such as showing the component.
     */
    public static void setFocus(final JComponent component) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                component.requestFocus();
            }
        });
    }

}
