package com.alipay.sofa.rpc.core.transmit;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * An application's transmit (warm-up) setting, rpc_transmit_url (old name core_proxy_url):
 * key=value pairs joined by '&amp;', e.g. during=60000&amp;weightStarting=0.2&amp;uniqueId=zone.
 * during: how long (ms) after its start an instance warms up, forwarding its requests to
 * warmed-up peers; weightStarting: the factor of its weight while it warms up; uniqueId: the
 * application setting whose value tells its peers' group apart.
 */
public class TransmitConfigParser {

    public static final String DURING          = "during";

    public static final String WEIGHT_STARTING = "weightStarting";

    public static final String UNIQUE_ID       = "uniqueId";

    public static String fetchTransmitConfig(String appName) {
        return SofaRuntimeAdapter.getAppProperty(appName, "core_proxy_url", "rpc_transmit_url", null);
    }

    public static Map<String, String> parseProxyConfig(String config) {
        Map<String, String> map = new HashMap<String, String>();
        if (!Strings.isNullOrEmpty(config)) {
            for (String pair : config.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    map.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
                }
            }
        }
        return map;
    }

    /**
     * @return the warm-up weight factor, "1" when unset
     */
    public static String fetchWarmUpWeight(Map<String, String> config) {
        String weight = config.get(WEIGHT_STARTING);
        return Strings.isNullOrEmpty(weight) ? "1" : weight;
    }

    /**
     * @return the warm-up time in ms, "0" when unset
     */
    public static String fetchWarmUpTime(Map<String, String> config) {
        String during = config.get(DURING);
        return Strings.isNullOrEmpty(during) ? "0" : during;
    }
}
