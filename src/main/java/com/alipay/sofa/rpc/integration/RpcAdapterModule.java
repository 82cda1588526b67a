/*
 * Adds the TR binding converter and adapter to Guice multibinder sets, so they sit alongside any
 * other converters and adapters contributed to the same sets. It also binds DataStoreService
 * through a provider that looks the instance up in the RPC injector held by GuiceSingleton.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.google.inject.Provider;
import com.google.inject.multibindings.Multibinder;

/**
 * @Descrption:模块类的注册
 */
public class RpcAdapterModule extends SofaGuiceModule {
    @Override
    protected void configure() {
        Multibinder<BindingConverter> bindingConverterBinder = Multibinder.newSetBinder(binder(),
                BindingConverter.class);
        bindingConverterBinder.addBinding().to(SliteTrBindingConverter.class);

        Multibinder<BindingAdapter> bindingAdapterBinder = Multibinder.newSetBinder(binder(), BindingAdapter.class);
        bindingAdapterBinder.addBinding().to(SliteTrBindingAdapter.class);

        // This module runs in the runtime injector: the adapters share the RPC injector's store,
        // where the provider server keeps what they publish.
        binder().bind(DataStoreService.class).toProvider(new Provider<DataStoreService>() {
            @Override
            public DataStoreService get() {
                // The lookup runs on each get call, not when the module is configured. The RPC
                // injector therefore only has to exist by the time a DataStoreService is first
                // injected.
                return GuiceSingleton.getGuice().getInstance(DataStoreService.class);
            }
        });
    }
}
