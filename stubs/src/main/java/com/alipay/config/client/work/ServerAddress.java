/* Stand-in for the outside config registry client (not served by any registry): a server address. */
package com.alipay.config.client.work;

/**
 * The registry's socket port and its HTTP port on one host.
 */
public class ServerAddress {

    private final String host;

    private final int    port;

    private final int    httpPort;

    public ServerAddress(String host, int port, int httpPort) {
        this.host = host;
        this.port = port;
        this.httpPort = httpPort;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getHttpUrl() {
        return "http://" + host + ":" + httpPort;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
