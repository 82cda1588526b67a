package com.alipay.sofa.rpc.core.request;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A call over the TR protocol: the request base, the target application and the properties the
 * caller passes on (e.g. its trace context).
 */
public class SofaRequest extends RequestBase {

    private static final long   serialVersionUID = -4224372357290553459L;

    private String              targetAppName;

    private Map<String, Object> requestProps;

    /** the called method on the caller's side; not sent */
    private transient Method    method;

    public String getTargetAppName() {
        return targetAppName;
    }

    public void setTargetAppName(String targetAppName) {
        this.targetAppName = targetAppName;
    }

    public void addRequestProps(String key, Object value) {
        if (requestProps == null) {
            requestProps = new HashMap<String, Object>();
        }
        requestProps.put(key, value);
    }

    public Object getRequestProp(String key) {
        return requestProps == null ? null : requestProps.get(key);
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }
}
