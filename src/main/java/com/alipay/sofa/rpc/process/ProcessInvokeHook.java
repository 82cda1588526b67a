/*
 * Declares the points at which a call can be customized: building the request from the metadata,
 * method and arguments; building the address context from these plus a method name and a generic
 * context; post-processing the address with the request and the context; and a final step with no
 * arguments.
 */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.SofaRequest;

import java.lang.reflect.Method;

public interface ProcessInvokeHook {
    SofaRequest createSofaRequest(ServiceMetadata serviceMetadata, Method method, Object[] args);

    SofaAddressContext createAddressContext(ServiceMetadata serviceMetadata, Method method, String methodName,
                                            GenericContext clientGenericContext, Object[] args);

    void postProcessAddress(SofaRequest sofaRequest, SofaAddressContext addressContext,
                            ServiceMetadata serviceMetadata);

    void postProcessInvoke();
}
