/* Stand-in for the outside bolt remoting library (not served by any registry): a processor whose return value is the response. */
package com.alipay.remoting.rpc.protocol;

import com.alipay.remoting.BizContext;

import java.util.concurrent.Executor;

public abstract class SyncUserProcessor<T> implements UserProcessor<T> {

    /** The returned object is the response; a thrown exception travels back to the caller. */
    public abstract Object handleRequest(BizContext bizCtx, T request) throws Exception;

    @Override
    public abstract String interest();

    @Override
    public Executor getExecutor() {
        return null;
    }
}
