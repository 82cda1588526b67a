package com.alipay.sofa.rpc.core.module;

import com.alipay.sofa.runtime.utils.SofaGuiceModule;

/**
 * A Guice module of the RPC parts. Each one is listed in
 * META-INF/services/com.alipay.sofa.rpc.core.module.RpcModule and loaded by {@link GuiceSingleton}
 * into the RPC injector.
 */
public abstract class RpcModule extends SofaGuiceModule {
}
