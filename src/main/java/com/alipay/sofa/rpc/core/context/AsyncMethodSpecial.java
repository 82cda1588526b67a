package com.alipay.sofa.rpc.core.context;

import java.lang.reflect.Method;

/**
 * A method special that also holds the method and, for the callback type, its callback handler.
 */
public class AsyncMethodSpecial extends MethodSpecial {

    private Method method;

    private Object callbackHandler;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public boolean isCallback() {
        return "callback".equalsIgnoreCase(getType());
    }
}
