package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.model.ComponentType;

import java.util.Collection;

/**
 * Holds the components of one application, by type.
 */
public interface ComponentManager {

    Collection<ComponentType> getComponentTypes();

    Collection<ComponentInfo> getComponentInfosByType(ComponentType type);
}
