package com.alipay.sofa.rpc.api.binding;

/**
 * What a binding sets for one method of its service or reference.
 */
public interface BindingMethodInfo {

    String getName();

    long getTimeout();

    /**
     * @return the invoke type: sync, future, callback or oneway
     */
    String getType();

    Object getCallbackHandler();
}
