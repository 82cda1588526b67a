/*
 * A holder for one method element of a TR binding, filled through its setters and read through the
 * BindingMethodInfo getters. No setter checks its input, so any field left unset stays null or 0.
 */
package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.BindingMethodInfo;

/**
 * A method element of a TR binding: name, timeout, invoke type and, for the callback type, the
 * callback given by class name or by bean name.
 */
public class TrBindingMethodInfo implements BindingMethodInfo {

    private String name;

    private long   timeout;

    private String type;

    /**
     * The callback class name and bean name are kept only as text, and nothing here turns either
     * into callbackHandler; that field is set on its own and is the only callback the
     * getCallbackHandler getter returns.
     */
    private String callbackClass;

    private String callbackRef;

    private Object callbackHandler;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCallbackClass() {
        return callbackClass;
    }

    public void setCallbackClass(String callbackClass) {
        this.callbackClass = callbackClass;
    }

    public String getCallbackRef() {
        return callbackRef;
    }

    public void setCallbackRef(String callbackRef) {
        this.callbackRef = callbackRef;
    }

    @Override
    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public String toString() {
        // Leaves out the three callback fields, so two entries that differ only in their callback
        // print the same.
        return "TrBindingMethodInfo{name='" + name + "', timeout=" + timeout + ", type='" + type + "'}";
    }
}
