package com.alipay.drm.client;

import static com.alipay.drm.client.DrmTestSupport.dataId;
import static com.alipay.drm.client.DrmTestSupport.freePort;
import static com.alipay.drm.client.DrmTestSupport.http;
import static com.alipay.drm.client.DrmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.drm.client.assembly.register.RegisterClient;
import com.alipay.drm.client.assembly.register.model.Register;
import com.alipay.drm.client.remoting.address.ServerListManager;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * With the data server's Bolt port published (under a host name): the subscription goes over
 * Bolt, signed, is marked registered and not sent again by the check; values come and reads are
 * answered over Bolt; a closed connection resets it, and it is sent again once the server is back.
 */
public class DrmBoltTest {

    private static Properties    settings = new Properties();

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // A host name rather than an IP, a free port for the publishing server, and an access key
        // and secret for signing; the same Properties restart the server later.
        settings.setProperty("confreg_host", "localhost");
        settings.setProperty("drm_pub_server_port", String.valueOf(freePort()));
        settings.setProperty("com.antcloud.mw.access", "ak1");
        settings.setProperty("com.antcloud.mw.secret", "sk1");
        server = DrmTestSupport.startServer(settings);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void subscriptionOverBolt() throws Exception {
        final DrmClientTest.Settings bean = new DrmClientTest.Settings();
        DRMClient.getInstance().register(bean, "bolt");
        final String nameId = dataId("bolt", "test.settings", "name");
        final String sizeId = dataId("bolt", "test.settings", "size");
        final Register subscriber = RegisterClient.getInstance().getSubscriber(nameId);
        // Registration is asynchronous, so the name and size subscribers are both polled until
        // each reports registered.
        waitFor("the registrations", () -> subscriber.isRegistered()
                                           && RegisterClient.getInstance().getSubscriber(sizeId)
                                               .isRegistered());
        // The subscriber's remote address must be the node name of the server that the server list
        // manager currently picks.
        assertEquals(ServerListManager.getInstance().getServerInfo().getNodeName(),
            subscriber.getRemoteAddress());
        assertTrue(server.getPub().describe(),
            server.getPub().describe().contains(nameId + " subscribers=[127.0.0.1:"));

        // Running the check task by hand on a registered subscriber must not resend it; after a
        // short wait the server's description must not show a second request.
        RegisterClient.getInstance().new RegisterCheckTask().run();
        Thread.sleep(300);
        assertFalse(server.getPub().describe(), server.getPub().describe().contains("requests=2"));

        server.getDrm().set(nameId, "over bolt");
        waitFor("the value", () -> "over bolt".equals(bean.getName()));
        String bolt = "http://localhost:" + server.getHttpPort() + "/bolt/attribute?dataId=";
        assertTrue(http("GET", bolt + nameId, null).endsWith(" over bolt\n"));
        assertTrue(http("PUT", bolt + sizeId, "9:L@DRM").endsWith(" Set value success!\n"));
        assertEquals(9, bean.getSize());

        // Stopping the server closes the connection, which must mark the subscriber unregistered;
        // after a restart with the same settings, each poll runs the check task until the
        // subscriber is registered again.
        server.stop();
        waitFor("the reset", () -> !subscriber.isRegistered());
        server = StandInServer.start(settings);
        waitFor("the registration again", () -> {
            RegisterClient.getInstance().new RegisterCheckTask().run();
            Thread.sleep(200);
            return subscriber.isRegistered();
        });
    }
}
