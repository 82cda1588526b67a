/* Stand-in for the outside lookout metrics library (not served by any registry): a counter. */
package com.alipay.lookout.api;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {

    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }
}
