package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.spi.binding.Contract;

/**
 * Looks up the service proxy for a contract, resolved against the client's class loader.
 */
public interface ServiceProxyFinder {

    /**
     * search the service proxy.
     * @param clientClassLoader class loader of the client
     * @param contract contract of the service client interface
     * @return service proxy
     */
    public ServiceProxy findServiceProxy(ClassLoader clientClassLoader, Contract contract);

}
