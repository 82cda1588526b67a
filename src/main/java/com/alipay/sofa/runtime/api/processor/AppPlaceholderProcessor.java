package com.alipay.sofa.runtime.api.processor;

import com.alipay.sofa.runtime.api.component.AppConfiguration;

/**
 * Placeholder processor for App configuration properties.
 *
 */
public interface AppPlaceholderProcessor {

    /**
     * init the processor.
     *
     * @param appConfiguration app configuration
     */
    public void init(AppConfiguration appConfiguration);

    /**
     * Process the given string value.
     *
     * @param value value to process
     * @return a new value with placeholder being replaced
     */
    public String resolve(String value);

}
