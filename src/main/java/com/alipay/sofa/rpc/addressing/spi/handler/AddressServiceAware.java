/*
 * Lets a handler receive an AddressService through a setter for injection.
 */
package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.addressing.spi.AddressService;

/**
 * 为Handler提供注入的能力
 */
public interface AddressServiceAware {
    void setAddressService(AddressService addressService);
}
