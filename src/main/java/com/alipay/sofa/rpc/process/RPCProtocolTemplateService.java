package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;

import java.lang.reflect.Method;

/**
 * 远程调用服务模板服务
 */
public interface RPCProtocolTemplateService {

    /**
     * 服务发布
     *
     * @param metadata 服务元数据
     * @throws SofaRpcException 服务发布失败异常
     */
    void registerProvider(String protocol,ServiceMetadata metadata) throws SofaRpcException;

    /**
     * 服务取消发布
     *
     * @param metadata 服务元数据
     * @throws SofaRpcException 服务取消发布失败异常
     */
    void unregisterProvider(String protocol,ServiceMetadata metadata) throws SofaRpcException;

    /**
     * 获取发布端口
     *
     * @param protocol 协议
     * @param appName  应用名
     */
    int getPublishPort(String protocol, String appName);

    /**
     * 服务调用
     *
     * @param metadata   服务元数据
     * @param method      方法
     * @param args       方法参数
     * @return 方法返回值
     * @throws Throwable 服务调用失败异常
     */
    @Deprecated
    Object invoke(String protocol,ServiceMetadata metadata, Method method, Object[] args) throws Throwable;

    /**
     * 服务调用
     *
     * @param metadata    服务元数据
     * @param method      方法
     * @param args       方法参数
     * @return 方法返回值
     * @throws Throwable 服务调用失败异常
     */

    Object invoke(String protocol, ServiceMetadata metadata, Method method, String methodName , String[] argTypes,Object[] args) throws Throwable;

    /**
     * 服务调用
     *
     * @param metadata    服务元数据
     * @param method      方法
     * @param args       方法参数
     * @return 方法返回值
     * @throws Throwable 服务调用失败异常
     */
    Object invoke(String protocol, ServiceMetadata metadata, Method method, String methodName, String[] argTypes, Object[] args, SerializeFactoryType serializeFactoryType, GenericContext genericContext) throws Throwable;

}
