/* Stand-in for the outside antvip VIP resolution client (not served by any registry): resolves a VIP (a host name) through the host's name service to an address of this network. */
package com.alipay.antvip.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AntVipClient4CE {

    private static final AntVipClient4CE INSTANCE = new AntVipClient4CE();

    public static AntVipClient4CE getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves the host of a URL [scheme://]host[:port][?params]: the result holds the URL with
     * the host's IP address in its place. A URL whose host is an IP address already, or that
     * does not resolve, is not resolved.
     */
    public VipResolvedResult vipResolved(String url) {
        int start = url.indexOf("://") < 0 ? 0 : url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && ":/?".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String host = url.substring(start, end);
        if (host.isEmpty() || Character.isDigit(host.charAt(host.length() - 1))) {
            return new VipResolvedResult(false, null);
        }
        try {
            String ip = InetAddress.getByName(host).getHostAddress();
            return new VipResolvedResult(true, url.substring(0, start) + ip + url.substring(end));
        } catch (UnknownHostException e) {
            return new VipResolvedResult(false, null);
        }
    }
}
