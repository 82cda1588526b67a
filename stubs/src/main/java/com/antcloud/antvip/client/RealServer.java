/* Stand-in for the outside antcloud antvip VIP client (not served by any registry): a server. */
package com.antcloud.antvip.client;

/**
 * Its IP, health check port and data center.
 */
public class RealServer {

    private final String ip;

    private final int    healthCheckPort;

    private final String dataCenter;

    public RealServer(String ip, int healthCheckPort, String dataCenter) {
        this.ip = ip;
        this.healthCheckPort = healthCheckPort;
        this.dataCenter = dataCenter;
    }

    public String getIp() {
        return ip;
    }

    public int getHealthCheckPort() {
        return healthCheckPort;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    @Override
    public String toString() {
        return ip + ":" + healthCheckPort + "(" + dataCenter + ")";
    }
}
