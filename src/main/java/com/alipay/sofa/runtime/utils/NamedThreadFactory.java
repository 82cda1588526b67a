/*
 * Creates daemon threads named from a fixed prefix and a per-factory counter.
 */
package com.alipay.sofa.runtime.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-N".
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String        name;

    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet is atomic and starts at 1, so the prefix pool gives pool-1, pool-2, and
        // concurrent calls never share a number.
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
