package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

/**
 *  SOFA RPC 服务端约定的协议<br>
 *  RPCProtocolService 是一个单例接口实现，唯一标识是通过 {@link #getType()} 方法返回的惟一码 <br>
 * 不同协议有不同实现，他们都需要实现该接口的这些方法，可以比较该接口和实现来阅读细节
 */
public interface RPCProtocolService {

    /**
     * 初始化和启动服务
     * register provider and start server
     * @param metadata server metadata
     * @throws SofaRpcException sofa exception
     */
    void registerProvider(ServiceMetadata metadata) throws SofaRpcException;

    /**
     * 注销服务
     * stop server and unRegister to registry.
     *
     * @param meta metadata
     * @throws SofaRpcException rpc runtime exception
     */
    void unregisterProvider(ServiceMetadata meta) throws SofaRpcException;

    /**
     * 端口发布
     * @param appName application name
     * @return port
     */
    int getPublishPort(String appName);

    /**
     * 是否需要目标地址
     * @param metadata metadata
     * @param request request
     * @return is need
     */
    boolean isNeedTarget(ServiceMetadata metadata, RequestBase request);

    /**
     * 验证指定的调用地址
     */
    boolean validTarget(String targetURL);

    /**
     * 发起调用，有返回值
     * @param request request
     * @param metadata metadata
     * @param targetUrl target
     * @throws SofaRpcException sofa exception
     * @return Object
     */
    Object invoke(RequestBase request, ServiceMetadata metadata, String targetUrl)
            throws SofaRpcException;

    /**
     * 发起调用，有返回值
     * @param request invoke request
     * @param metadata service metadata
     * @param rpcUrl target url
     * @return target object
     * @throws SofaRpcException during invoking
     */
    Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl)
            throws SofaRpcException;

    /**
     * Invoke provider method by request, metadata and target url with codec and generic context.
     * 发起调用，有返回值
     *
     * @param request invoke request
     * @param metadata service metadata
     * @param rpcUrl target url
     * @param codec codec
     * @param genericContext generic context
     * @return target object
     * @throws SofaRpcException during invoking
     */
    Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, SerializeType codec,
                  GenericContext genericContext) throws SofaRpcException;

    /**
     * 获取类型
     * @return type
     */
    String getType();
}
