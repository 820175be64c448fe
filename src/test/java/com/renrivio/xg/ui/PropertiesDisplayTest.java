/*
 * Drives the connection properties dialog, opened from the login window's properties button in a
 * new home. It covers the warnings on OK, realm selection through RealmSelectDisplay, and saving
 * to .ctrc and .AvConnect.pcfg. It also covers the tunnel process that fetches the realm list. OK
 * saves only when both the address and the realm are set, and then rebuilds the login window.
 * Proxy settings are saved on OK even when the dialog stays open. Cancel saves nothing.
 */
package com.renrivio.xg.ui;

import static com.renrivio.xg.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Realm selection, saving the connection and proxy properties. */
class PropertiesDisplayTest {
    private File home;
    /**
     * Kept so a test can wait for this first login window to close once OK rebuilds it.
     */
    private AuthLoginDisplay firstLogin;

    @BeforeEach
    void start() throws Exception {
        home = freshHome();
        ConnectUI.main(new String[] { "stubs" });
        firstLogin = window(AuthLoginDisplay.class, null);
        click(firstLogin, text("LoginDisplay.PROPS.BUTTON.CAPTION"));
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void okWarnsAboutMissingAddressAndRealm() throws Exception {
        PropertiesDisplay props = window(PropertiesDisplay.class, null);
        // The tabs must appear in the order General, Proxy, About.
        JTabbedPane tabs = all(props, JTabbedPane.class).get(0);
        assertEquals(Arrays.asList("General", "Proxy", "About"),
                Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
        assertTrue(has(props, text("General.APPVERSION.TEXT")), "About tab shows the version");

        // OK with no address must bring up the host warning. Typing into the first text field, the
        // address, removes it without another OK.
        click(props, "OK");
        window(PropertiesDisplay.class, text("PropertiesDisplay.HOST.WARN.LABEL.CAPTION"));
        type(all(props, JTextField.class).get(0), "vpn.example.test");
        assertFalse(has(props, text("PropertiesDisplay.HOST.WARN.LABEL.CAPTION")));
        click(props, "OK");
        // Gives the dialog time to close if it were going to. With the realm still missing, it
        // must stay open and .ctrc must not be written.
        Thread.sleep(500);
        assertTrue(props.isShowing(), "no realm: the dialog stays open");
        assertTrue(has(props, text("PropertiesDisplay.WARN.LABEL.CAPTION")));
        assertFalse(new File(home, ".ctrc").exists());
    }

    @Test
    void changeListsTheRealmsAndOkSavesAndRebuildsTheLogin() throws Exception {
        PropertiesDisplay props = window(PropertiesDisplay.class, null);
        RealmSelectDisplay select = openRealms(props);
        JComboBox<?> combo = waitForRealms(select);
        // The list starts on the appliance's default realm. Index 3 holds Passcode because one
        // entry from the fetched list is left out.
        assertEquals("Staff", combo.getSelectedItem(), "the appliance's default realm is preselected");
        assertEquals("Passcode", combo.getItemAt(3), "the To Cancel entry is left out");
        chooseRealm(props, select, "Partners");

        // Opens the network-conflict options and picks the remote choice, which is saved as
        // ncr.option "R".
        click(props, text("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.MORE.BUTTON.CAPTION"));
        click(props, text("PropertiesDisplay.GENERAL.TAB.NWCONFLICT.REMOTE.TEXT"));
        click(props, "OK");
        // OK disposes the first login window and opens a new one whose password count follows the
        // chosen realm. Here that is two for Partners, also saved as num.password.fields.
        gone(firstLogin);
        AuthLoginDisplay login = window(AuthLoginDisplay.class, null);
        List<JPasswordField> passwords = all(login, JPasswordField.class);
        assertEquals(2, passwords.size(), "Partners asks for two passwords");
        Properties saved = readProperties(new File(home, ".ctrc"));
        assertEquals("vpn.example.test", saved.getProperty("vpn.server"));
        assertEquals("Partners", saved.getProperty("realm.name"));
        assertEquals("R", saved.getProperty("ncr.option"));
        assertEquals("2", saved.getProperty("num.password.fields"));
    }

    @Test
    void refreshFetchesAgainAndCancelStopsTheTunnel() throws Exception {
        PropertiesDisplay props = window(PropertiesDisplay.class, null);
        RealmSelectDisplay select = openRealms(props);
        // Refresh must start a fresh tunnel. The check stays false while the pid is empty (no
        // tunnel yet) or still the first one.
        final String firstPid = tunnelPid();
        click(select, text("RealmSelectDisplay.REFRESH.BUTTON.CAPTION"));
        waitFor("a new tunnel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String pid = tunnelPid();
                return !pid.isEmpty() && !pid.equals(firstPid);
            }
        });
        waitForRealms(select);

        // Cancel in the realm dialog stops the tunnel and leaves the realm field, the second text
        // field, empty.
        click(select, "Cancel");
        waitForTunnelDown();
        assertEquals("", all(props, JTextField.class).get(1).getText());
    }

    @Test
    void proxySettingsAreSavedAndReadBack() throws Exception {
        PropertiesDisplay props = window(PropertiesDisplay.class, null);
        // In manual mode, text fields 2 and 3 are the proxy host and port, after the address and
        // realm.
        click(props, text("PropertiesDisplay.PROXY.TAB.MANUAL.TEXT"));
        List<JTextField> fields = all(props, JTextField.class);
        type(fields.get(2), "proxy.example.test");
        type(fields.get(3), "3128");
        click(props, "Cancel");
        gone(props);
        // Cancel writes no proxy settings file.
        assertFalse(new File(home, ".AvConnect.pcfg").exists(), "Cancel saves nothing");

        click(window(AuthLoginDisplay.class, null), text("LoginDisplay.PROPS.BUTTON.CAPTION"));
        props = window(PropertiesDisplay.class, null);
        click(props, text("PropertiesDisplay.PROXY.TAB.MANUAL.TEXT"));
        fields = all(props, JTextField.class);
        type(fields.get(2), "proxy.example.test");
        type(fields.get(3), "3128");
        click(props, "OK");
        final File pcfg = new File(home, ".AvConnect.pcfg");
        // The settings file is written asynchronously after OK, so the test polls for it.
        waitFor("the proxy settings", new Callable<Boolean>() {
            public Boolean call() {
                return pcfg.exists();
            }
        });
        Thread.sleep(300);
        // The proxy file is written even though the missing realm keeps the dialog open.
        assertTrue(props.isShowing(), "saved although the realm is missing");
        Properties saved = readProperties(pcfg);
        // Mode "1" is the same manual value that ProxyDetector turns into "--use-proxy".
        assertEquals("1", saved.getProperty("ProxyConfigurationSelected"));
        assertEquals("proxy.example.test", saved.getProperty("HTTPSProxy"));
        assertEquals("3128", saved.getProperty("HTTPSPort"));

        click(props, "Cancel");
        gone(props);
        click(window(AuthLoginDisplay.class, null), text("LoginDisplay.PROPS.BUTTON.CAPTION"));
        props = window(PropertiesDisplay.class, null);
        fields = all(props, JTextField.class);
        // Reopening the dialog reads the saved host and port back into the same fields.
        assertEquals("proxy.example.test", fields.get(2).getText());
        assertEquals("3128", fields.get(3).getText());
    }
}
