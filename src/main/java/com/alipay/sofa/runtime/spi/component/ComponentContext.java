package com.alipay.sofa.runtime.spi.component;

import com.alipay.sofa.runtime.api.component.Property;

/**
 *
 * the component's implementation may use this object to get properties.
 *
 */
public interface ComponentContext {
  Property getProperty(String propertyName);

  /**
   * This overload takes a fallback value for callers that need something when the property is
   * missing.
   */
  Object getPropertyValue(String propertyName, Object defaultValue);

  Object getPropertyValue(String propertyName);

  String[] getPropertyNames();

  SofaRuntimeContext getRuntimeContext();
}
