package com.alipay.sofa.rpc.core.transmit;

import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transmit state of each application: when it started, its transmit setting and the
 * addresses of its warmed-up peers. While an application warms up (its "during" since its start),
 * its requests are forwarded to one of those peers.
 */
public class RPCTransmitManager {

    private static final Map<String, Long>                TIME_POINTS     = new ConcurrentHashMap<String, Long>();

    private static final Map<String, Map<String, String>> CONFIGS         = new ConcurrentHashMap<String, Map<String, String>>();

    private static final Map<String, List<String>>        PROXY_ADDRESSES = new ConcurrentHashMap<String, List<String>>();

    private static final Random                           RANDOM          = new Random();

    public static void setTimePoint(String appName, long timePoint) {
        TIME_POINTS.put(appName, timePoint);
    }

    /**
     * Keeps the application's transmit setting.
     *
     * @return the name of the application setting that tells its group apart, or null
     */
    public static String parse(String appName, String transmitUrl) {
        Map<String, String> config = TransmitConfigParser.parseProxyConfig(transmitUrl);
        CONFIGS.put(appName, config);
        return config.get(TransmitConfigParser.UNIQUE_ID);
    }

    /**
     * @return how long (ms) the application warms up, 0 without a transmit setting
     */
    public static long fetchDuring(String appName) {
        Map<String, String> config = CONFIGS.get(appName);
        return config == null ? 0 : Long.parseLong(TransmitConfigParser.fetchWarmUpTime(config));
    }

    public static void setAvailableProxyAddresses(String appName, List<String> addresses) {
        PROXY_ADDRESSES.put(appName, Collections.unmodifiableList(new ArrayList<String>(addresses)));
    }

    public static List<String> getAvailableProxyAddresses(String appName) {
        return PROXY_ADDRESSES.get(appName);
    }

    /**
     * A request is forwarded while the application warms up and a peer other than this host is
     * there; the peer is picked at random.
     */
    public static ProxyResult judgeRequestProxyResult(String appName) {
        Long timePoint = TIME_POINTS.get(appName);
        if (timePoint == null || System.currentTimeMillis() - timePoint >= fetchDuring(appName)) {
            return new ProxyResult(false, null);
        }
        List<String> peers = new ArrayList<String>();
        List<String> addresses = PROXY_ADDRESSES.get(appName);
        if (addresses != null) {
            for (String address : addresses) {
                if (!address.equals(NetworkAddressUtil.getLocalIP())) {
                    peers.add(address);
                }
            }
        }
        if (peers.isEmpty()) {
            return new ProxyResult(false, null);
        }
        return new ProxyResult(true, peers.get(RANDOM.nextInt(peers.size())));
    }
}
