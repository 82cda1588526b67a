/*
 * Supplies a single integer rank through getOrder.
 */
package com.alipay.sofa.runtime.spi;

public interface Order {
  int getOrder();
}
