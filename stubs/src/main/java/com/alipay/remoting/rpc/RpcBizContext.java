/* Stand-in for the outside bolt remoting library (not served by any registry): BizContext of one request. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.BizContext;
import com.alipay.remoting.Connection;
import com.alipay.remoting.InvokeContext;

/**
 * Offers no arrival time, client timeout or remote port, unlike bolt's DefaultBizContext.
 */
final class RpcBizContext implements BizContext {

    private final RpcConnection connection;
    private final InvokeContext invokeContext;

    RpcBizContext(RpcConnection connection, InvokeContext invokeContext) {
        this.connection = connection;
        this.invokeContext = invokeContext;
    }

    @Override
    public String getRemoteAddress() {
        return connection.getRemoteAddress();
    }

    @Override
    public String getRemoteHost() {
        return connection.getRemoteIP();
    }

    @Override
    public InvokeContext getInvokeContext() {
        return invokeContext;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
