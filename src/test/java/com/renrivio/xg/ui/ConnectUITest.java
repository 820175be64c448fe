/*
 * Starts ConnectUI.main with "stubs" in a new home whose .ctrc fills the login window. Then it
 * types into the fields and checks when the Connect button is enabled. The realm and
 * password-count settings decide how many password fields appear. The Connect rule needs every one
 * of them filled, along with a non-blank user name.
 */
package com.renrivio.xg.ui;

import static com.renrivio.xg.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The login window, filled from .ctrc, and its Connect rule; the log. */
class ConnectUITest {

    @AfterEach
    void close() throws Exception {
        // Every test here opens windows, so closeAll runs after each one.
        closeAll();
    }

    @Test
    void loginWindowIsFilledFromSettingsAndConnectNeedsEveryValue() throws Exception {
        File home = freshHome();
        // With a realm and num.password.fields of 2, the window shows two password fields.
        writeProperties(new File(home, ".ctrc"), "user.name", "alice", "vpn.server", "vpn.example.test",
                "realm.name", "Partners", "num.password.fields", "2");
        ConnectUI.main(new String[] { "stubs" });

        AuthLoginDisplay login = window(AuthLoginDisplay.class, null);
        assertEquals("alice", login.getUserName());
        List<JPasswordField> passwords = all(login, JPasswordField.class);
        assertEquals(2, passwords.size());
        final JButton connect = login.getConnectControl();
        // Both passwords are still empty, so Connect starts disabled.
        assertFalse(connect.isEnabled());

        type(passwords.get(0), "bob-first");
        assertFalse(connect.isEnabled(), "one of two passwords is empty");
        type(passwords.get(1), "bob-second");
        assertTrue(connect.isEnabled());
        type(login.getUserNameControl(), " ");
        assertFalse(connect.isEnabled(), "a blank user name counts as empty");

        // Startup writes its log under logs in the home directory.
        String log = new String(Files.readAllBytes(new File(home, "logs/AvConnectUI.log").toPath()), "UTF-8");
        assertTrue(log.contains("Starting ctui..."));
    }

    @Test
    void connectStaysDisabledWithoutRealm() throws Exception {
        // Without realm.name there is a single password field. Even with the user, server and
        // password filled, Connect stays off.
        writeProperties(new File(freshHome(), ".ctrc"), "user.name", "alice", "vpn.server", "vpn.example.test");
        ConnectUI.main(new String[] { "stubs" });

        AuthLoginDisplay login = window(AuthLoginDisplay.class, null);
        List<JPasswordField> passwords = all(login, JPasswordField.class);
        assertEquals(1, passwords.size(), "no realm: one password field");
        type(passwords.get(0), "alice-secret");
        assertFalse(login.getConnectControl().isEnabled());
    }

    @Test
    void cancelEndsTheProgram() throws Exception {
        // Choosing cancel ends the program with status 0, as reported by runToEnd.
        assertEquals(0, runToEnd("cancel"));
    }
}
