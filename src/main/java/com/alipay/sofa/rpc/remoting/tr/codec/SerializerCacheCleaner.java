package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;

/**
 * Drops what the TR codec's serializer factories keep of an uninstalled module's classes.
 */
public class SerializerCacheCleaner implements RemotingCacheCleaner {

    @Override
    public void clearCache(Object classloader) {
        SofaSerializerFactory.clearCache((ClassLoader) classloader);
    }
}
