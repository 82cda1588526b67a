package com.alipay.sofa.rpc.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A thread pool a service brings for its own requests, registered under the service's unique
 * name while the service is published.
 */
public class UserThreadPool {

    private static final Map<String, UserThreadPool> USER_THREAD_POOLS = new ConcurrentHashMap<String, UserThreadPool>();

    private final ThreadPoolExecutor                 executor;

    public UserThreadPool(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public static void registerUserThread(String uniqueName, UserThreadPool userThreadPool) {
        USER_THREAD_POOLS.put(uniqueName, userThreadPool);
    }

    public static void unRegisterUserThread(String uniqueName) {
        USER_THREAD_POOLS.remove(uniqueName);
    }
}
