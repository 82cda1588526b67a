/*
 * Pool of exactly one named thread with a SynchronousQueue. A task submitted while that thread is
 * busy is rejected by the default AbortPolicy instead of waiting.
 */
package com.alipay.sofa.runtime.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int THREAD_SIZE = 1;

    public SingleThreadPoolExecutor(String name) {
        super(THREAD_SIZE, THREAD_SIZE, 0, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>(), new NamedThreadFactory(name));
    }
}
