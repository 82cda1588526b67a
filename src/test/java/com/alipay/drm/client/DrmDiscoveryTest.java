/*
 * Checks that the DRM client learns its zone and its data-server list from the config registry of
 * a StandInServer, both at first read and from later pushes, and that the health indicator goes
 * from DOWN to UP once servers are known. The server is started once before the test with
 * confreg_zone set to RZ00A and stopped after it. The single test publishes data through
 * server.getConfreg(), then polls with waitFor until the pushed values show in
 * ZdrmdataAddressPool.
 */
package com.alipay.drm.client;

import static com.alipay.drm.client.DrmTestSupport.freePort;
import static com.alipay.drm.client.DrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.health.DRMHealth;
import com.alipay.drm.client.remoting.address.ServerListManager;

import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ConfregWire;
import standin.StandInServer;

/**
 * Zone and data servers found through the config registry, as first read and as pushed later,
 * and the health indicator on them.
 */
public class DrmDiscoveryTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties settings = new Properties();
        // This is the zone the registry reports at first read, as the first zone assertion checks.
        settings.setProperty("confreg_zone", "RZ00A");
        server = DrmTestSupport.startServer(settings);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void serversAndZoneComeThroughTheRegistry() throws Exception {
        DRMHealth health = DRMClient.getHealthIndicator().health();
        // No data servers are known yet, so the indicator reads DOWN.
        assertEquals("DOWN", health.getStatus());
        assertEquals("RZ00A", ZdrmdataAddressPool.getDrmClientZone());
        assertEquals("http://127.0.0.1:" + server.getHttpPort(), ZdrmdataAddressPool.getUrl());

        // The datum carries the @DRM suffix, yet the zone read back below is RZ01 without it.
        server.getConfreg().publish("drm-data-server", "com.alipay.drm.client.zone@DRM", "DRM",
            Arrays.asList(ConfregWire.datum("RZ01@DRM")));
        waitFor("the pushed zone", () -> "RZ01".equals(ZdrmdataAddressPool.getDrmClientZone()));

        // The ports come from freePort, so nothing need listen on them; the client only has to
        // list these addresses, with connect and call timeouts carried as URL parameters.
        String first = "127.0.0.1:" + freePort() + "?_CONNECTTIMEOUT=500&_TIMEOUT=1000";
        String second = "127.0.0.1:" + freePort() + "?_CONNECTTIMEOUT=500&_TIMEOUT=1000";
        server.getConfreg().publish("test", "com.alipay.zdrmdata.pub.server.url@DRM", "DRM",
            Arrays.asList(ConfregWire.datum(first), ConfregWire.datum(second)));
        waitFor("the pushed servers", ZdrmdataAddressPool::isServerAvailable);
        health = DRMClient.getHealthIndicator().health();
        assertEquals("UP", health.getStatus());
        // The detail key ends with a space and the value starts with one, and the two servers are
        // joined by a comma in the order they were published.
        assertEquals(" " + first + "," + second, health.getDetails().get("zdrmdata servers "));
        String picked = ServerListManager.getInstance().getServerInfo().getUrl();
        // Either pushed server may be picked, so the check accepts both and prints the pick on
        // failure.
        assertTrue(picked, picked.equals(first) || picked.equals(second));
    }
}
