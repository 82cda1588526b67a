/*
 * Adapts an object to a requested type and lists the target types it supports.
 */
package com.alipay.sofa.runtime.spi.binding;

/**
 * SPI
 */
public interface AdapterFactory {
  public Object getAdapter(Object adaptable, Class<?> type);

  public Class<?>[] getAdapterList();
}
