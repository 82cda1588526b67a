/* Stand-in for the outside bolt remoting library (not served by any registry): kinds of connection events. */
package com.alipay.remoting;

public enum ConnectionEventType {
    /** A connection was opened (client: after connect; server: after accept). */
    CONNECT,
    /** A connection was closed, by either side. */
    CLOSE,
    /** An I/O error happened on a connection; CLOSE follows. */
    EXCEPTION
}
