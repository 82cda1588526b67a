package com.alipay.sofa.runtime.api.component;

/**
 * Defines delayed activation of a bean through its {@code activate()} method.
 */
public interface LazyActivateBean {

    /**
     *
     * Activate the bean.
     *
     * @throws Exception if activation fails
     */
    void activate() throws Exception;
}
