/*
 * Static helpers shared by the DRM tests. startServer both starts the server and copies its
 * settings into system properties, which is why tests call it from BeforeClass. waitFor polls a
 * condition every 50 ms for up to ten seconds. dataId builds a DRM data id from an app, an id and
 * an attribute. http sends one request and returns the response body as UTF-8 text, error bodies
 * included.
 */
package com.alipay.drm.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Assert;

import standin.StandInServer;

/**
 * Free ports, the stand-in server's start, waiting for what a push does, and plain HTTP to the
 * stand-in server.
 */
public class DrmTestSupport {

    /**
     * Starts the stand-in server with the given settings and free registry ports; the settings and
     * a free TR port for the client become system properties.
     */
    public static StandInServer startServer(Properties settings) throws Exception {
        // The ports are chosen before the server starts, so the same numbers go to the server and,
        // through system properties, to the client.
        settings.setProperty("confreg_port", String.valueOf(freePort()));
        settings.setProperty("confreg_http_port", String.valueOf(freePort()));
        StandInServer server = StandInServer.start(settings);
        // This runs after the start, so the properties hold the very ports the server was given.
        System.getProperties().putAll(settings);
        System.setProperty("drm_tr_port", String.valueOf(freePort()));
        return server;
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed on return, so the port is
     * only free at that moment.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked only after the condition fails, so the condition is always
            // evaluated at least once; Assert.fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                Assert.fail("Waited in vain for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static String dataId(String app, String id, String attribute) {
        // For example, dataId("beat", "test.settings", "name") gives
        // "Alipay.beat:name=test.settings.name,version=3.0@DRM".
        return "Alipay." + app + ":name=" + id + "." + attribute + ",version=3.0@DRM";
    }

    public static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // With a null body no output stream is opened, so a plain GET sends nothing.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // For status 400 and above, HttpURLConnection.getInputStream throws, so the error stream
        // is read instead and the failing response's body is returned.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
            : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }
}
