/*
 * Fixed pool of processor count plus one named threads, so 4 processors give 5 threads. The
 * SynchronousQueue holds nothing, so once every thread is busy CallerRunsPolicy runs the task on
 * the submitting thread.
 */
package com.alipay.sofa.runtime.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public TaskExecutor(String name) {
        super(CPU_COUNT + 1, CPU_COUNT + 1, 60, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>(), new NamedThreadFactory(name),
            new CallerRunsPolicy());
    }
}
