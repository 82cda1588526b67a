/*
 * Describes a connection as local and remote ip:port plus a Connected or DisConnected state taken
 * from isFine(), returning null for a null connection.
 */
package com.alipay.drm.client.util;

import com.alipay.remoting.Connection;

/**
 * Connection 的简要描述工具类
 * 
 */
public class ToStringUtil {

    public static String toString(Connection connection) {
        if (null == connection) {
            return null;
        }
        return "L=" + connection.getLocalIP() + ':' + connection.getLocalPort() + ", R="
               + connection.getRemoteIP() + ':' + connection.getRemotePort() + ", S="
               + (connection.isFine() ? "Connected" : "DisConnected");
    }

}
