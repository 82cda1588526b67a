package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * Ordered handler list whose entries can be removed by instance or by name; doNextHandler
 * continues after the given handler.
 */
public interface AddressHandlerChain {
    /**
     * 调用链是否为空
     *
     * @return 是否为空
     */
    boolean isEmpty();

    /**
     * 添加handler到调用链中
     *
     * @param handler 添加的 handler
     */
    void addHandler(AddressHandler handler);

    /**
     * 将 handler 从调用链中删除
     *
     * @param handler 删除的 handler
     */
    void removeHandler(AddressHandler handler);

    /**
     * 移除 handler
     *
     * @param handlerName handler名
     */
    void removeHandler(String handlerName);

    /**
     * 执行方法链
     *
     * @param whichHandler 自身的 handler
     * @param serviceMetadata 服务元数据
     * @param addressContext 地址上下文
     * @param args 附加参数
     */
    void doNextHandler(AddressHandler whichHandler, ServiceMetadata serviceMetadata, SofaAddressContext addressContext,
                       Object... args);

    /**
     * 获取 handler
     *
     * @param handlerName handler名
     */
    AddressHandler get(String handlerName);

    /**
     * 获取下一个 handler
     *
     * @param handlerName handler名
     */
    AddressHandler getNext(String handlerName);

    /**
     * 获取第一个handler
     *
     */
    AddressHandler getHeadHandler();

    /**
     * Matches by AddressHandler.getName, as get, getNext and removeHandler(String) do.
     */
    boolean hasHandler(String handlerName);
}
