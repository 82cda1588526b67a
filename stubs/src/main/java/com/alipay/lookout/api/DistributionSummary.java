package com.alipay.lookout.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the metrics library's distribution summary: how many records, and their total.
 */
public class DistributionSummary {

    private final AtomicLong count = new AtomicLong();

    private final AtomicLong total = new AtomicLong();

    public void record(long amount) {
        count.incrementAndGet();
        total.addAndGet(amount);
    }
}
