package com.alipay.sofa.runtime.spi.event;

import com.alipay.sofa.runtime.spi.Order;

/**
 * Listener for SofaRuntimeEvent.
 */
public interface SofaRuntimeEventListener extends Order {

    /**
     * listener只有在support方法中返回true，才会处理对应的event
     * @param sofaRuntimeEvent
     * @return
     */
    boolean support(SofaRuntimeEvent sofaRuntimeEvent);

    /**
     * 处理event
     * @param sofaRuntimeEvent
     */
    void handleEvent(SofaRuntimeEvent sofaRuntimeEvent);
}
