/* Stand-in for the outside bolt remoting library (not served by any registry): key/value context of one call. */
package com.alipay.remoting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stays on its side of the wire. On the client the transport adds "bolt.client.local.ip" (String),
 * "bolt.client.local.port" (Integer) and, when the call opened the connection,
 * "bolt.client.conn.createtime" (Long, ms). On the server a fresh one is made per request.
 */
public class InvokeContext {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return "InvokeContext" + values;
    }
}
