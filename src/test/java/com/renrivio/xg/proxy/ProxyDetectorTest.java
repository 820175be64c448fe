/*
 * Checks the proxy argument that ProxyDetector builds for the tunnel from the proxy settings file
 * in a new home directory. The argument is "--use-proxy" for manual settings and "--pac-proxy=..."
 * for an auto-config script, and there is none when the settings are absent, direct or incomplete.
 * The PAC cases run a real script through the detector's script helpers and check the copies it
 * saves.
 */
package com.renrivio.xg.proxy;

import static com.renrivio.xg.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tunnel's proxy argument from the saved proxy settings. */
class ProxyDetectorTest {
    /**
     * Replaced before every test, so no settings file or saved script carries over between tests.
     */
    private File home;

    @BeforeEach
    void clean() throws Exception {
        home = freshHome();
    }

    /**
     * Writes the script to test.pac and points the settings at that file with mode "2". Each call
     * overwrites the previous script and settings before it runs detection.
     */
    private String pacSettings(String script) throws Exception {
        File pac = new File(home, "test.pac");
        Files.write(pac.toPath(), script.getBytes(StandardCharsets.UTF_8));
        writeProperties(new File(home, ".AvConnect.pcfg"), "ProxyConfigurationSelected", "2",
                "ProxyAutoConfigURLString", pac.getPath());
        return ProxyDetector.detectProxy("vpn.example.test");
    }

    @Test
    void mainPrintsUseProxyForManualSettings() throws Exception {
        // Mode "1" with both a host and a port is the only manual case that yields an argument.
        writeProperties(new File(home, ".AvConnect.pcfg"), "ProxyConfigurationSelected", "1",
                "HTTPSProxy", "proxy.example.test", "HTTPSPort", "3128");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints its result, so standard output is swapped for a buffer and restored in
        // finally; otherwise later tests would keep writing into it.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ProxyDetector.main(new String[] { "vpn.example.test" });
        } finally {
            System.setOut(stdout);
        }
        assertEquals("--use-proxy", out.toString("UTF-8").trim());
    }

    @Test
    void pacScriptChoosesTheProxyForTheHostAndIsSaved() throws Exception {
        String script = "function FindProxyForURL(url, host) {\n"
                + "  if (isResolvable(\"nowhere.invalid\") || shExpMatch(host, \"vpn.example.org\") || shExpMatch(\"vpnXexample.test\", \"vpn.example.test\")"
                + " || !isInNet(dnsResolve(\"localhost\"), \"127.0.0.0\", \"255.0.0.0\") || isInNet(\"nowhere.invalid\", \"0.0.0.0\", \"0.0.0.0\")) return \"PROXY wrong.example.test:1\";\n"
                + "  if (shExpMatch(url, \"https://*.example.t?st\") && dnsDomainIs(host, \".example.test\") && host == \"vpn.example.test\") return \"PROXY pac.example.test:8080; DIRECT\";\n"
                + "  return \"DIRECT\";\n}\n";
        // Only the first entry of "PROXY pac.example.test:8080; DIRECT" becomes the argument.
        assertEquals("--pac-proxy=pac.example.test:8080", pacSettings(script));
        String saved = new String(Files.readAllBytes(new File(home, ".AvConnect.pac").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("PROXY pac.example.test:8080"));
        // The same script text is saved under two names.
        assertEquals(saved, new String(Files.readAllBytes(new File(home, ".User.pac").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void brokenOrMissingPacScriptFallsBackToDirect() throws Exception {
        // An unparseable script still yields DIRECT, and the saved file holds a script that
        // returns DIRECT.
        assertEquals("--pac-proxy=DIRECT", pacSettings("function FindProxyForURL(url, host) { return ; ("));
        String saved = new String(Files.readAllBytes(new File(home, ".AvConnect.pac").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("return \"DIRECT\""));
        assertEquals("--pac-proxy=DIRECT", pacSettings("var nothing = 1;"), "no FindProxyForURL");
    }

    @Test
    void directOrUnreadableSettingsGiveNoArgument() throws Exception {
        // In turn: no settings file, mode "3", and a manual host with no port each give null.
        assertNull(ProxyDetector.detectProxy("vpn.example.test"), "no settings file");
        writeProperties(new File(home, ".AvConnect.pcfg"), "ProxyConfigurationSelected", "3");
        assertNull(ProxyDetector.detectProxy("vpn.example.test"));
        writeProperties(new File(home, ".AvConnect.pcfg"), "ProxyConfigurationSelected", "1", "HTTPSProxy", "proxy.example.test");
        assertNull(ProxyDetector.detectProxy("vpn.example.test"), "manual without a port");
    }
}
