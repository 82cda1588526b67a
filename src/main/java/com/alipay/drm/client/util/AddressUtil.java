/*
 * Parses address strings into remoting Url objects through one RpcAddressParser shared in a static
 * field.
 */
package com.alipay.drm.client.util;

import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.RpcAddressParser;

/**
 * 地址解析工具类
 *
 */
public class AddressUtil {

    private static final RemotingAddressParser addressParser = new RpcAddressParser();

    public static Url parse(String address) {
        return addressParser.parse(address);
    }

}
