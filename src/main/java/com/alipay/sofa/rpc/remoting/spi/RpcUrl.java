package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.MethodSpecial;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A provider's address as a call uses it, parsed from the URL the provider publishes
 * ([scheme://]host:port?key=value&amp;...&amp;method._TIMEOUT=ms, see RpcUrlUtil.getTarget): host,
 * port, parameters, per-method timeouts and the connection settings.
 */
public class RpcUrl {

    /** the remoting protocol code of TR */
    public static final byte          TR_PROTOCOL          = 13;

    private static final String       METHOD_TIMEOUT       = "._TIMEOUT";

    private static final int          DEFAULT_CONNECT_TIMEOUT = 1000;

    private final String              host;

    private final int                 port;

    private final Map<String, String> parameters           = new LinkedHashMap<String, String>();

    private final List<MethodSpecial> methodSpecials       = new ArrayList<MethodSpecial>();

    private int                       timeout;

    private RpcUrl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static RpcUrl valueOf(String url) {
        if (url == null) {
            throw new IllegalArgumentException("No URL to call");
        }
        String address = url;
        int index = address.indexOf("://");
        if (index != -1) {
            address = address.substring(index + 3);
        }
        String query = null;
        index = address.indexOf('?');
        if (index != -1) {
            query = address.substring(index + 1);
            address = address.substring(0, index);
        }
        index = address.lastIndexOf(':');
        if (index == -1) {
            throw new IllegalArgumentException("No port in URL " + url);
        }
        RpcUrl rpcUrl = new RpcUrl(address.substring(0, index), Integer.parseInt(address.substring(index + 1)));
        if (query != null) {
            for (String pair : query.split("&")) {
                index = pair.indexOf('=');
                if (index > 0) {
                    rpcUrl.putParameter(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        }
        return rpcUrl;
    }

    private void putParameter(String key, String value) {
        if (key.endsWith(METHOD_TIMEOUT)) {
            MethodSpecial special = new MethodSpecial();
            special.setName(key.substring(0, key.length() - METHOD_TIMEOUT.length()));
            special.setTimeout(Long.parseLong(value));
            methodSpecials.add(special);
        } else {
            parameters.put(key, value);
        }
    }

    /**
     * The caller's own settings (its properties named _...) take the place of the provider's.
     */
    public void formalize(Properties serviceProperties) {
        for (String key : serviceProperties.stringPropertyNames()) {
            if (key.startsWith("_") && !key.endsWith(METHOD_TIMEOUT)) {
                parameters.put(key, serviceProperties.getProperty(key));
            }
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public List<MethodSpecial> getMethodSpecials() {
        return methodSpecials;
    }

    /**
     * @return the connect timeout in ms (_CONNECTTIMEOUT), 1000 when unset
     */
    public int getConnectTimeout() {
        String value = parameters.get("_CONNECTTIMEOUT");
        return value == null ? DEFAULT_CONNECT_TIMEOUT : Integer.parseInt(value);
    }

    /**
     * @return how many connections to open to the provider (_CONNECTIONNUM), 1 when unset
     */
    public int getConnectNum() {
        String value = parameters.get("_CONNECTIONNUM");
        return value == null ? 1 : Integer.parseInt(value);
    }

    /**
     * @return the serialize type of the call's objects (_SERIALIZETYPE): 1 for hessian, else 4,
     *         hessian2
     */
    public byte getSerializeType() {
        String value = parameters.get("_SERIALIZETYPE");
        return (byte) ("hessian".equals(value) || "1".equals(value) ? 1 : 4);
    }

    /**
     * Every provider URL is called over TR.
     */
    public byte getProtocol() {
        return TR_PROTOCOL;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return host:port
     */
    public String getPureUrl() {
        return host + ":" + port;
    }

    /**
     * @return the URL with its current parameters, e.g. 10.0.0.1:12200?_SERIALIZETYPE=hessian2
     */
    public String getOriginUrl() {
        StringBuilder url = new StringBuilder(getPureUrl());
        char separator = '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            url.append(separator).append(parameter.getKey()).append('=').append(parameter.getValue());
            separator = '&';
        }
        for (MethodSpecial special : methodSpecials) {
            url.append(separator).append(special);
            separator = '&';
        }
        return url.toString();
    }

    @Override
    public String toString() {
        return getOriginUrl();
    }
}
