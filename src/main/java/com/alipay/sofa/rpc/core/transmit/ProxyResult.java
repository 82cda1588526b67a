package com.alipay.sofa.rpc.core.transmit;

/**
 * Whether a request is forwarded to a warmed-up peer, and to which address.
 */
public class ProxyResult {

    private final boolean proxy;

    private final String  proxyAddress;

    public ProxyResult(boolean proxy, String proxyAddress) {
        this.proxy = proxy;
        this.proxyAddress = proxyAddress;
    }

    public boolean isProxy() {
        return proxy;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }
}
