package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.runtime.model.ComponentType;

/**
 * The component that a module's Spring context is registered as.
 */
public class SpringComponent {

    public static final ComponentType SPRING_COMPONENT_TYPE = new ComponentType("spring");
}
