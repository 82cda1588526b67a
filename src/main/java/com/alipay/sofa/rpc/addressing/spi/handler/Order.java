/*
 * Supplies an integer order value, which AddressHandler inherits for its order constants.
 */
package com.alipay.sofa.rpc.addressing.spi.handler;

public interface Order {
    int getOrder();
}
