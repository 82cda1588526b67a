package com.alipay.sofa.runtime.spi.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.health.HealthResult;

/**
 * A binding of a service or reference to a protocol.
 */
public interface Binding {

    BindingType getBindingType();

    int getBindingHashCode();

    HealthResult healthCheck();

    String getName();

    String getAppName();
}
