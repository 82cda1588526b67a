/* Stand-in for the outside lookout metrics library (not served by any registry): a timer. */
package com.alipay.lookout.api;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * How many records, and their total in nanoseconds.
 */
public class Timer {

    private final AtomicLong count = new AtomicLong();

    private final AtomicLong total = new AtomicLong();

    public void record(long amount, TimeUnit unit) {
        count.incrementAndGet();
        total.addAndGet(unit.toNanos(amount));
    }
}
