/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): a client bound to one server address. */
package com.taobao.remoting;

import com.alipay.remoting.Url;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcClient;

/**
 * Made by {@link ClientManager}. Calls go out with the TR protocol (code 13) over the manager's
 * connection to the address, which is opened again if it closed.
 */
public class Client {

    private static final int DEFAULT_TIMEOUT = 3000;

    private final RpcClient  rpcClient;
    private final Url        url;

    Client(RpcClient rpcClient, Url url) {
        this.rpcClient = rpcClient;
        this.url = url;
    }

    /**
     * Sends the request and waits for the answer. Timeout: the control's, else the address's
     * _TIMEOUT, else 3000 ms. Serialize type: the control's protocol, else the address's
     * _SERIALIZETYPE, else hessian2. Timeouts, server errors and connection failures are thrown as
     * IllegalStateException (the cause is the transport's exception).
     */
    public Object invokeWithSync(Object request, RequestControl control) {
        int timeout = timeoutOf(url);
        if (control != null && control.isTimeoutControl()) {
            timeout = (int) control.getTimeout();
        }
        Url target = url;
        if (control != null && control.isProtocolControl()) {
            target = new Url(url.getOriginUrl(), url.getIp(), url.getPort());
            target.setConnectTimeout(url.getConnectTimeout());
            target.setProtocol(url.getProtocol());
            target.setSerializer(control.getProtocol());
        }
        try {
            return rpcClient.invokeSync(target, request, timeout);
        } catch (RemotingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + url, e);
        }
    }

    Url target() {
        return url;
    }

    private static int timeoutOf(Url url) {
        String timeout = url.getProperty("_TIMEOUT");
        if (timeout == null) {
            return DEFAULT_TIMEOUT;
        }
        try {
            return Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }
}
