/* Stand-in for the outside bolt remoting library (not served by any registry): listener for connection events. */
package com.alipay.remoting;

public interface ConnectionEventProcessor {

    /**
     * @param remoteAddr remote side, "ip:port"
     * @param conn the connection
     */
    void onEvent(String remoteAddr, Connection conn);
}
