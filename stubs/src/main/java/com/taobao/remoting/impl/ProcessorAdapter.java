/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): runs a TR RequestProcessor on the transport. */
package com.taobao.remoting.impl;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.RpcAsyncContext;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.taobao.remoting.RequestProcessor;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Registered under the class name of processor.interest(). Runs handleRequest on the processor's
 * executor (inline when null); what it writes to out is the answer, and an exception it throws goes
 * back to the caller as an error.
 */
public class ProcessorAdapter<T> extends AsyncUserProcessor<T> {

    private final RequestProcessor<T> processor;

    public ProcessorAdapter(RequestProcessor<T> processor) {
        this.processor = processor;
    }

    public static <T> ProcessorAdapter<T> of(RequestProcessor<T> processor) {
        return new ProcessorAdapter<T>(processor);
    }

    @Override
    public String interest() {
        return processor.interest().getName();
    }

    @Override
    public void handleRequest(BizContext bizCtx, final AsyncContext asyncCtx, final T request) {
        final RequestProcessor.AppResponseOutput out = new RequestProcessor.AppResponseOutput() {
            @Override
            public void write(Object response) {
                asyncCtx.sendResponse(response);
            }
        };
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    processor.handleRequest(request, out);
                } catch (Throwable t) {
                    if (asyncCtx instanceof RpcAsyncContext) {
                        ((RpcAsyncContext) asyncCtx).sendException(t);
                    }
                }
            }
        };
        Executor executor = processor.getExecutor();
        if (executor == null) {
            task.run();
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            processor.onRejectedExecutionException(request, out);
        }
    }
}
