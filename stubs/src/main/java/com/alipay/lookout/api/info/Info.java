package com.alipay.lookout.api.info;

/**
 * Stand-in for the metrics library's info metric: a value read when asked.
 */
public interface Info<T> {

    T value();
}
