/* Stand-in for the outside antcloud antvip VIP client (not served by any registry): the client of the VIP server. */
package com.antcloud.antvip.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A product's servers are asked from the VIP server at the setting antvip_url (the stand-in server,
 * e.g. -Dantvip_url=http://127.0.0.1:9611): GET antvip_url/antvip/servers?product=PRODUCT answers
 * one ip:healthCheckPort[:dataCenter] a line. Once a listener is added, the servers are asked again
 * every antvip_refresh_millis (5000) ms, and the listeners hear each list that differs from the
 * last one answered.
 */
public class AntVipCommonClient {

    private static final AntVipCommonClient                 INSTANCE  = new AntVipCommonClient();

    private final Map<AntVipListener, AntVipInstanceInfo> listeners = new ConcurrentHashMap<AntVipListener, AntVipInstanceInfo>();

    /** product to the last list answered */
    private final Map<String, String>                      last      = new ConcurrentHashMap<String, String>();

    private ScheduledExecutorService                       refresher;

    public static AntVipCommonClient getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(AntVipInstanceInfo instanceInfo, AntVipListener listener) {
        listeners.put(listener, instanceInfo);
        if (refresher == null) {
            refresher = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "antvip-refresh");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            long millis = Long.getLong("antvip_refresh_millis", 5000);
            refresher.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, millis, millis, TimeUnit.MILLISECONDS);
        }
    }

    private void refresh() {
        Map<String, List<RealServer>> changed = new HashMap<String, List<RealServer>>();
        for (AntVipInstanceInfo instanceInfo : listeners.values()) {
            String product = instanceInfo.getProduct();
            String before = last.get(product);
            try {
                List<RealServer> servers = getRealServers(instanceInfo);
                if (!servers.toString().equals(before) || changed.containsKey(product)) {
                    changed.put(product, servers);
                }
            } catch (RuntimeException e) {
                // the VIP server is away: the list stays as it was
            }
        }
        for (Map.Entry<AntVipListener, AntVipInstanceInfo> entry : listeners.entrySet()) {
            List<RealServer> servers = changed.get(entry.getValue().getProduct());
            if (servers != null) {
                entry.getKey().onChanged(servers);
            }
        }
    }

    /** IllegalStateException when the VIP server can't be asked. */
    public List<RealServer> getRealServers(AntVipInstanceInfo instanceInfo) {
        List<RealServer> servers = new ArrayList<RealServer>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(
                "antvip_url", "") + "/antvip/servers?product="
                + URLEncoder.encode(instanceInfo.getProduct(), "UTF-8")).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), "UTF-8"));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] parts = line.trim().split(":");
                    if (parts.length >= 2) {
                        servers.add(new RealServer(parts[0], Integer.parseInt(parts[1]),
                            parts.length > 2 ? parts[2] : null));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Ask the VIP server for " + instanceInfo.getProduct()
                                            + " failed: " + e, e);
        }
        last.put(instanceInfo.getProduct(), servers.toString());
        return servers;
    }
}
