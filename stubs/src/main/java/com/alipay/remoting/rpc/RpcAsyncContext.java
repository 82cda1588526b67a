/* Stand-in for the outside bolt remoting library (not served by any registry): sends the answer to one request. */
package com.alipay.remoting.rpc;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.CodecException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The first answer wins; later ones are dropped. For one-way requests nothing is sent (errors are
 * only logged).
 */
public class RpcAsyncContext implements AsyncContext {

    private final RpcConnection connection;
    private final Frame         request;
    private final InvokeContext invokeContext;
    private final AtomicBoolean sent = new AtomicBoolean();

    RpcAsyncContext(RpcConnection connection, Frame request, InvokeContext invokeContext) {
        this.connection = connection;
        this.request = request;
        this.invokeContext = invokeContext;
    }

    @Override
    public void sendResponse(Object responseObject) {
        if (request.kind == Frame.ONEWAY || !sent.compareAndSet(false, true)) {
            return;
        }
        Frame response = new Frame(request.protocol, Frame.RESPONSE, request.id, request.serializer);
        if (responseObject != null) {
            try {
                response.className = responseObject.getClass().getName();
                response.body = RpcRemoting.encode(request.protocol, responseObject, request.serializer, invokeContext);
            } catch (CodecException e) {
                response = request.errorResponse(describe(e));
            }
        }
        write(response);
    }

    /** Answers with the exception's description; the caller gets a RemotingException. */
    public void sendException(Throwable t) {
        sendError(describe(t));
    }

    void sendError(String message) {
        if (request.kind == Frame.ONEWAY) {
            RpcRemoting.LOGGER.warning("One-way request " + request.className + " failed: " + message);
            return;
        }
        if (sent.compareAndSet(false, true)) {
            write(request.errorResponse(message));
        }
    }

    private void write(Frame response) {
        try {
            connection.send(response);
        } catch (IOException e) {
            connection.close();
        }
    }

    /** "Type: message", then each cause. */
    static String describe(Throwable t) {
        StringBuilder text = new StringBuilder(String.valueOf(t));
        Throwable cause = t.getCause();
        for (int depth = 0; cause != null && depth < 10; depth++) {
            text.append("; caused by ").append(cause);
            cause = cause.getCause();
        }
        return text.toString();
    }
}
