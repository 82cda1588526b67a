/* Stand-in for the outside bolt remoting library (not served by any registry): one call waiting for its response. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Completed once: by the response frame, by the timeout task or by the connection closing. The
 * response body is decoded when first asked for, with the caller's context class loader and
 * InvokeContext.
 */
final class InvokeFuture {

    private final RpcConnection     connection;
    private final InvokeContext     invokeContext;
    private final ClassLoader       classLoader;
    private final InvokeCallback    callback;
    private final CountDownLatch    latch = new CountDownLatch(1);
    private final AtomicBoolean     done  = new AtomicBoolean();
    private volatile Frame          response;
    private volatile RemotingException failure;
    private volatile ScheduledFuture<?> timeoutTask;
    private boolean                 decoded;
    private Object                  result;

    InvokeFuture(RpcConnection connection, InvokeContext invokeContext, InvokeCallback callback) {
        this.connection = connection;
        this.invokeContext = invokeContext;
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.callback = callback;
    }

    void setTimeoutTask(ScheduledFuture<?> timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    void complete(Frame frame) {
        if (done.compareAndSet(false, true)) {
            response = frame;
            finish();
        }
    }

    void fail(RemotingException e) {
        if (done.compareAndSet(false, true)) {
            failure = e;
            finish();
        }
    }

    private void finish() {
        latch.countDown();
        ScheduledFuture<?> task = timeoutTask;
        if (task != null) {
            task.cancel(false);
        }
        if (callback != null) {
            runCallback();
        }
    }

    boolean isDone() {
        return done.get();
    }

    /** Waits up to timeoutMillis (negative: no limit); InvokeTimeoutException when still not done. */
    Object get(long timeoutMillis) throws RemotingException, InterruptedException {
        if (timeoutMillis < 0) {
            latch.await();
        } else if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new InvokeTimeoutException("No response within " + timeoutMillis + " ms from "
                                             + connection.getRemoteAddress());
        }
        return result();
    }

    private synchronized Object result() throws RemotingException {
        if (failure != null) {
            throw failure;
        }
        if (!decoded) {
            // Any status other than OK becomes a plain RemotingException carrying the error text,
            // whereas bolt maps each response status to its own exception, such as
            // InvokeServerBusyException for a busy pool or InvokeServerException holding the
            // server's throwable as cause.
            if (response.status != Frame.OK) {
                failure = new RemotingException("Server exception from " + connection.getRemoteAddress()
                                                + ": " + response.errorText());
                throw failure;
            }
            try {
                result = RpcRemoting.decode(response, invokeContext, classLoader);
            } catch (RemotingException e) {
                failure = e;
                throw e;
            }
            decoded = true;
        }
        return result;
    }

    private void runCallback() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    value = result();
                } catch (Throwable t) {
                    try {
                        callback.onException(t);
                    } catch (Throwable e) {
                        RpcRemoting.LOGGER.warning("InvokeCallback.onException threw " + e);
                    }
                    return;
                }
                try {
                    callback.onResponse(value);
                } catch (Throwable e) {
                    RpcRemoting.LOGGER.warning("InvokeCallback.onResponse threw " + e);
                }
            }
        };
        Executor executor = callback.getExecutor() != null ? callback.getExecutor() : RpcRemoting.DEFAULT_EXECUTOR;
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }
}
