package com.renrivio.xg.prompt;

import static com.renrivio.xg.Gui.*;
import static com.renrivio.xg.prompt.ConnectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renrivio.xg.prompt.handler.AlertMessageHandler;
import com.renrivio.xg.prompt.handler.AuthHandler;
import com.renrivio.xg.prompt.handler.AuthMessageHandler;
import com.renrivio.xg.prompt.handler.CMDHandler;
import com.renrivio.xg.prompt.handler.CertHandler;
import com.renrivio.xg.prompt.handler.DefaultHandler;
import com.renrivio.xg.prompt.handler.HandlerParams;
import com.renrivio.xg.prompt.handler.HostHandler;
import com.renrivio.xg.prompt.handler.IHandler;
import com.renrivio.xg.prompt.handler.ParseAuthTypeHandler;
import com.renrivio.xg.prompt.handler.ParseRealmHandler;
import com.renrivio.xg.prompt.handler.PasswordChangeHandler;
import com.renrivio.xg.prompt.handler.ProxyAuthHandler;
import com.renrivio.xg.prompt.handler.ReAuthHandler;
import com.renrivio.xg.prompt.handler.RealmCertHandler;
import com.renrivio.xg.prompt.handler.RealmHandler;
import com.renrivio.xg.prompt.handler.ServerMessageHandler;
import com.renrivio.xg.prompt.handler.factory.HandlerFactoryBuilder;
import com.renrivio.xg.prompt.handler.factory.IHandlerFactory;
import com.renrivio.xg.ui.AuthLoginDisplay;
import com.renrivio.xg.ui.ConnectUI;
import com.renrivio.xg.ui.PWDialog;
import com.renrivio.xg.ui.PasswordChangeDisplay;
import com.renrivio.xg.ui.PropertiesDisplay;
import com.renrivio.xg.ui.StatusDisplay;
import com.renrivio.xg.ui.UNPWDialog;
import com.renrivio.xg.ui.misc.ErrorLookup;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The prompts beyond a plain password, and the proxy login. */
class ExtraPromptsTest {
    /**
     * Set before each test, and used to write the proxy configuration and PAC file where the
     * client reads its settings.
     */
    private File home;

    @BeforeEach
    void clean() throws Exception {
        home = freshHome();
    }

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    /**
     * The full message is the failure text, so a mismatch shows what was shown instead. OK is
     * needed before the connect continues.
     */
    private static void information(String title, String containing) throws Exception {
        JDialog info = dialogTitled(title);
        assertTrue(message(info).contains(containing), message(info));
        click(info, "OK");
    }

    @Test
    void oneWrongPasswordGetsTheReAuthenticationDialog() throws Exception {
        connect("vpn.example.test", "Staff", "alice", "wrong");
        acceptCertificate();
        AuthLoginDisplay reAuth = window(AuthLoginDisplay.class, text("ReAuthLoginDisplay.LABEL1.TEXT"));
        // After one wrong password the re-authentication login offers a single password field.
        assertEquals(1, all(reAuth, JPasswordField.class).size());
        fill(reAuth, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), "alice", "alice-secret");
        window(StatusDisplay.class, null);
    }

    @Test
    void stackedSecondLogin() throws Exception {
        connect("vpn.example.test", "Staff", "dave", "dave-secret");
        acceptCertificate();
        AuthLoginDisplay stacked = window(AuthLoginDisplay.class, text("ReAuthLoginDisplay.LABEL1.STACKED_AUTH.TEXT"));
        // The stacked login takes the user name and two more secrets, three texts in all.
        fill(stacked, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), "dave", "dave-second", "dave-third");
        window(StatusDisplay.class, null);
    }

    @Test
    void radiusTokenChallengeIsAnswered() throws Exception {
        connect("vpn.example.test", "Tokens", "erin", "erin-secret");
        acceptCertificate();
        // The challenge dialog is found by its prompt text, which shows that the server's wording
        // reaches the dialog.
        fill(window(PWDialog.class, "next token code"), text("PWDialog.LOGIN.BUTTON.CAPTION"), "246810");
        window(StatusDisplay.class, null);
    }

    @Test
    void wrongNewPinIsRefused() throws Exception {
        AuthLoginDisplay login = connect("vpn.example.test", "Tokens", "frank", "frank-secret");
        acceptCertificate();
        // A refused new PIN ends like a wrong password, with AUTH_FAILED for this server, realm
        // and user.
        fill(window(PWDialog.class, "new PIN"), text("PWDialog.LOGIN.BUTTON.CAPTION"), "9999");
        assertEquals(MessageFormat.format(text("Error.AUTH_FAILED"), "vpn.example.test", "Tokens", "frank"),
                errorAndLogin(login));
    }

    @Test
    void passcodeRealmAsksOneFieldAtATime() throws Exception {
        // No settings are saved here, so the realm is chosen through Properties and the realm
        // selector, and the realm list is fetched before any logon.
        ConnectUI.main(new String[] { "stubs" });
        AuthLoginDisplay first = window(AuthLoginDisplay.class, null);
        click(first, text("LoginDisplay.PROPS.BUTTON.CAPTION"));
        PropertiesDisplay props = window(PropertiesDisplay.class, null);
        // chooseRealm also waits for the realm fetch's tunnel to stop, so the logon below does not
        // start while that tunnel is still up.
        chooseRealm(props, openRealms(props), "Passcode");
        // OK on Properties replaces the first login with a new one, so the new login is waited for
        // only after the first is gone.
        click(props, "OK");
        gone(first);
        AuthLoginDisplay login = window(AuthLoginDisplay.class, null);
        fill(login, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), "gina", "gina-passcode");
        acceptCertificate();
        fill(window(PWDialog.class, "Enter the next token code:"), text("PWDialog.LOGIN.BUTTON.CAPTION"), "112233");
        window(StatusDisplay.class, null);
    }

    @Test
    void expiredPasswordIsChanged() throws Exception {
        connect("vpn.example.test", "Staff", "carol", "carol-old");
        acceptCertificate();
        // The expiry notice is shown before the change form and must be dismissed for the form to
        // appear.
        information(text("General.INFO.DIALOG.PASSWORD.EXPIRY.TITLE"), "has expired");
        // The three texts fill the old password, the new one and its confirmation.
        fill(window(PasswordChangeDisplay.class, null), text("PasswordChangeDisplay.CHANGE.BUTTON.CAPTION"),
                "carol-old", "carol-new", "carol-new");
        window(StatusDisplay.class, null);
    }

    @Test
    void passwordChangeWithoutMatchingConfirmationIsRefused() throws Exception {
        AuthLoginDisplay login = connect("vpn.example.test", "Staff", "carol", "carol-old");
        acceptCertificate();
        information(text("General.INFO.DIALOG.PASSWORD.EXPIRY.TITLE"), "has expired");
        fill(window(PasswordChangeDisplay.class, null), text("PasswordChangeDisplay.CHANGE.BUTTON.CAPTION"),
                "carol-old", "carol-new", "carol-other");
        // A confirmation that does not match ends with PASSWORD_CHANGE_FAILED for this server,
        // realm and user, then a new login.
        assertEquals(MessageFormat.format(text("Error.PASSWORD_CHANGE_FAILED"), "vpn.example.test", "Staff", "carol"),
                errorAndLogin(login));
    }

    @Test
    void twoPasswordRealmWithAlertBanner() throws Exception {
        // Two passwords make connect save a field count of 2, so the login offers both fields.
        connect("vpn.example.test", "Partners", "bob", "bob-first", "bob-second");
        acceptCertificate();
        information(text("General.INFO.DIALOG.TITLE"), "partners only");
        window(StatusDisplay.class, null);
    }

    @Test
    void changedAuthTypeAndFieldCountReopenTheLogin() throws Exception {
        // A saved Passcode realm after a restart: the auth type is not in .ctrc.
        AuthLoginDisplay login = connect("vpn.example.test", "Passcode", "gina", "gina-passcode");
        // The first Connect passes the certificate and then closes the login. The whole path,
        // certificate included, is repeated in the reopened one.
        acceptCertificate();
        gone(login);
        AuthLoginDisplay reopened = window(AuthLoginDisplay.class, null);
        // The reopened login has exactly one password field.
        assertEquals(1, all(reopened, JPasswordField.class).size());
        fill(reopened, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), "gina", "gina-passcode");
        acceptCertificate();
        fill(window(PWDialog.class, "Enter the next token code:"), text("PWDialog.LOGIN.BUTTON.CAPTION"), "112233");
        window(StatusDisplay.class, null);
    }

    @Test
    void pacProxyAsksForProxyLoginAndNamesThePacFile() throws Exception {
        File pac = new File(home, "test.pac");
        // The PAC script returns the same proxy for every URL.
        Files.write(pac.toPath(), "function FindProxyForURL(url, host) { return \"PROXY pac.example.test:8080\"; }".getBytes("UTF-8"));
        // The client reads ProxyAutoConfigURLString as the location of the script; here it is a
        // local file path.
        writeProperties(new File(home, ".AvConnect.pcfg"), "ProxyConfigurationSelected", "2",
                "ProxyAutoConfigURLString", pac.getPath());
        connect("vpn.example.test", "Staff", "alice", "alice-secret");
        // The proxy login names the proxy host and port that the PAC script returned, in brackets.
        fill(window(UNPWDialog.class, "[pac.example.test:8080]"), text("UNPWDialog.LOGIN.BUTTON.CAPTION"),
                "proxyuser", "proxy-secret");
        acceptCertificate();
        information(text("General.INFO.DIALOG.TITLE"), ".AvConnect.pac");
        window(StatusDisplay.class, null);
        assertTrue(standInLog().contains("--pac-proxy=pac.example.test:8080"));
    }

    @Test
    void manualProxyWithWrongProxyPasswordIsRefused() throws Exception {
        // Here a fixed proxy host and port are saved instead of a script.
        writeProperties(new File(home, ".AvConnect.pcfg"), "ProxyConfigurationSelected", "1",
                "HTTPSProxy", "proxy.example.test", "HTTPSPort", "3128");
        AuthLoginDisplay login = connect("vpn.example.test", "Staff", "alice", "alice-secret");
        fill(window(UNPWDialog.class, "[proxy.example.test:3128]"), text("UNPWDialog.LOGIN.BUTTON.CAPTION"),
                "proxyuser", "wrong");
        // A refused proxy password gives PROXY_AUTH_FAILED with no server, realm or user filled
        // in.
        assertEquals(text("Error.PROXY_AUTH_FAILED"), errorAndLogin(login));
    }

    @Test
    void factoriesMapPromptIdsAndUnknownIdsFailWithTheirMessage() throws Exception {
        IHandlerFactory logon = HandlerFactoryBuilder.getHandlerFactory("_LOGON_");
        IHandlerFactory realm = HandlerFactoryBuilder.getHandlerFactory("_REALM_");
        // Row i holds the expected logon and realm classes for ID PRM_ID_HOST + i, which assumes
        // the twelve IDs are consecutive. Row 3 is an ID that neither switch maps, so both
        // factories give DefaultHandler.
        Class<?>[][] table = {
            { HostHandler.class, HostHandler.class }, { CertHandler.class, RealmCertHandler.class },
            { RealmHandler.class, ParseRealmHandler.class }, { DefaultHandler.class, DefaultHandler.class },
            { AuthHandler.class, ParseAuthTypeHandler.class }, { ReAuthHandler.class, DefaultHandler.class },
            { AuthMessageHandler.class, DefaultHandler.class }, { PasswordChangeHandler.class, DefaultHandler.class },
            { ProxyAuthHandler.class, ProxyAuthHandler.class }, { ServerMessageHandler.class, ServerMessageHandler.class },
            { AlertMessageHandler.class, AlertMessageHandler.class }, { CMDHandler.class, DefaultHandler.class } };
        for (int i = 0; i < table.length; i++) {
            // Example: i = 1 gives PRM_ID_HOST + 1, expected as CertHandler in a logon and
            // RealmCertHandler in a realm fetch.
            byte id = (byte) (IPromptConstants.PRM_ID_HOST + i);
            assertEquals(table[i][0], logon.getHandler(id).getClass(), "logon " + id);
            assertEquals(table[i][1], realm.getHandler(id).getClass(), "realm " + id);
        }

        // The shared HandlerParams instance gets the message ID before handle is called. Its
        // second byte, 0x3f, matches the ID passed to getHandler.
        HandlerParams.getInstance().setMessageID(new byte[] { 0x30, 0x3f });
        IHandler unknown = logon.getHandler((byte) 0x3f);
        // The unknown ID's handler throws, and the message carries PromptProcessor's
        // internal-error prefix. ErrorLookup maps that message to the unsupported-prompt text
        // shown to the user.
        Exception e = assertThrows(Exception.class, unknown::handle);
        assertTrue(e.getMessage().contains(PromptProcessor.INTERNAL_ERR_PREFIX));
        assertEquals(text("Error.UNSUPPORTED_PROMPT"), ErrorLookup.lookupError(e.getMessage()));
        // A message without a mapping comes back unchanged.
        assertEquals("no mapping", ErrorLookup.lookupError("no mapping"), "unmapped text is shown as it is");
    }
}
