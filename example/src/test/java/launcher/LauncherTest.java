/*
 * Boots the sample application once per class on free ports, then checks its results only from
 * outside. The checks read two log files under logs/sofa and query the HTTP health-check endpoint
 * /checkService. The health-check port is kept in a field because get builds every URL from it;
 * the other ports are only written to system properties. freePort is package-visible and reused by
 * the other launcher tests.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The runtime through the launcher, on the sample application's classes folder.
 */
public class LauncherTest {

    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Stored before the property is set, so get later targets the same port the application
        // was told to listen on.
        port = freePort();
        System.setProperty("sofa_runtime_health_check_port", String.valueOf(port));
        for (String setting : new String[] { "drm_rmi_port", "drm_tr_port", "confreg_port",
                "confreg_http_port" }) {
            System.setProperty(setting, String.valueOf(freePort()));
        }
        new Launcher().start(new File("target/sample/classes"));
    }

    @Test
    public void bootLogDumpsTheModulesComponents() throws Exception {
        // Relative path, so the test must run from the directory the application writes its logs
        // under.
        String bootLog = read("logs/sofa/sofa-boot.log");
        assertTrue(bootLog, bootLog.contains("Deploying module sample"));
        assertTrue(bootLog, bootLog.contains("[spring] : 1"));
    }

    @Test
    public void healthCheckRunsTheStagesAsAsked() throws Exception {
        // The default query gives the overall result, the application's result and one line per
        // stage in plain text. format=json with showDetails=false reduces it to the passed flag,
        // and stages=spring-bean:true turns the bean stage on, which reports SampleService failing
        // on a null field. nocheck=true returns an empty body.
        assertEquals("passed:true\nappname:sample,passed:true\n"
                     + ">>[stage]biz-callback[id]sampleHealthCallback[passed]true[msg]\n"
                     + ">>[stage]spring-bean[id]ignored[passed]true[msg]ignored\n\n", get(""));
        assertEquals("{\"passed\":true}\n", get("?format=json&showDetails=false"));
        assertTrue(get("?stages=spring-bean:true").contains(
            "[id]sample.SampleService[passed]false[msg]Field: onGreeting& is NULL"));
        assertEquals("", get("?nocheck=true"));
    }

    @Test
    public void moduleBeansGetVariablesConfigAndTheirAsyncInit() throws Exception {
        String sampleLog = read("logs/sofa/sample.log");
        assertTrue(sampleLog, sampleLog.contains(
            "Hello from the sample application (app sample, run mode DEV, slow bean ready: true)"));
    }

    /**
     * Port 0 lets the operating system pick an unused port; the socket is closed on return, so the
     * number is free to bind again but nothing reserves it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * The query is appended as is, so it must be empty or start with "?".
     */
    private static String get(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/checkService" + query)
            .openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
