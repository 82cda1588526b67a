package com.alipay.sofa.rpc.core.filter;

/**
 * Builds the filter chain of a service (provider side) or of a reference (caller side).
 */
public class RpcFilterChainBuild {

    public static RpcFilterChain buildRpcServiceChain(SofaFilterConfig filterConfig) {
        return new RpcFilterChain(filterConfig, false);
    }

    public static RpcFilterChain buildRpcReferenceChain(SofaFilterConfig filterConfig) {
        return new RpcFilterChain(filterConfig, true);
    }
}
