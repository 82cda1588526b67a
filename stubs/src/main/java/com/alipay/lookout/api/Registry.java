/* Stand-in for the outside lookout metrics library (not served by any registry): the registry. */
package com.alipay.lookout.api;

import com.alipay.lookout.api.composite.MixinMetric;
import com.alipay.lookout.api.info.Info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metrics kept in memory by id, gauges and infos read when asked.
 */
public class Registry {

    private final Map<Id, MixinMetric> metrics = new ConcurrentHashMap<Id, MixinMetric>();

    private final Map<Id, Gauge<?>>    gauges  = new ConcurrentHashMap<Id, Gauge<?>>();

    private final Map<Id, Info<?>>     infos   = new ConcurrentHashMap<Id, Info<?>>();

    public Id createId(String name) {
        return new Id(name, null);
    }

    public void gauge(Id id, Gauge<?> gauge) {
        gauges.put(id, gauge);
    }

    public void info(Id id, Info<?> info) {
        infos.put(id, info);
    }

    public MixinMetric mixinMetric(Id id) {
        MixinMetric metric = metrics.get(id);
        if (metric == null) {
            metrics.putIfAbsent(id, new MixinMetric());
            metric = metrics.get(id);
        }
        return metric;
    }
}
