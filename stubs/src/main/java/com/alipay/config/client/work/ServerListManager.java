/* Stand-in for the outside config registry client (not served by any registry): the server list. */
package com.alipay.config.client.work;

import java.util.Collections;
import java.util.Iterator;

/**
 * The one server the settings name, confreg_host (127.0.0.1), confreg_port (9610) and
 * confreg_http_port (9611), read at each call.
 */
public class ServerListManager {

    public static final String HOST      = "confreg_host";

    public static final String PORT      = "confreg_port";

    public static final String HTTP_PORT = "confreg_http_port";

    private static final ServerListManager INSTANCE = new ServerListManager();

    public static ServerListManager getInstance(String cluster) {
        return INSTANCE;
    }

    public Iterator<ServerAddress> iterator() {
        return Collections.singletonList(
            new ServerAddress(System.getProperty(HOST, "127.0.0.1"), Integer.getInteger(PORT, 9610),
                Integer.getInteger(HTTP_PORT, 9611))).iterator();
    }
}
