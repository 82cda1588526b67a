/*
 * A named, ordered stage of address processing. Each stage owns a handler chain, which defaults to
 * the chain sorted by handler order. doPhase runs that chain starting from its head handler. Two
 * phases are equal when their names and orders match.
 */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandlerChain;
import com.alipay.sofa.rpc.addressing.spi.handler.Order;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * 处理阶段
 *
 */
public class AddressPhase implements Order {

    /**
     * 路由阶段
     */
    public static final String  ROUTE_PHASE  = "route";

    /**
     * 选取阶段
     */
    public static final String  SELECT_PHASE = "select";

    /**
     * 该阶段的处理器链
     */
    private AddressHandlerChain chain        = new DefaultHandlerChainWithOrder();

    /**
     * 名称，作为判断依据
     */
    private String              name;

    /**
     * 顺序
     */
    private int                 order;

    public AddressPhase(String name, int order) {
        this.name = name;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * @return the chain
     */
    public AddressHandlerChain getChain() {
        return chain;
    }

    /**
     * @param chain the chain to set
     */
    public void setChain(AddressHandlerChain chain) {
        this.chain = chain;
    }

    public void doPhase(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // For an empty chain the head is null, and both shown chain implementations return at once
        // when given a null handler.
        chain.doNextHandler(chain.getHeadHandler(), metadata, context, args);
    }

    /* (non-Javadoc)
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */

    @Override
    public boolean equals(Object obj) {
        // Hash codes that differ rule out equality early. A null argument skips this check and
        // fails the instanceof test instead.
        if (obj != null && obj.hashCode() != hashCode()) {
            return false;
        }
        if (!(obj instanceof AddressPhase)) {
            return false;
        }
        AddressPhase p = (AddressPhase) obj;
        if (p.getName().equals(name) && p.getOrder() == order) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */

    @Override
    public int hashCode() {
        // The hash uses the same name and order that equals compares. Changing either field
        // through a setter changes the hash code of a phase that may already be held in a
        // hash-based collection.
        return order ^ name.hashCode();
    }
}
