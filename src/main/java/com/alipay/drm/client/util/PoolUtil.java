/*
 * Holds a lazily created singleton with two named thread pools, built together in the constructor
 * and later looked up by name. ATTRIBUTE_GET_SET_THREAD gets four threads and REG_RESULT_THREAD
 * gets one, each with a queue of 1000 tasks.
 */
package com.alipay.drm.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * thread pool util
 * 
 */
public class PoolUtil {
    public static final String              ATTRIBUTE_GET_SET_THREAD = "ATTRIBUTE_GET_SET_THREAD";
    public static final String              REG_RESULT_THREAD        = "REG_RESULT_THREAD";

    /**
     * volatile is required by the double-checked locking in getInstance, so other threads never
     * see a partly built instance.
     */
    private volatile static PoolUtil        poolUtil;

    private Map<String, ExecutorService> executors         = null;

    private PoolUtil() {
        executors = new ConcurrentHashMap<String, ExecutorService>();
        executors.put(ATTRIBUTE_GET_SET_THREAD, newFixThreadPool(ATTRIBUTE_GET_SET_THREAD, 4, 1000));
        executors.put(REG_RESULT_THREAD, newFixThreadPool(REG_RESULT_THREAD, 1, 1000));
    }

    public static PoolUtil getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing threads from both creating one.
        if (null == poolUtil) {
            synchronized (PoolUtil.class) {
                if (null == poolUtil) {
                    poolUtil = new PoolUtil();
                }
            }
        }
        return poolUtil;
    }

    /**
     * create a new fix thread pool with daemon threads and a bounded queue
     */
    public ExecutorService newFixThreadPool(final String name, int threadSize, final int queueSize) {
        // Core and maximum size are equal, so the pool stays at threadSize. With all threads busy
        // and queueSize tasks waiting, ThreadPoolExecutor's default abort policy rejects new tasks
        // with RejectedExecutionException.
        return new ThreadPoolExecutor(threadSize, threadSize, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(queueSize), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName(name);
                    // Daemon threads do not keep the JVM running at shutdown.
                    t.setDaemon(true);
                    return t;
                }
            });
    }

    public ExecutorService getExecutor(String poolName) {
        // Returns null for a name that was not registered in the constructor.
        return executors.get(poolName);
    }
}
