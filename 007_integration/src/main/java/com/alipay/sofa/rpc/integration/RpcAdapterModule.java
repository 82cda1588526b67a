package com.alipay.sofa.rpc.integration;

import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;
import com.google.inject.multibindings.Multibinder;

/**
 * @Descrption:模块类的注册
 */
public class RpcAdapterModule extends SofaGuiceModule {
    @Override
    protected void configure() {
        // Multibinder adds to a set, so these join converters and adapters bound by other modules
        // instead of replacing them.
        Multibinder<BindingConverter> bindingConverterBinder = Multibinder.newSetBinder(binder(),
                BindingConverter.class);
        bindingConverterBinder.addBinding().to(SliteTrBindingConverter.class);

        Multibinder<BindingAdapter> bindingAdapterBinder = Multibinder.newSetBinder(binder(), BindingAdapter.class);
        bindingAdapterBinder.addBinding().to(SliteTrBindingAdapter.class);
    }
}
