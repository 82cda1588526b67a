/* Stand-in for the outside bolt remoting library (not served by any registry): the InvokeContext of the call being coded on this thread. */
package com.alipay.remoting.rpc.tr.util;

import com.alipay.remoting.InvokeContext;

/**
 * The transport sets it while a request or response body is encoded or decoded: the caller's
 * context on the client, the request's context on the server. Null elsewhere.
 */
public class InvokeContextUtil {

    private static final ThreadLocal<InvokeContext> CURRENT = new ThreadLocal<InvokeContext>();

    public static InvokeContext getInvokeContext() {
        return CURRENT.get();
    }

    public static void setInvokeContext(InvokeContext invokeContext) {
        if (invokeContext == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(invokeContext);
        }
    }
}
