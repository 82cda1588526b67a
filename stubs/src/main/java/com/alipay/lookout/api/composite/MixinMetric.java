/* Stand-in for the outside lookout metrics library (not served by any registry): a metric of several named parts under one id. */
package com.alipay.lookout.api.composite;

import com.alipay.lookout.api.Counter;
import com.alipay.lookout.api.DistributionSummary;
import com.alipay.lookout.api.Timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MixinMetric {

    private final Map<String, Object> parts = new ConcurrentHashMap<String, Object>();

    public Counter counter(String name) {
        return part(name, Counter.class);
    }

    public Timer timer(String name) {
        return part(name, Timer.class);
    }

    public DistributionSummary distributionSummary(String name) {
        return part(name, DistributionSummary.class);
    }

    private <T> T part(String name, Class<T> type) {
        Object part = parts.get(name);
        if (part == null) {
            try {
                parts.putIfAbsent(name, type.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            part = parts.get(name);
        }
        return type.cast(part);
    }
}
