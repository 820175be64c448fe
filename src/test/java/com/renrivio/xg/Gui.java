package com.renrivio.xg;

import com.renrivio.xg.ui.CertificateDisplay;
import com.renrivio.xg.ui.DisplayUtil;
import com.renrivio.xg.ui.PropertiesDisplay;
import com.renrivio.xg.ui.RealmSelectDisplay;
import com.renrivio.xg.ui.StatusDisplay;
import com.renrivio.xg.ui.i18n.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the client's real windows in tests: finds showing windows and components, types and
 * clicks on the event thread. The client's ways of ending the program run in a JVM of their own
 * (runToEnd), so no test calls System.exit in the test JVM.
 */
public final class Gui {
    public static final long TIMEOUT_MS = 30000;
    public static final Path RUN_DIR = Paths.get("/var/run/Renrivio");

    private Gui() {
    }

    public static String text(String key) {
        return Messages.getString(key);
    }

    /** The home of the tests (user.home, set by surefire), with the client's settings removed. */
    public static File freshHome() throws IOException {
        File dir = new File(System.getProperty("user.home"), ".renrivio");
        for (String name : new String[] { ".ctrc", ".AvConnect.pcfg", ".AvConnect.pac", ".User.pac" }) {
            Files.deleteIfExists(new File(dir, name).toPath());
        }
        DisplayUtil.setXGInstallDir("stubs");
        return dir;
    }

    public static void writeProperties(File file, String... keysAndValues) throws IOException {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        FileOutputStream out = new FileOutputStream(file);
        props.store(out, null);
        out.close();
    }

    public static Properties readProperties(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = Files.newInputStream(file.toPath());
        props.load(in);
        in.close();
        return props;
    }

    public static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The showing window of that type, with a component showing the given text (any when null). */
    public static <T extends Window> T window(final Class<T> type, final String containing) throws Exception {
        return waitFor(type.getSimpleName() + " " + containing, new Callable<T>() {
            public T call() {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing() && (containing == null || has(w, containing))) {
                        return type.cast(w);
                    }
                }
                return null;
            }
        });
    }

    public static JDialog dialogTitled(final String title) throws Exception {
        return waitFor("dialog " + title, new Callable<JDialog>() {
            public JDialog call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        return (JDialog) w;
                    }
                }
                return null;
            }
        });
    }

    public static void gone(final Window w) throws Exception {
        waitFor(w.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
            public Boolean call() {
                return !w.isShowing();
            }
        });
    }

    /** Brings the window to the front and gives it the focus, as a click on it would. */
    public static void activate(final Window w) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                w.toFront();
                w.requestFocus();
            }
        });
    }

    /** The message of the option pane in a dialog. */
    public static String message(Container dialog) {
        return String.valueOf(all(dialog, JOptionPane.class).get(0).getMessage());
    }

    public static boolean has(Container c, String text) {
        for (Component k : all(c, Component.class)) {
            if (k instanceof JLabel && String.valueOf(((JLabel) k).getText()).contains(text)
                    || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())
                    || k instanceof JTextComponent && ((JTextComponent) k).getText().contains(text)
                    || k instanceof JOptionPane && String.valueOf(((JOptionPane) k).getMessage()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }

    public static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks later on the event thread, as a click that opens a modal dialog would block. */
    public static void click(Container c, String text) {
        final AbstractButton b = button(c, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    public static void type(final JTextComponent field, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }

    /** Accepts the appliance's certificate in the security alert. */
    public static void acceptCertificate() throws Exception {
        click(window(CertificateDisplay.class, null), text("CertificateDisplay.ACCEPT.BUTTON.CAPTION"));
    }

    /** Fills the text fields of a window in their order, then clicks the button. */
    public static void fill(Container c, String button, String... texts) throws Exception {
        List<JTextComponent> fields = new ArrayList<JTextComponent>();
        for (JTextComponent f : all(c, JTextComponent.class)) {
            if (f.isEditable() && f.isEnabled()) {
                fields.add(f);
            }
        }
        for (int i = 0; i < texts.length; i++) {
            type(fields.get(i), texts[i]);
        }
        click(c, button);
    }

    /**
     * Closes every window and stops the tunnel stand-in. A connected status window is first
     * disconnected by a system event, since the end of its tunnel otherwise ends the program.
     */
    public static void closeAll() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof StatusDisplay && w.isShowing() && !tunnelPid().isEmpty()) {
                event(text("StatusDisplay.SYSEVENT.LABEL.CAPTION") + " end of test");
                window(StatusDisplay.class, "end of test");
            }
        }
        DisplayUtil.stopTunnels();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            }
        });
    }

    /** Enters the address in Properties and presses Change; returns the realm selector once it lists the realms. */
    public static RealmSelectDisplay openRealms(PropertiesDisplay props) throws Exception {
        type(all(props, JTextField.class).get(0), "vpn.example.test");
        click(props, text("PropertiesDisplay.CHANGE.BUTTON.CAPTION"));
        RealmSelectDisplay select = window(RealmSelectDisplay.class, null);
        waitForRealms(select);
        return select;
    }

    public static JComboBox<?> waitForRealms(RealmSelectDisplay select) throws Exception {
        final JComboBox<?> combo = all(select, JComboBox.class).get(0);
        return waitFor("the realm list", new Callable<JComboBox<?>>() {
            public JComboBox<?> call() {
                return combo.isEnabled() && combo.getItemCount() == 4 ? combo : null;
            }
        });
    }

    /** Chooses the realm in the selector with OK and waits until Properties, activated again, shows it. */
    public static void chooseRealm(PropertiesDisplay props, RealmSelectDisplay select, final String realm) throws Exception {
        waitForRealms(select).setSelectedItem(realm);
        click(select, "OK");
        gone(select);
        waitForTunnelDown();
        activate(props);
        final JTextField realmField = all(props, JTextField.class).get(1);
        waitFor("the chosen realm", new Callable<Boolean>() {
            public Boolean call() {
                return realmField.getText().equals(realm);
            }
        });
    }

    /** Runs ProgramEnd with these arguments in a JVM of its own and gives its exit status. */
    public static int runToEnd(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Duser.home=" + System.getProperty("user.home"));
        command.add(ProgramEnd.class.getName());
        for (String arg : args) {
            command.add(arg);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("user.home"), "program-end.log")).start();
        if (!p.waitFor(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            p.destroy();
            throw new AssertionError("the program did not end");
        }
        return p.exitValue();
    }

    /** What ctpid.sh of the stand-in prints: the pid of the running tunnel, empty when none runs. */
    public static String tunnelPid() throws Exception {
        Process p = new ProcessBuilder("/bin/sh", "stubs/ctpid.sh").start();
        byte[] out = readAll(p.getInputStream());
        p.waitFor();
        return new String(out, StandardCharsets.UTF_8).trim();
    }

    public static void waitForTunnelDown() throws Exception {
        waitFor("the tunnel to stop", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return tunnelPid().isEmpty();
            }
        });
    }

    /** Writes a line to the stand-in's event file, which it sends to the status window. */
    public static void event(String line) throws IOException {
        Files.write(RUN_DIR.resolve("AvConnect.event"), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public static String standInLog() throws IOException {
        Path log = RUN_DIR.resolve("AvConnect.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
