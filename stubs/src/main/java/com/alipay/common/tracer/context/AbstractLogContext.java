// Stand-in for the tracer (com.alipay.common.tracer): what every log context has, its trace id
// and the attributes that pass on to the calls it makes.
package com.alipay.common.tracer.context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractLogContext {

    private final String              traceId              = UUID.randomUUID().toString().replace("-", "");

    private final Map<String, String> penetrateAttributes = new ConcurrentHashMap<String, String>();

    public String getTraceId() {
        return traceId;
    }

    public String getPenetrateAttribute(String key) {
        return penetrateAttributes.get(key);
    }

    public void putPenetrateAttribute(String key, String value) {
        penetrateAttributes.put(key, value);
    }
}
