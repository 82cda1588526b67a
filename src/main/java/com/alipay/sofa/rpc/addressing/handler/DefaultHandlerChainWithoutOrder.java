/*
 * Runs every available handler in the order the handlers were added, recording each one in the
 * context's pathway and never stopping early. The index stored for a handler is its position when
 * it was appended.
 */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.log.LogCodes;

/**
 * 按加入顺序依次执行所有可用处理器的处理器链表
 *
 */
public class DefaultHandlerChainWithoutOrder extends AbstractHandlerChain {

    @Override
    public void
    doNextHandler(AddressHandler handler, ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // Unlike the ordered chain, this chain does not call preHandler, and the result of one
        // handler never stops the next from running.
        if (handler == null) {
            return;
        }

        // 如果可用
        if (handler.isAvailable(metadata, context, args)) {
            handler.doHandler(metadata, context, args);
            context.addPathway(handler.getName());
        }

        doNextHandler(getNext(handler.getName()), metadata, context, args);
    }

    @Override
    public void addHandler(AddressHandler handler) {
        // Handler names must be unique. A duplicate throws with log code 04203.
        if (hasHandler(handler.getName())) {
            throw new RuntimeException(LogCodes.getLog(
                    "04203",
                    handler.getName()));
        } else {
            handlers.add(handler);
            name2index.put(handler.getName(), handlers.size() - 1);
        }
    }
}
