package com.alipay.lookout.api;

/**
 * Stand-in for the metrics library's gauge: a value read when asked.
 */
public interface Gauge<T> {

    T value();
}
