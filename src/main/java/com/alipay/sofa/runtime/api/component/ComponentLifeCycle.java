package com.alipay.sofa.runtime.api.component;

import com.alipay.sofa.runtime.api.ServiceRuntimeException;

/**
 * Life cycle of Component.
 * 
 */
public interface ComponentLifeCycle {

    /*
     * Default component start order.
     */
    int DEFAULT_LEVEL = 4;

    /**
     * Component's start order.
     *
     * @return start level
     */
    int getStartLevel();

    /**
     * Component activity to accomplish functional, for the real work.
     *
     * @throws ServiceRuntimeException if activation fails
     */
    void activate() throws ServiceRuntimeException;

    /**
     * Deactivate the component and clean up all related works.
     *
     * @throws ServiceRuntimeException if deactivation fails
     */
    void deactivate() throws ServiceRuntimeException;

    /**
     * Called back after components are activated.
     *
     * @throws ServiceRuntimeException if the callback fails
     */
    void deployCompletion() throws ServiceRuntimeException;
}
