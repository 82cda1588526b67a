/* Stand-in for the outside bolt remoting library (not served by any registry): parses "ip:port?_KEY=value&...". */
package com.alipay.remoting.rpc;

import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.protocol.RpcProtocol;

/**
 * A leading "scheme://" is dropped. Every parameter is kept as a Url property; these also set
 * fields: _CONNECTTIMEOUT (ms), _CONNECTIONNUM, _PROTOCOL (code), _SERIALIZETYPE ("hessian",
 * "hessian2" or a number such as 4).
 */
public class RpcAddressParser implements RemotingAddressParser {

    @Override
    public Url parse(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty address");
        }
        String address = url.trim();
        int scheme = address.indexOf("://");
        if (scheme >= 0) {
            address = address.substring(scheme + 3);
        }
        String query = null;
        int question = address.indexOf('?');
        if (question >= 0) {
            query = address.substring(question + 1);
            address = address.substring(0, question);
        }
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("Address without port: " + url);
        }
        Url result = new Url(url, address.substring(0, colon), parseInt(address.substring(colon + 1), url));
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String key = pair.substring(0, equals).trim();
                String value = pair.substring(equals + 1).trim();
                result.setProperty(key, value);
                // Only these four keys set Url fields; bolt's parser also reads _VERSION into the
                // Url's version, while here it is only kept as a property.
                if ("_CONNECTTIMEOUT".equals(key)) {
                    result.setConnectTimeout(parseInt(value, url));
                } else if ("_CONNECTIONNUM".equals(key)) {
                    result.setConnNum(parseInt(value, url));
                } else if ("_PROTOCOL".equals(key)) {
                    result.setProtocol((byte) parseInt(value, url));
                } else if ("_SERIALIZETYPE".equals(key)) {
                    result.setSerializer(parseSerializer(value, url));
                }
            }
        }
        return result;
    }

    private static byte parseSerializer(String value, String url) {
        if ("hessian".equalsIgnoreCase(value)) {
            return RpcProtocol.SERIALIZER_HESSIAN;
        }
        if ("hessian2".equalsIgnoreCase(value)) {
            return RpcProtocol.SERIALIZER_HESSIAN2;
        }
        return (byte) parseInt(value, url);
    }

    private static int parseInt(String value, String url) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad number '" + value + "' in address " + url);
        }
    }
}
