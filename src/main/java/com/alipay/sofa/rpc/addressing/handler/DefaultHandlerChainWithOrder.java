/*
 * Keeps its handlers sorted by HandlerComparator and runs them recursively from head to tail. The
 * run stops after a handler that ran leaves a non-empty address list in the context. Every add
 * re-sorts the list and rebuilds the name-to-index map.
 */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.HandlerComparator;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.log.LogCodes;

import java.util.Collections;

/**
 * 按处理器顺序排序的处理器链表，得到地址后即停止后续处理
 *
 */
public class DefaultHandlerChainWithOrder extends AbstractHandlerChain {

    /**
     * 处理器比较器
     */
    private final HandlerComparator comparator = new HandlerComparator();

    /**
     * preHandler runs for every handler visited, whether or not that handler is available.
     * Example: if A is available but leaves no addresses, B is tried next. If B then sets two
     * addresses, the chain stops, because disposed is true and the list is not empty. Recursion
     * depth grows with the number of handlers visited.
     */
    @Override
    public void
    doNextHandler(AddressHandler handler, ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        if (handler == null) {
            return;
        }
        // 前置处理
        handler.preHandler(metadata, context, args);
        // 如果可用
        if (handler.isAvailable(metadata, context, args)) {
            handler.doHandler(metadata, context, args);

            context.addPathway(handler.getName());

            // 标记为已处理
            context.setDisposed(true);
        }

        // 如果已处理且有地址，则不再处理
        if (context.getAddresses() == null
                || context.getAddresses().size() == 0
                || !context.isDisposed()) {
            // 正常流程,调用下一个处理器
            doNextHandler(getNext(handler.getName()), metadata, context, args);
        }
    }

    @Override
    public void addHandler(AddressHandler handler) {
        if (hasHandler(handler.getName())) {
            throw new RuntimeException(LogCodes.getLog(
                    "04203",
                    handler.getName()));
        } else {
            handlers.add(handler);
            // Sorting can move handlers that were added earlier, so the whole index map is
            // rebuilt, not just the new entry.
            Collections.sort(handlers, comparator);
            // clear first
            name2index.clear();
            // create name2index
            for (int i = handlers.size() - 1; i >= 0; i--) {
                name2index.put(handlers.get(i).getName(), i);
            }
        }
    }
}
