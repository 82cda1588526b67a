/* Stand-in for the outside tracer library (not served by any registry): reads and writes the current thread's log context. */
package com.alipay.common.tracer.util;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;

public class TracerContextUtil {

    /**
     * @return the current context's trace id, or "" with none
     */
    public static String getTraceId() {
        AbstractLogContext context = TracerFactory.getRpcTracer().getLogContext();
        return context == null ? "" : context.getTraceId();
    }

    /**
     * Sets an attribute that passes on to the calls of the current context; with none, nothing.
     */
    public static void putPenetrateAttribute(String key, String value) {
        AbstractLogContext context = TracerFactory.getRpcTracer().getLogContext();
        if (context != null) {
            context.putPenetrateAttribute(key, value);
        }
    }
}
