package com.alipay.drm.client.remoting.address;

import com.alipay.drm.client.hash.HashNode;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.util.AddressUtil;
import com.alipay.remoting.Url;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One data server, from its address "ip:port?_CONNECTTIMEOUT=..&_TIMEOUT=..": the Bolt URL (null
 * when the address can't be read), the request timeout, and "ip:port" as its name on the hash
 * ring. A host name in the address is resolved to its IP for the name, so that the name equals
 * the remote address of the Bolt connection to the server ("ip:port"), with which the
 * registration check compares it.
 */
public class ServerInfo implements HashNode {

    private static final int DEFAULT_TIMEOUT = 3000;

    private final String     url;

    private final Url        boltUrl;

    private final String     nodeName;

    public ServerInfo(String address) {
        this.url = address;
        Url parsed = null;
        try {
            parsed = AddressUtil.parse(address);
        } catch (RuntimeException e) {
            DrmLogger.log_monitor.error("Invalid drm server address: " + address, e);
        }
        this.boltUrl = parsed;
        this.nodeName = parsed == null ? address : ipOf(parsed.getIp()) + ":" + parsed.getPort();
    }

    private static String ipOf(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }

    public Url getBoltUrl() {
        return boltUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        String timeout = boltUrl == null ? null : boltUrl.getProperty("_TIMEOUT");
        try {
            return timeout == null ? DEFAULT_TIMEOUT : Integer.parseInt(timeout.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerInfo && url.equals(((ServerInfo) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
