package com.alipay.sofa.rpc.core.filter;

/**
 * The filters a service's or reference's calls pass through, built from its filter config.
 */
public class RpcFilterChain {

    private final SofaFilterConfig filterConfig;

    private final boolean          referenceChain;

    RpcFilterChain(SofaFilterConfig filterConfig, boolean referenceChain) {
        this.filterConfig = filterConfig;
        this.referenceChain = referenceChain;
    }

    public SofaFilterConfig getFilterConfig() {
        return filterConfig;
    }

    public boolean isReferenceChain() {
        return referenceChain;
    }
}
