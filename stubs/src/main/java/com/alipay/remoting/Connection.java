/* Stand-in for the outside bolt remoting library (not served by any registry): one socket connection. */
package com.alipay.remoting;

public interface Connection {

    /** True while the socket is open. */
    boolean isFine();

    String getLocalIP();

    int getLocalPort();

    String getRemoteIP();

    int getRemotePort();

    /** Closes the socket; CLOSE is fired to the owner's connection event processors. */
    void close();
}
