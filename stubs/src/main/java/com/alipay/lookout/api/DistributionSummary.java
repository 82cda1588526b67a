/* Stand-in for the outside lookout metrics library (not served by any registry): a distribution summary. */
package com.alipay.lookout.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How many records, and their total.
 */
public class DistributionSummary {

    private final AtomicLong count = new AtomicLong();

    private final AtomicLong total = new AtomicLong();

    public void record(long amount) {
        count.incrementAndGet();
        total.addAndGet(amount);
    }
}
