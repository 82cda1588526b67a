/*
 * Sends a request and blocks until the reply or the timeout, returning the application response
 * directly. Remoting timeouts become SofaTimeOutException, and every other failure, including a
 * response carrying an error flag, becomes SofaRpcException. Connection details are traced in
 * finally, whether the call succeeds or fails.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;

/**
 * Sync invoke component
 */
public class SyncInvokeComponent extends AbstractInvokeService {

    @Override
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                         SerializeType serializeType, int timeout) throws SofaRpcException {
        InvokeContext invokeContext = null;
        try {
            RpcClient client = getClient(rpcUrl.getProtocol());
            TracerFactory.getRpcTracer().clientSend();
            invokeContext = createInvokeContext(serializeType);
            // The cast assumes the client returns a SofaResponse; any other type throws here, and
            // the general catch below wraps that error.
            SofaResponse response = (SofaResponse) client.invokeSync(convertToRemotingUrl(rpcUrl),
                request, invokeContext, timeout);
            if (response.isError()) {
                // Thrown inside the try, so the catch (Exception) below catches it again; callers
                // receive an outer SofaRpcException whose cause carries the remote error message.
                throw new SofaRpcException(response.getErrorMsg());
            }
            return response.getAppResponse();
        } catch (InvokeTimeoutException e) {
            throw new SofaTimeOutException("", e);
        } catch (RemotingException e) {
            throw new SofaRpcException("", e);
        } catch (InterruptedException e) {
            throw new SofaRpcException("", e);
        } catch (Exception e) {
            throw new SofaRpcException("", e);
        } finally {
            // Also runs after the return value has been computed, so successful calls record
            // connection details too.
            tracerContextAfterSent(invokeContext);
        }
    }

    public String getKey() {
        return "SYNC";
    }

    @Override
    public boolean isNeedTargetURL() {
        return true;
    }
}
