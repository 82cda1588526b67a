package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * Service proxy create hook
 *
 */
public interface ServiceProxyCreateHook {

    /**
     * create service proxy
     * @param serviceMetadata service metadata
     * @param rpcProtocolTemplateService RPC invoke template service
     * @return ServiceProxy
     */
    ServiceProxy createServiceProxy(ServiceMetadata serviceMetadata, RPCProtocolTemplateService rpcProtocolTemplateService);
}
