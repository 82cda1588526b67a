package com.alipay.sofa.runtime.spi.service;

import com.alipay.sofa.runtime.api.binding.BindingType;

/**
 * Finds the binding converter of an application by binding type or by XML tag name.
 */
public interface BindingConverterFactory {

    BindingConverter getBindingConverter(BindingType bindingType);

    BindingConverter getBindingConverterByTagName(String tagName);
}
