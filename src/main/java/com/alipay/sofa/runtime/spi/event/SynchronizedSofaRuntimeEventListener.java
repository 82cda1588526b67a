package com.alipay.sofa.runtime.spi.event;

/**
 * Marker interface for synchronized sofa runtime event listeners
 */
public interface SynchronizedSofaRuntimeEventListener extends SofaRuntimeEventListener {

}
