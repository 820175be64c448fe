package com.renrivio.xg;

import static com.renrivio.xg.Gui.*;

import com.renrivio.xg.ui.AuthLoginDisplay;
import com.renrivio.xg.ui.ConnectUI;
import com.renrivio.xg.ui.StatusDisplay;

import java.io.File;

/**
 * Runs one of the client's ways of ending the program in a JVM of its own, so that its
 * System.exit ends this JVM and not the tests'; Gui.runToEnd gives the exit status. When the
 * program has not ended in time, or a step fails, this JVM exits with 3.
 */
public class ProgramEnd {

    public static void main(final String[] args) {
        try {
            if (args[0].equals("warning")) {
                new Thread() {
                    public void run() {
                        try {
                            Class.forName("com.renrivio.xg.ui." + args[1]).getMethod("main", String[].class)
                                    .invoke(null, (Object) new String[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                click(dialogTitled(text(args[1] + ".ERROR.TITLE.TEXT")), "OK");
            } else {
                writeProperties(new File(freshHome(), ".ctrc"), "user.name", "alice", "vpn.server", "vpn.example.test",
                        "realm.name", "Staff");
                ConnectUI.main(new String[] { "stubs" });
                AuthLoginDisplay login = window(AuthLoginDisplay.class, null);
                if (args[0].equals("cancel")) {
                    click(login, text("LoginDisplay.CANCEL.BUTTON.CAPTION"));
                } else {
                    fill(login, text("LoginDisplay.CONNECT.BUTTON.CAPTION"), "alice", "alice-secret");
                    acceptCertificate();
                    click(window(StatusDisplay.class, null), text("StatusDisplay.DISCONNECT.BUTTON.CAPTION"));
                }
            }
            Thread.sleep(TIMEOUT_MS);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(3);
    }
}
