/*
 * Holds an optional protocol byte and an optional timeout for a request, each paired with a flag
 * that records whether it was set. A getter called before its setter throws
 * UnsupportedOperationException, so callers check isProtocolControl or isTimeoutControl first.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.taobao.remoting.RequestControl;

/**
 * request control
 *
 */
public class RequestControlImpl implements RequestControl {
    private boolean isProtocolControl;
    private byte    protocol;
    private boolean isTimeoutControl = false;
    private long    timeout          = 0;

    public RequestControlImpl() {
        isProtocolControl = false;
        // -1 only fills the field; getProtocol refuses to return anything until setProtocol has
        // run.
        protocol = -1;
    }

    public byte getProtocol() {
        if (!isProtocolControl) {
            throw new UnsupportedOperationException();
        } else {
            return protocol;
        }
    }

    public void setProtocol(byte _protocol) {
        protocol = _protocol;
        // Setting a value turns its flag on for good; no method turns it off again.
        isProtocolControl = true;
    }

    public long getTimeout() {
        if (!isTimeoutControl) {
            throw new UnsupportedOperationException();
        } else {
            return timeout;
        }
    }

    public void setTimeout(long _timeout) {
        timeout = _timeout;
        // Any value, zero or negative included, counts as set once this runs.
        isTimeoutControl = true;
    }

    public boolean isProtocolControl() {
        return isProtocolControl;
    }

    public boolean isTimeoutControl() {
        return isTimeoutControl;
    }

}
