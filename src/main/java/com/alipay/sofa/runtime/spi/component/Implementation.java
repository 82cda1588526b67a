/*
 * Describes the object a component wraps: a target that setTarget can replace, its class,
 * singleton, lazy-init and factory flags, and validate, which may throw
 * ServiceValidationException.
 */
package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.ServiceValidationException;

/**
 * The implementation object behind a component.
 */
public interface Implementation {

    String getName();

    Object getTarget();

    void setTarget(Object target);

    Class<?> getTargetClass();

    boolean isSingleton();

    boolean isLazyInit();

    boolean isFactory();

    void validate() throws ServiceValidationException;
}
