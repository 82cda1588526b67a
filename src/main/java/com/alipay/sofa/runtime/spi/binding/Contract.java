package com.alipay.sofa.runtime.spi.binding;

/**
 * The interface contract of a service or reference.
 */
public interface Contract {

    /**
     * How the interface is given.
     */
    enum InterfaceMode {
        spring, api
    }

    Class<?> getInterfaceType();

    String getUniqueId();

    String getProperty(String key);

    InterfaceMode getInterfaceMode();
}
