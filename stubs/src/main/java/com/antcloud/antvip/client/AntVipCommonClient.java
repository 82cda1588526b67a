package com.antcloud.antvip.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the VIP client: a product's servers come from the setting antvip_PRODUCT, a
 * comma-separated list of ip:healthCheckPort:dataCenter (e.g.
 * -Dantvip_DDCS_CLOUD=127.0.0.1:9611:DC1), read at each query. The list does not change while the
 * process runs, so listeners are kept but never called.
 */
public class AntVipCommonClient {

    private static final AntVipCommonClient INSTANCE  = new AntVipCommonClient();

    private final List<AntVipListener>      listeners = new ArrayList<AntVipListener>();

    public static AntVipCommonClient getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(AntVipInstanceInfo instanceInfo, AntVipListener listener) {
        listeners.add(listener);
    }

    public List<RealServer> getRealServers(AntVipInstanceInfo instanceInfo) {
        List<RealServer> servers = new ArrayList<RealServer>();
        String setting = System.getProperty("antvip_" + instanceInfo.getProduct(), "");
        for (String server : setting.split(",")) {
            String[] parts = server.trim().split(":");
            if (parts.length >= 2) {
                servers.add(new RealServer(parts[0], Integer.parseInt(parts[1]),
                    parts.length > 2 ? parts[2] : null));
            }
        }
        return servers;
    }
}
