package com.alipay.sofa.runtime.api.client.param;

import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * Parameters of a binding given through the client API.
 */
public interface BindingParam {

    BindingType getBindingType();
}
