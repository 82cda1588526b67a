/*
 * Collects the outcomes of calls made with a response callback. Each callback method logs the
 * outcome and appends it to one shared queue, whether it is a normal answer, an application
 * exception or an RPC failure. A caller takes the next outcome with getResults().poll, so the
 * queue order follows the order the callbacks arrived in, and outcomes nobody polls stay queued.
 */
package sample.rpc;

import com.alipay.sofa.rpc.api.callback.SofaResponseCallback;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the results of the callback calls, logs them and keeps them for whoever waits for one.
 */
public class EchoCallback implements SofaResponseCallback {

    private static final Logger         LOGGER  = LoggerFactory.getLogger(EchoCallback.class);

    /**
     * Unbounded and thread-safe, because callbacks and the polling caller may run on different
     * threads; add never blocks or fails for capacity.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @Override
    public void onAppResponse(Object appResponse, String methodName, RequestBase rpcRequest) {
        LOGGER.info("callback {}: {}", methodName, appResponse);
        results.add(appResponse);
    }

    @Override
    public void onAppException(Throwable throwable, String methodName, RequestBase rpcRequest) {
        LOGGER.info("callback {} threw {}", methodName, throwable.toString());
        results.add(throwable);
    }

    @Override
    public void onSofaException(SofaRpcException rpcException, String methodName, RequestBase rpcRequest) {
        LOGGER.info("callback {} failed: {}", methodName, rpcException.toString());
        results.add(rpcException);
    }

    public BlockingQueue<Object> getResults() {
        return results;
    }
}
