/* Stand-in for the outside lookout metrics library (not served by any registry): an info metric. */
package com.alipay.lookout.api.info;

/**
 * A value read when asked.
 */
public interface Info<T> {

    T value();
}
