/* Stand-in for the outside tracer library (not served by any registry): what every log context has, its trace id and the attributes that pass on to the calls it makes. */
package com.alipay.common.tracer.context;

import com.alipay.common.tracer.TracerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractLogContext {

    private final String              traceId;

    private final Map<String, String> penetrateAttributes = new ConcurrentHashMap<String, String>();

    protected AbstractLogContext() {
        this(null);
    }

    /**
     * @param traceId the trace the context continues; a new one when null
     */
    protected AbstractLogContext(String traceId) {
        this.traceId = traceId != null ? traceId : UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Makes the context this thread's current one (e.g. on the thread that runs a callback);
     * null leaves the thread with none.
     */
    public static void set(AbstractLogContext context) {
        TracerFactory.getRpcTracer().setLogContext(context);
    }

    public String getTraceId() {
        return traceId;
    }

    public String getPenetrateAttribute(String key) {
        return penetrateAttributes.get(key);
    }

    public void putPenetrateAttribute(String key, String value) {
        penetrateAttributes.put(key, value);
    }

    public Map<String, String> getPenetrateAttributes() {
        return penetrateAttributes;
    }
}
