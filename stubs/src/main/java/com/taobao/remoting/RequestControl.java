/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): per-call settings of a TR call. */
package com.taobao.remoting;

/**
 * "Protocol" is the serialize type of the call (1 hessian, 4 hessian2). A getter may only be used
 * when its is...Control() says the value is set.
 */
public interface RequestControl {

    byte getProtocol();

    void setProtocol(byte protocol);

    long getTimeout();

    void setTimeout(long timeout);

    boolean isProtocolControl();

    boolean isTimeoutControl();
}
