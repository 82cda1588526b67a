package com.alipay.lookout.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the metrics library's counter.
 */
public class Counter {

    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }
}
