package com.alipay.sofa.rpc.addressing.spi.handler;

import java.util.Comparator;

/**
 * Sorts handlers and phases by descending order: the highest order runs first.
 */
public class HandlerComparator implements Comparator<Order> {

    @Override
    public int compare(Order o1, Order o2) {
        return Integer.compare(o2.getOrder(), o1.getOrder());
    }
}
