package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HandlerChainTest {

    @Test
    public void aRemovedHandlerLeavesTheOthersInOrder() {
        DefaultHandlerChainWithOrder chain = new DefaultHandlerChainWithOrder();
        chain.addHandler(new Named("a", 3));
        chain.addHandler(new Named("b", 2));
        chain.addHandler(new Named("c", 1));

        chain.removeHandler("b");

        assertEquals("c", chain.getNext("a").getName());
        assertEquals("c", chain.get("c").getName());
        assertNull(chain.getNext("c"));
    }

    private static class Named extends AbstractAddressHandler {
        private final String name;
        private final int    order;

        Named(String name, int order) {
            this.name = name;
            this.order = order;
        }

        @Override
        public String getPhase() {
            return AddressPhase.ROUTE_PHASE;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
            return true;
        }

        @Override
        public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        }
    }
}
