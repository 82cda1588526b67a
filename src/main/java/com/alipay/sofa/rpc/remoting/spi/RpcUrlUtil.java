package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * RpcUrl 工具类
 */
public class RpcUrlUtil {

    /**
     * AND with {@value}
     */
    private static final char AND   = '&';

    /**
     * COLON with {@value}
     */
    private static final char COLON = ':';
    /**
     * QUEST with {@value}
     */
    private static final char QUEST = '?';
    /**
     * EQUAL with {@value}
     */
    private static final char EQUAL = '=';

    /**
     * get target
     * @param pubPort port
     * @param metadata metadata
     * @return target
     */
    public static String getTarget(int pubPort, ServiceMetadata metadata) {
        // Builds host:port?k=v&...&special. For example, port 12200 with the single property a=b
        // gives "<localIP>:12200?a=b".
        StringBuilder target = new StringBuilder(NetworkAddressUtil.getLocalIP());
        target.append(COLON);
        target.append(pubPort);
        Properties properties = metadata.getServiceProperties();
        // The '?' is always appended. When no pair or special follows it, the final deleteCharAt
        // removes it and leaves plain host:port.
        target.append(QUEST);
        // Pairs follow the iteration order of Properties' hash table, not insertion order. Keys
        // and values are appended as they are.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();

            // 每个属性都pack到url中
            target.append(key).append(EQUAL);
            target.append(value).append(AND);
        }
        Collection<MethodSpecial> specials = metadata.getMethodSpecials();
        if (null != specials) {
            for (MethodSpecial special : specials) {
                // Only sync specials are packed, each in its toString form.
                if (special.isSync()) {
                    target.append(special.toString()).append(AND);
                }
            }
        }
        // remove the last symbol, and return the url.
        target.deleteCharAt(target.length() - 1);

        return target.toString();
    }

    /**
     * Format target url String to a nicer string for transmission
     *
     * @param targetURL the target URL to be formatted
     * @return formatted string
     * @deprecated it should be deprecated and removed;
     */
    @Deprecated
    public static String formatTargetURL(String targetURL) {
        // Null and empty input pass through unchanged.
        if (Strings.isNullOrEmpty(targetURL)) {
            return targetURL;
        }
        {
            // Order matters here. Replacing "hessian" first would turn "hessian2" into "12"
            // instead of "4".
            targetURL = StringUtils.replace(targetURL, "hessian2", "4");
            targetURL = StringUtils.replace(targetURL, "hessian", "1");
        }
        return targetURL;
    }

    /**
     * 获取纯洁的URL
     * @param remoteAddress remote address
     * @return pure url
     */
    public static String getPureUrl(String remoteAddress) {
        // Both null and empty input give null.
        if (Strings.isNullOrEmpty(remoteAddress)) {
            return null;
        }
        String targetURL;
        int index = remoteAddress.indexOf(QUEST);
        if (-1 == index) {
            targetURL = remoteAddress;
        } else {
            targetURL = remoteAddress.substring(0, index);
        }
        // remove protocol prefix
        index = targetURL.indexOf(COLON);
        if (-1 != index && targetURL.charAt(index + 1) == '/') {
            targetURL = targetURL.substring(index + 3);
        }
        return targetURL;
    }
}
