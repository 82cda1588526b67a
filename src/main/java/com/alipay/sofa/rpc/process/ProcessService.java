package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;

/**
 * handle plainbeans function
 *
 */
public interface ProcessService {

    /**
     * 注册provider到各协议
     *
     * @param serviceMetadata   ProviderMetadata
     * @throws SofaRpcException 发布运行异常
     */
    void registerProvider(ServiceMetadata serviceMetadata) throws SofaRpcException;

    /**
     * 发布provider到注册中心
     *
     * @param serviceMetadata   ProviderMetadata
     * @throws SofaRpcException 发布运行异常
     */
    void provide(ServiceMetadata serviceMetadata) throws SofaRpcException;

    /**
     * 取消发布provider
     */
    void preUnProvide(ServiceMetadata serviceMetadata, boolean isDynamicModule) throws SofaRpcException;

    /**
     * 服务撤销
     */
    void postUnProvide(ServiceMetadata serviceMetadata, boolean isDynamicModule) throws SofaRpcException;

    /**
     * 订阅服务消费的地址推送信息
     *
     * @param serviceMetadata   ConsumerMetadata
     * @return the object ref.
     * @throws SofaRpcException 发布运行异常
     */
    Object consume(ServiceMetadata serviceMetadata) throws SofaRpcException;

    /**
     * 取消订阅注册中心
     */
    void unConsume(ServiceMetadata serviceMetadata,boolean isDynamicModule) throws SofaRpcException;



}
