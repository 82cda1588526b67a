/*
 * Boots the sample application through a Launcher against a StandInServer, then checks that a
 * dynamic resource update changes a Log4j 2 logger's level at run time. Setup starts the server on
 * two free registry ports and copies them into the system properties. It then adds free ports for
 * the remaining settings before the launcher starts. The test pushes "some.logger:DEBUG" through
 * the server and polls the application's logger context until the level follows. Only the server
 * is stopped after the class; the application is left running.
 */
package launcher;

import static launcher.LauncherTest.freePort;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The sample application's log levels, set at run time through the dynamic resource Log4j2Drm,
 * through the launcher and the stand-in server.
 */
public class DrmLauncherTest {

    private static final String SAMPLE = "Alipay.sample:name=";

    private static StandInServer server;

    private static AppRuntime    app;

    @BeforeClass
    public static void start() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("confreg_port", String.valueOf(freePort()));
        settings.setProperty("confreg_http_port", String.valueOf(freePort()));
        server = StandInServer.start(settings);
        // The server is started with its own Properties first, and only then are the same port
        // values put into the system properties, next to the ports set below, before the launcher
        // runs.
        System.getProperties().putAll(settings);
        System.setProperty("drm_tr_port", String.valueOf(freePort()));
        System.setProperty("drm_rmi_port", String.valueOf(freePort()));
        System.setProperty("sofa_runtime_health_check_port", String.valueOf(freePort()));
        // The returned runtime is kept only for its class loader, which selects the application's
        // own logger context.
        app = new Launcher().start(new File("target/sample/classes"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void log4j2LevelsChangeAtRunTime() throws Exception {
        // With false, Log4j 2 returns the context tied to the given class loader rather than the
        // caller's current one, so the levels read are the sample application's.
        LoggerContext context = (LoggerContext) LogManager.getContext(app.getAppClassLoader(),
            false);
        assertEquals(Level.INFO, context.getLogger("some.logger").getLevel());
        server.getDrm().set(
            SAMPLE + "com.alipay.sofa.runtime.drm.log4j2LevelDrm,version=3.0@DRM",
            "some.logger:DEBUG");
        // Deadline of 10000 ms, checked every 50 ms; the loop ends early once DEBUG shows, and the
        // assertion below fails if the deadline passed first.
        long end = System.currentTimeMillis() + 10000;
        while (context.getLogger("some.logger").getLevel() != Level.DEBUG
               && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // the level holds when the logger object is collected
        System.gc();
        assertEquals(Level.DEBUG, context.getLogger("some.logger").getLevel());
    }
}
