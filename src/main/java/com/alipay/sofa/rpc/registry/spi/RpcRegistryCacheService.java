package com.alipay.sofa.rpc.registry.spi;

import com.alipay.sofa.rpc.core.registry.RpcRegistry;

import java.util.List;

/**
 * The registries services and references use: those configured, and the default ones.
 */
public interface RpcRegistryCacheService {

    void registerRpcRegistry(RpcRegistry rpcRegistry);

    boolean isConfigedRpcRegistry();

    List<RpcRegistry> getConfigedRpcRegistries();

    RpcRegistry getConfigedRpcRegistry(String registryName);

    List<RpcRegistry> getDefaultRpcRegistries();
}
