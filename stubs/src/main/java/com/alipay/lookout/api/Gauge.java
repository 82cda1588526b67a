/* Stand-in for the outside lookout metrics library (not served by any registry): a gauge. */
package com.alipay.lookout.api;

/**
 * A value read when asked.
 */
public interface Gauge<T> {

    T value();
}
