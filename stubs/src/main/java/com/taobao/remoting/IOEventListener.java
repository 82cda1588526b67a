/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): listener for the connections of TR clients. */
package com.taobao.remoting;

public interface IOEventListener {

    /**
     * @param eventType "CONNECT", "CLOSE" or "EXCEPTION"
     * @param remoteAddress "ip:port" of the server
     */
    void onEvent(String eventType, String remoteAddress);
}
