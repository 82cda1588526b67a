/*
 * Holds four separate per-application registries of health check callbacks: plain health
 * callbacks, lazy- and eager-activation component callbacks, and after-health-check callbacks. All
 * state lives in static maps, so every caller in the class loader shares it. Each add method
 * creates the application's list on its first registration. Each getter returns that same list, or
 * null when the name is null, empty or has nothing registered. BizCallbackCheckHandler reads the
 * plain callbacks through getHealthCallbacks.
 */
package com.alipay.sofa.runtime.health;

import com.alipay.sofa.runtime.api.healthcheck.AfterHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.EagerActivateComponentHealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.LazyActivateComponentHealthCheckCallback;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Health check callback manager
 */
public class HealthCheckCallbackManager {
    /**
     * Keys are application names. Values are copy-on-write lists, so a caller can iterate a list
     * returned by a getter while another thread registers into it, without a
     * ConcurrentModificationException.
     */
    private static Map<String, List<HealthCheckCallback>>                        healthCheckCallbacks                        = new ConcurrentHashMap<String, List<HealthCheckCallback>>();
    private static Map<String, List<LazyActivateComponentHealthCheckCallback>>   lazyActivateComponentHealthCheckCallbacks = new ConcurrentHashMap<String, List<LazyActivateComponentHealthCheckCallback>>();
    private static Map<String, List<EagerActivateComponentHealthCheckCallback>>  eagerActivateComponentHealthCheckCallbacks  = new ConcurrentHashMap<String, List<EagerActivateComponentHealthCheckCallback>>();
    private static Map<String, List<AfterHealthCheckCallback>>                   afterHealthCheckCallbacks                   = new ConcurrentHashMap<String, List<AfterHealthCheckCallback>>();

    public static List<HealthCheckCallback> getHealthCallbacks(String appName) {
        // Callers must handle null: an empty or null name, or a name with no registrations, yields
        // null rather than an empty list.
        if (Strings.isNullOrEmpty(appName)) {
            return null;
        }
        return healthCheckCallbacks.get(appName);
    }

    /**
     * Synchronizing makes the check-then-put atomic. Without it, two first registrations for the
     * same app could each create a list, and one callback would be lost when the second put
     * replaced the first list.
     */
    public static synchronized void addHealthCallback(String appName, HealthCheckCallback healthCheckCallback) {
        List<HealthCheckCallback> callbacks = healthCheckCallbacks.get(appName);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<HealthCheckCallback>();
            callbacks.add(healthCheckCallback);
            healthCheckCallbacks.put(appName, callbacks);
        } else {
            // Duplicates are not filtered; registering the same callback twice makes
            // BizCallbackCheckHandler invoke it twice.
            callbacks.add(healthCheckCallback);
        }
    }

    /**
     * Same null-on-empty-name contract as getHealthCallbacks, for the lazy-activation registry.
     */
    public static List<LazyActivateComponentHealthCheckCallback> getLazyActivateComponentHealthCheckCallbacks(String appName) {
        if (Strings.isNullOrEmpty(appName)) {
            return null;
        }
        return lazyActivateComponentHealthCheckCallbacks.get(appName);
    }

    /**
     * Same create-on-first-add pattern as addHealthCallback. All these static synchronized methods
     * share the class lock, so registrations into any of the four maps are serialized.
     */
    public static synchronized void addLazyActivateComponentHealthCheckCallback(String appName, LazyActivateComponentHealthCheckCallback callback) {
        List<LazyActivateComponentHealthCheckCallback> callbacks = lazyActivateComponentHealthCheckCallbacks
                                                                                                            .get(appName);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<LazyActivateComponentHealthCheckCallback>();
            callbacks.add(callback);
            lazyActivateComponentHealthCheckCallbacks.put(appName, callbacks);
        } else {
            callbacks.add(callback);
        }
    }

    /**
     * Same null-on-empty-name contract as getHealthCallbacks, for the eager-activation registry.
     */
    public static List<EagerActivateComponentHealthCheckCallback> getEagerActivateComponentHealthCheckCallbacks(String appName) {
        if (Strings.isNullOrEmpty(appName)) {
            return null;
        }
        return eagerActivateComponentHealthCheckCallbacks.get(appName);
    }

    /**
     * Same create-on-first-add pattern, for the eager-activation registry.
     */
    public static synchronized void addEagerActivateComponentHealthCheckCallback(String appName, EagerActivateComponentHealthCheckCallback callback) {
        List<EagerActivateComponentHealthCheckCallback> callbacks = eagerActivateComponentHealthCheckCallbacks
                                                                                                            .get(appName);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<EagerActivateComponentHealthCheckCallback>();
            callbacks.add(callback);
            eagerActivateComponentHealthCheckCallbacks.put(appName, callbacks);
        } else {
            callbacks.add(callback);
        }
    }

    /**
     * Same null-on-empty-name contract, for the after-health-check registry.
     */
    public static List<AfterHealthCheckCallback> getAfterHealthCheckCallbacks(String appName) {
        if (Strings.isNullOrEmpty(appName)) {
            return null;
        }
        return afterHealthCheckCallbacks.get(appName);
    }

    /**
     * Same create-on-first-add pattern, for the after-health-check registry.
     */
    public static synchronized void addAfterHealthCheckCallback(String appName, AfterHealthCheckCallback callback) {
        List<AfterHealthCheckCallback> callbacks = afterHealthCheckCallbacks.get(appName);
        if (callbacks == null) {
            callbacks = new CopyOnWriteArrayList<AfterHealthCheckCallback>();
            callbacks.add(callback);
            afterHealthCheckCallbacks.put(appName, callbacks);
        } else {
            callbacks.add(callback);
        }
    }
}
