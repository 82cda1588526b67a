package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.sofa.rpc.remoting.spi.InvokeService;

/**
 * InvokeWrapper
 */
public interface InvokeWrapper {
    /**
     * get invoke type
     *
     * @return
     */
    String getInvokeType();

    /**
     * get invoker
     *
     * @return
     */
    InvokeService getInvokeService();
}
