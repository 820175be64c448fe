package com.renrivio.xg.prompt;

import static com.renrivio.xg.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renrivio.xg.ui.AuthLoginDisplay;
import com.renrivio.xg.ui.CertificateDisplay;
import com.renrivio.xg.ui.ConnectUI;
import com.renrivio.xg.ui.DisplayUtil;
import com.renrivio.xg.ui.ProgressDisplay;
import com.renrivio.xg.ui.StatusDisplay;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.concurrent.Callable;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connecting through the tunnel stand-in, refusals, cancel, the status window. */
class ConnectTest {

    @BeforeEach
    void clean() throws Exception {
        // Besides deleting the saved settings, this resets the install directory to "stubs", which
        // a test that pointed it elsewhere would otherwise leave behind.
        freshHome();
    }

    @AfterEach
    void close() throws Exception {
        // JUnit runs this after a failed test as well, so a failure does not leave a login, status
        // window or running tunnel for the next test.
        closeAll();
    }

    /** Starts the client with saved settings and connects with the given credentials. */
    static AuthLoginDisplay connect(String server, String realm, String user, String... passwords) throws Exception {
        return connectFrom("stubs", server, realm, user, passwords);
    }

    static AuthLoginDisplay connectFrom(String installDir, String server, String realm, String user,
            String... passwords) throws Exception {
        // The field count is saved as the number of passwords, because fill types into the
        // editable fields in order and fails with an index error when there are fewer fields than
        // texts.
        writeProperties(new File(System.getProperty("user.home"), ".renrivio/.ctrc"), "user.name", user, "vpn.server", server,
                "realm.name", realm, "num.password.fields", String.valueOf(passwords.length));
        ConnectUI.main(new String[] { installDir });
        AuthLoginDisplay login = window(AuthLoginDisplay.class, null);
        // Example: user "u" with passwords "p1" and "p2" gives texts {"u", "p1", "p2"}, with the
        // user name first and then the passwords in their given order.
        String[] texts = new String[passwords.length + 1];
        texts[0] = user;
        System.arraycopy(passwords, 0, texts, 1, passwords.length);
        fill(login, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), texts);
        return login;
    }

    static StatusDisplay acceptCertificateAndWaitForStatus() throws Exception {
        // The certificate alert comes before the status window, so it must be accepted first.
        acceptCertificate();
        final StatusDisplay status = window(StatusDisplay.class, null);
        // Waiting for counts of 1 sent and 1 received means callers get a status window that
        // already shows traffic, not one that has only just opened.
        waitFor("the statistics", new Callable<Boolean>() {
            public Boolean call() {
                return has(status, MessageFormat.format(text("StatusDisplay.SEND_RECV.LABEL.CAPTION"), 1, 1));
            }
        });
        return status;
    }

    /** The error dialog's message, after which OK brings back the login window. */
    static String errorAndLogin(AuthLoginDisplay oldLogin) throws Exception {
        JDialog error = dialogTitled(text("ErrorDisplay.WINDOW.TITLE.TEXT"));
        // The message is read before OK, since OK closes the dialog that holds it.
        String message = message(error);
        click(error, "OK");
        // window returns any showing login, so the old one must be gone first or it could be taken
        // for the new one. The tunnel check then ensures the caller's next step starts with no
        // tunnel running.
        gone(oldLogin);
        window(AuthLoginDisplay.class, null);
        waitForTunnelDown();
        return message;
    }

    @Test
    void connectShowsCertificateThenStatus() throws Exception {
        connect("vpn.example.test", "Staff", "alice", "alice-secret");
        CertificateDisplay cert = window(CertificateDisplay.class, null);
        for (String detail : new String[] { "vpn.example.test", "Example Test Networks", "Example Test Root CA",
                "4F2A910C", "self signed certificate in certificate chain" }) {
            // Each detail is asserted on its own, with the detail as the failure text, so a
            // failure names the missing one.
            assertTrue(has(cert, detail), detail);
        }
        StatusDisplay status = acceptCertificateAndWaitForStatus();
        assertTrue(has(status, "vpn.example.test"));
        assertTrue(has(status, "Staff"));
        // "zone" is only the failure text for the missing "Default".
        assertTrue(has(status, "Default"), "zone");
    }

    @Test
    void disconnectSendsExitAndEndsTheProgram() throws Exception {
        // The disconnect calls System.exit, so it runs in another JVM. ProgramEnd's own fallback
        // exit status is 3, so 0 shows that the client ended the program itself.
        assertEquals(0, runToEnd("disconnect"));
        waitForTunnelDown();
        assertTrue(standInLog().contains("received: exit"));
    }

    @Test
    void statusWindowFollowsResumeAndSystemEventThenGoesBackToLogin() throws Exception {
        connect("vpn.example.test", "Staff", "alice", "alice-secret");
        StatusDisplay status = acceptCertificateAndWaitForStatus();

        // Each event waits for the text it should bring before the next is written, because event
        // overwrites the event file and a later line could replace one not yet read.
        event("Resuming tunnel");
        window(StatusDisplay.class, text("StatusDisplay.RESUME.MSG"));
        event("Resuming tunnel done");
        window(StatusDisplay.class, "vpn.example.test");
        // A failed resume that needs network authentication shows its own message, different from
        // the plain resume text.
        event("Resume Failed, Network authentication required");
        window(StatusDisplay.class, text("StatusDisplay.RESUME.AUTH.MSG"));
        // The system-event caption prefix marks the line as a system event. It ends the session:
        // the window shows the event text and the disconnected label, and the tunnel stops.
        event(text("StatusDisplay.SYSEVENT.LABEL.CAPTION") + " The administrator ended the session");
        window(StatusDisplay.class, "The administrator ended the session");
        assertTrue(has(status, text("StatusDisplay.DISCONNECTED.LABEL.CAPTION")));
        waitForTunnelDown();

        // OK on the disconnected status window returns to a new login instead of ending the
        // program.
        click(status, text("StatusDisplay.OK.LABEL.CAPTION"));
        gone(status);
        window(AuthLoginDisplay.class, null);
    }

    @Test
    void wrongPasswordTwiceGivesTheLoginFailedMessage() throws Exception {
        // The first wrong password brings a re-authentication login, and a second wrong one ends
        // the attempt.
        AuthLoginDisplay login = connect("vpn.example.test", "Staff", "alice", "wrong");
        acceptCertificate();
        AuthLoginDisplay reAuth = window(AuthLoginDisplay.class, text("ReAuthLoginDisplay.LABEL1.TEXT"));
        fill(reAuth, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), "alice", "wrong-again");
        // The expected text is Error.AUTH_FAILED filled with server, realm and user, in that
        // order.
        assertEquals(MessageFormat.format(text("Error.AUTH_FAILED"), "vpn.example.test", "Staff", "alice"),
                errorAndLogin(login));
    }

    @Test
    void unknownApplianceGivesItsMessage() throws Exception {
        AuthLoginDisplay login = connect("unknown.example.test", "Staff", "alice", "alice-secret");
        // HOST_NOT_FOUND is filled with the unknown server name alone.
        assertEquals(MessageFormat.format(text("Error.HOST_NOT_FOUND"), "unknown.example.test"), errorAndLogin(login));
    }

    @Test
    void rejectedCertificateGoesBackToLogin() throws Exception {
        AuthLoginDisplay login = connect("vpn.example.test", "Staff", "alice", "alice-secret");
        click(window(CertificateDisplay.class, null), text("CertificateDisplay.REJECT.BUTTON.CAPTION"));
        gone(login);
        window(AuthLoginDisplay.class, null);
        waitForTunnelDown();
        assertTrue(standInLog().contains("received: NO"));
    }

    @Test
    void tunnelThatDoesNotStartGivesItsMessage() throws Exception {
        // A new empty directory holds no tunnel program, so starting the tunnel fails.
        File empty = Files.createTempDirectory("no-tunnel").toFile();
        AuthLoginDisplay login = connectFrom(empty.getPath(), "vpn.example.test", "Staff", "alice", "alice-secret");
        try {
            assertEquals(MessageFormat.format(text("Error.TUNNEL_START_FAIL"), "vpn.example.test"), errorAndLogin(login));
        } finally {
            // Restored even when the assertion fails, so the cleanup after this test and the later
            // tests do not run against the empty directory.
            DisplayUtil.setXGInstallDir("stubs");
        }
    }

    @Test
    void tunnelThatWritesItsPortLateIsWaitedFor() throws Exception {
        File slow = Files.createTempDirectory("slow-tunnel").toFile();
        for (String script : new String[] { "ctpid.sh", "stopct" }) {
            // COPY_ATTRIBUTES keeps the scripts' execute permission.
            Files.copy(Paths.get("stubs", script), slow.toPath().resolve(script), StandardCopyOption.COPY_ATTRIBUTES);
        }
        File tunnel = new File(slow, "AvConnect");
        Files.write(tunnel.toPath(), ("#!/bin/sh\n: > " + RUN_DIR.resolve("AvConnect.sock") + "\nsleep 1\nexec "
                + new File("stubs/AvConnect").getAbsolutePath() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        // Files.write creates the script without execute permission.
        tunnel.setExecutable(true);
        connectFrom(slow.getPath(), "vpn.example.test", "Staff", "alice", "alice-secret");
        acceptCertificateAndWaitForStatus();
    }

    @Test
    void cancelWhileConnectingStopsTheTunnelAndGoesBackToLogin() throws Exception {
        AuthLoginDisplay login = connect("vpn.example.test", "Staff", "alice", "alice-secret");
        ProgressDisplay progress = window(ProgressDisplay.class, null);
        click(progress, text("ProgressDisplay.CANCEL.BUTTON.CAPTION"));
        gone(progress);
        gone(login);
        window(AuthLoginDisplay.class, null);
        waitForTunnelDown();
        // The pause gives a certificate alert or error dialog time to appear late, so the check
        // below can catch one.
        Thread.sleep(1000);
        for (Window w : Window.getWindows()) {
            assertFalse(w.isShowing() && (w instanceof CertificateDisplay || w instanceof JDialog
                    && text("ErrorDisplay.WINDOW.TITLE.TEXT").equals(((JDialog) w).getTitle())), "nothing follows a cancel");
        }
    }
}
