package com.alipay.sofa.runtime.spi.component;

/**
 * A proxy that a ServiceProxyFinder finds for a contract.
 */
public interface ServiceProxy {
}
