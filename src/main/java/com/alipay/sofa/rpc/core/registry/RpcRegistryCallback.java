package com.alipay.sofa.rpc.core.registry;

/**
 * What a subscriber hands to {@link RpcRegistry#subscribe}: the registry's address pushes reach
 * it (see com.alipay.sofa.rpc.registry.spi.SubscribeCallback, which every callback extends).
 */
public interface RpcRegistryCallback {
}
