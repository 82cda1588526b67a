/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): a RequestControl that sets the timeout. */
package com.taobao.remoting.impl;

import com.taobao.remoting.RequestControl;

public class RequestControlImpl implements RequestControl {

    private byte    protocol;
    private boolean protocolControl;
    private long    timeout;
    private boolean timeoutControl;

    /** Timeout in ms; the serialize type stays the address's. */
    public RequestControlImpl(long timeout) {
        setTimeout(timeout);
    }

    @Override
    public byte getProtocol() {
        if (!protocolControl) {
            throw new UnsupportedOperationException("protocol not set");
        }
        return protocol;
    }

    @Override
    public void setProtocol(byte protocol) {
        this.protocol = protocol;
        this.protocolControl = true;
    }

    @Override
    public long getTimeout() {
        if (!timeoutControl) {
            throw new UnsupportedOperationException("timeout not set");
        }
        return timeout;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
        this.timeoutControl = true;
    }

    @Override
    public boolean isProtocolControl() {
        return protocolControl;
    }

    @Override
    public boolean isTimeoutControl() {
        return timeoutControl;
    }
}
