package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

/**
 * 底层远程调用在某个协议下的实现<br>
 * InvokeService 是一个单例接口实现，唯一标识是通过 {@link #getKey()} 方法返回的惟一码 <br>
 * 不同协议有不同实现，他们都需要实现该接口的这些方法，可以比较该接口和实现来阅读细节
 */
public interface InvokeService {
    /**
     * Shared mode constant with the value "SYNC". As an interface field it is implicitly public
     * static final, so every implementation and caller reads this one string.
     */
    String INVOKE_REMOTE_SYNC = "SYNC";

    /**
     * 本引擎组件的唯一命名空间： 前缀+应用+对象
     *
     * @return this engine's unique namespace
     */
    String getKey();

    /**
     * Invoke and get response. 发起调用，有返回值
     *
     * @param requestBase      请求对象
     * @param metadata         服务端元数据信息
     * @param url              调用的URL
     * @param timeoutInMSecond timeout in milliseconds
     * @return response object
     * @throws SofaRpcException sofa exception
     */
    Object invoke(RequestBase requestBase, ServiceMetadata metadata, RpcUrl url, int timeoutInMSecond)
        throws SofaRpcException;

    /**
     * Invoke and get response. 发起调用，有返回值
     *
     * @param requestBase      请求对象
     * @param metadata         服务端元数据信息
     * @param url              调用的URL
     * @param codec            序列化方式
     * @param timeoutInMSecond timeout in milliseconds
     * @return response object
     * @throws SofaRpcException sofa exception
     */
    Object invoke(RequestBase requestBase, ServiceMetadata metadata, RpcUrl url, SerializeType codec,
                  int timeoutInMSecond) throws SofaRpcException;

    /**
     * Invoke and get response. 发起调用，有返回值
     *
     * @param requestBase      请求对象
     * @param metadata         服务端元数据信息
     * @param target           the remote connectable url
     * @param timeoutInMSecond timeout in milliseconds
     * @return response object
     * @throws SofaRpcException sofaExp
     * @deprecated use the {@link RpcUrl} based invoke methods
     */
    @Deprecated
    Object invoke(RequestBase requestBase, ServiceMetadata metadata, String target, long timeoutInMSecond)
        throws SofaRpcException;

    /**
     * 是否需要指定的调用地址
     *
     * @return true if transmit targetURL to the remote listener when invoke; false otherwise.
     */
    boolean isNeedTargetURL();
}
