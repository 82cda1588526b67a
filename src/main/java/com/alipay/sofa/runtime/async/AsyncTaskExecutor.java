package com.alipay.sofa.runtime.async;

import com.alipay.sofa.runtime.utils.TaskExecutor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the asynchronous bean initialisations of each application during its start phase.
 */
public class AsyncTaskExecutor {

    private static final Map<String, ThreadPoolExecutor> EXECUTORS = new ConcurrentHashMap<>();

    private static final Set<String> STARTED_APPS = ConcurrentHashMap.newKeySet();

    /**
     * An application is in its start phase until the container has waited for its tasks.
     */
    public static boolean isStartPhase(String appName) {
        return !STARTED_APPS.contains(appName);
    }

    public static void submitTask(String appName, Runnable task) {
        EXECUTORS.computeIfAbsent(appName, name -> new TaskExecutor("async-init-" + name)).execute(
            task);
    }

    /**
     * Called by the container when the application's modules are started: waits for the
     * submitted tasks and ends the start phase.
     */
    public static void ensureAsyncTasksFinish(String appName) throws InterruptedException {
        ThreadPoolExecutor executor = EXECUTORS.remove(appName);
        if (executor != null) {
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        STARTED_APPS.add(appName);
    }
}
