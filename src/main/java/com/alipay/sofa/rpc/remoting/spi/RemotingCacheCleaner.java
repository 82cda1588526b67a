package com.alipay.sofa.rpc.remoting.spi;

/**
 * Drops what a remoting protocol keeps of the classes of a class loader, when the module that
 * owns the class loader is uninstalled.
 */
public interface RemotingCacheCleaner {

    void clearCache(Object classloader);
}
