/* Stand-in for the outside bolt remoting library (not served by any registry): a target address with its connection settings. */
package com.alipay.remoting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections are pooled by "ip:port". Serializer codes: 1 hessian, 4 hessian2 (the default).
 * Protocol codes: 1 the default protocol, 13 TR.
 */
public class Url {

    private final String              originUrl;
    private final String              ip;
    private final int                 port;
    private final Map<String, String> properties     = new ConcurrentHashMap<String, String>();
    private int                       connectTimeout = 1000;
    private int                       connNum        = 1;
    private byte                      protocol       = 1;
    private byte                      serializer     = 4;

    public Url(String originUrl, String ip, int port) {
        this.originUrl = originUrl;
        this.ip = ip;
        this.port = port;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /** A parameter of the address, e.g. "_TIMEOUT"; null when absent. */
    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setConnNum(int connNum) {
        this.connNum = connNum;
    }

    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public byte getSerializer() {
        return serializer;
    }

    public void setSerializer(byte serializer) {
        this.serializer = serializer;
    }

    @Override
    public String toString() {
        return originUrl != null ? originUrl : ip + ":" + port;
    }
}
