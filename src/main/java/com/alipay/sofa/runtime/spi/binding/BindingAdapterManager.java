/*
 * Loads the binding adapter for a binding type and reports whether one exists for that type.
 */
package com.alipay.sofa.runtime.spi.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;

public interface BindingAdapterManager {
  public <T extends Binding> BindingAdapter<T> loadAdapter(BindingType type);

  public boolean hasAdapter(BindingType type);
}
