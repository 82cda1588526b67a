package com.alipay.drm.client;

import static com.alipay.drm.client.DrmTestSupport.freePort;
import static com.alipay.drm.client.DrmTestSupport.http;
import static com.alipay.drm.client.DrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.remoting.address.ServerListManager;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * In cloud mode the data servers come from VIP resolution, at start and on each change; the
 * server used is picked by a hash of the local IP, whatever the order of the list.
 */
public class DrmCloudTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties settings = new Properties();
        // Free ports for the publish and heartbeat servers, which reappear in the URLs asserted
        // later.
        settings.setProperty("drm_pub_server_port", String.valueOf(freePort()));
        settings.setProperty("drm_heartbeat_port", String.valueOf(freePort()));
        server = DrmTestSupport.startServer(settings);
        // The VIP URL needs the server's HTTP port, so these properties are set only after the
        // server starts.
        System.setProperty("com.alipay.env", "shared");
        System.setProperty("antvip_url", "http://127.0.0.1:" + server.getHttpPort());
        System.setProperty("antvip_refresh_millis", "100");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void serversComeFromVipAndOneIsPickedByHash() throws Exception {
        assertEquals("UP", DRMClient.getHealthIndicator().health().getStatus());
        String here = "127.0.0.1:" + server.getHttpPort();
        assertEquals("http://" + here, ZdrmdataAddressPool.getUrl());
        // Each URL carries its own options: serialize type 4 for heartbeat and hessian2 for
        // publish, both with a 5000 ms connect timeout and a 10000 ms timeout.
        assertEquals("127.0.0.1:" + System.getProperty("drm_heartbeat_port")
                     + "?_SERIALIZETYPE=4&_CONNECTTIMEOUT=5000&_TIMEOUT=10000",
            ZdrmdataAddressPool.getHeartbeatUrl());
        assertEquals("127.0.0.1:" + System.getProperty("drm_pub_server_port")
                     + "?_SERIALIZETYPE=hessian2&_CONNECTTIMEOUT=5000&_TIMEOUT=10000",
            ServerListManager.getInstance().getServerInfo().getUrl());

        String vip = "http://" + here + "/antvip/servers?product=DDCS_CLOUD";
        String other = "127.0.0.2:" + server.getHttpPort();
        final ServerListManager servers = ServerListManager.getInstance();
        // The PUT replaces the VIP's server list with one host:port per line, and the next refresh
        // yields a list of two.
        http("PUT", vip, here + "\n" + other);
        waitFor("the second server", () -> servers.getServerInfoList().size() == 2);
        final String picked = servers.getServerInfo().getUrl();
        http("PUT", vip, other + "\n" + here);
        waitFor("the list in the other order", () -> servers.getServerInfoList().get(0).getUrl()
            .startsWith("127.0.0.2:"));
        waitFor("the same pick", () -> picked.equals(servers.getServerInfo().getUrl()));
    }
}
