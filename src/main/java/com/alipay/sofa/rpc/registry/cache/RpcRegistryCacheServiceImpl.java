/*
 * Holds two name-keyed caches of RpcRegistry: a default cache seeded at construction with the
 * confreg registry, and a configured cache filled by registerRpcRegistry. Name lookups and the
 * configured flag read only the configured cache, while getDefaultRpcRegistries reads only the
 * default cache. Both list getters return copies.
 */
package com.alipay.sofa.rpc.registry.cache;

import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.confreg.ConfregRpcRegistry;
import com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService;
import com.google.common.base.Strings;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class RpcRegistryCacheServiceImpl implements RpcRegistryCacheService {

    /**
     * logger
     */
    private static final Log               logger                   = LogFactory
                                                                        .getLog(RpcRegistryCacheServiceImpl.class);

    /**
     * The first registration for a name wins, and this class never clears the cache.
     */
    private ConcurrentHashMap<String, RpcRegistry> configCachedRpcRegistries     = new ConcurrentHashMap<String, RpcRegistry>();
    
    private ConcurrentHashMap<String, RpcRegistry> defaultCachedRpcRegistries     = new ConcurrentHashMap<String, RpcRegistry>();
    

    public RpcRegistryCacheServiceImpl() {
        RpcRegistry confregRpcRegistry = ConfregRpcRegistry.getConfregRpcRegistryInstance();
        // Seeded here, so the default list holds the confreg registry under its own name from
        // construction on.
        defaultCachedRpcRegistries.put(confregRpcRegistry.getRpcRegistryName(), confregRpcRegistry);
    }

    /** @see com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService#registerRpcRegistry(com.alipay.sofa.rpc.core.registry.RpcRegistry) */
    @Override
    public void registerRpcRegistry(RpcRegistry rpcRegistry) {
        if (rpcRegistry == null) {
            return;
        }
        String registryName = rpcRegistry.getRpcRegistryName();
        // A registry whose name is already present is dropped, yet the message below is still
        // logged with the unchanged size.
        if(configCachedRpcRegistries.get(registryName) == null){
            configCachedRpcRegistries.putIfAbsent(registryName, rpcRegistry);
        }
        logger.il(null, "Registry one RpcRegistry as global default instance : [" + registryName
                        + "] and total size = " + configCachedRpcRegistries.size());
    }

    /** @see com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService#isConfigedRpcRegistry() */
    @Override
    public boolean isConfigedRpcRegistry() {
        return configCachedRpcRegistries.size() > 0;
    }

    /** @see com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService#getConfigedRpcRegistries() */
    @Override
    public List<RpcRegistry> getConfigedRpcRegistries() {
        Collection<RpcRegistry> rpcRegistries = configCachedRpcRegistries.values();
        // A fresh LinkedList, so callers may change it without touching the cache; its order is
        // the map's iteration order, not registration order.
        return new LinkedList<RpcRegistry>(rpcRegistries);
    }
    
    /** @see com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService#getDefaultRpcRegistries() */
    public List<RpcRegistry> getDefaultRpcRegistries() {
        Collection<RpcRegistry> rpcRegistries = defaultCachedRpcRegistries.values();
        return new LinkedList<RpcRegistry>(rpcRegistries);
    }

    /** @see com.alipay.sofa.rpc.registry.spi.RpcRegistryCacheService#getConfigedRpcRegistry(java.lang.String) */
    @Override
    public RpcRegistry getConfigedRpcRegistry(String registryName) {
        // Null or empty names return null here, since ConcurrentHashMap.get would throw
        // NullPointerException on a null key.
        if (Strings.isNullOrEmpty(registryName)) {
            return null;
        }
        return configCachedRpcRegistries.get(registryName);
    }
}
