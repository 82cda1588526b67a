/* Stand-in for the outside bolt remoting library (not served by any registry): what a processor knows about the request it handles. */
package com.alipay.remoting;

public interface BizContext {

    /** Remote side of the connection, "ip:port". */
    String getRemoteAddress();

    /** Remote IP only. */
    String getRemoteHost();

    /** Server-side context of this request (holds "bolt.invoke.wait.time", a Long in ms). */
    InvokeContext getInvokeContext();

    /** The connection the request came in on; the receiving side may invoke back on it. */
    Connection getConnection();
}
