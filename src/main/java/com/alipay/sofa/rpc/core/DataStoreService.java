package com.alipay.sofa.rpc.core;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RPC parts' shared store: values kept per component name and key. The RPC injector holds
 * one instance, so every component injected there sees the same values.
 */
@Singleton
public class DataStoreService {

    private final Map<String, Map<String, Object>> store = new ConcurrentHashMap<String, Map<String, Object>>();

    public Object get(String component, String key) {
        Map<String, Object> values = store.get(component);
        return values == null ? null : values.get(key);
    }

    public void put(String component, String key, Object value) {
        Map<String, Object> values = store.get(component);
        if (values == null) {
            store.putIfAbsent(component, new ConcurrentHashMap<String, Object>());
            values = store.get(component);
        }
        values.put(key, value);
    }

    public void remove(String component, String key) {
        Map<String, Object> values = store.get(component);
        if (values != null) {
            values.remove(key);
        }
    }
}
