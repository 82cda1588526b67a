/* Stand-in for the outside bolt remoting library (not served by any registry): a processor that answers through an AsyncContext. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;

import java.util.concurrent.Executor;

public abstract class AsyncUserProcessor<T> implements UserProcessor<T> {

    /** Answer with asyncCtx.sendResponse, now or later; an exception thrown here travels back. */
    public abstract void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, T request);

    @Override
    public abstract String interest();

    @Override
    public Executor getExecutor() {
        return null;
    }
}
