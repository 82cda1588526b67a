/*
 * Checks that a value stored on the server reaches a registered bean only through a heartbeat, and
 * only while the heartbeat module is enabled. The server is started with a free heartbeat port.
 * The test registers a DrmClientTest.Settings bean under app "beat", waits until the heartbeat URL
 * is known, and stores a value on the server. It then drives a HeartbeatThread by hand through
 * beat. After the update arrives, one more heartbeat lets the server record the client's version
 * and ack, which describe() shows.
 */
package com.alipay.drm.client;

import static com.alipay.drm.client.DrmTestSupport.dataId;
import static com.alipay.drm.client.DrmTestSupport.freePort;
import static com.alipay.drm.client.DrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.heartbeat.HeartbeatThread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * A version the client missed comes with the heartbeat (over TR) while heartbeat updates are
 * enabled, not while they are disabled; the server hears the versions and acks.
 */
public class DrmHeartbeatTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("drm_heartbeat_port", String.valueOf(freePort()));
        server = DrmTestSupport.startServer(settings);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void missedVersionComesWithTheHeartbeat() throws Exception {
        DrmClientTest.Settings bean = new DrmClientTest.Settings();
        DRMClient.getInstance().register(bean, "beat");
        // Heartbeats go to this URL, so beat must not run before it is known.
        waitFor("the heartbeat URL", () -> ZdrmdataAddressPool.getHeartbeatUrl() != null);
        String nameId = dataId("beat", "test.settings", "name");
        // The value is stored on the server at version 1 while the bean still holds none, as the
        // assertNull after the disabled heartbeat confirms.
        server.getDrm().set(nameId, "missed", false);
        // This thread object is never started; beat calls its heartbeat method directly, so
        // heartbeats happen only where the test asks for them.
        HeartbeatThread thread = new HeartbeatThread();

        DRMClient.getInstance().disableHeartbeatModule();
        beat(thread);
        assertNull(bean.getName());

        DRMClient.getInstance().enableHeartbeatModule();
        beat(thread);
        assertEquals("missed", bean.getName());
        // The third heartbeat reports the version the client now holds, so the server shows
        // version 1 and ack 1 for the local IP.
        beat(thread);
        String held = server.getDrm().describe();
        assertTrue(held, held.contains(nameId + " version=1 value=missed heartbeats={"
                                       + ZdrmdataAddressPool.getLocalIp() + "=version 1 ack 1}"));
    }

    /** One heartbeat now. */
    private static void beat(HeartbeatThread thread) throws Exception {
        // Zeroing the private waitTime field and invoking the private heartbeat method by
        // reflection runs the heartbeat on the test thread at once.
        Field waitTime = HeartbeatThread.class.getDeclaredField("waitTime");
        waitTime.setAccessible(true);
        waitTime.setLong(thread, 0);
        Method heartbeat = HeartbeatThread.class.getDeclaredMethod("heartbeat");
        heartbeat.setAccessible(true);
        heartbeat.invoke(thread);
    }
}
