package com.alipay.sofa.rpc.core.filter;

/**
 * The filters a binding configures for its calls; a default one configures none.
 */
public class SofaFilterConfig {
}
