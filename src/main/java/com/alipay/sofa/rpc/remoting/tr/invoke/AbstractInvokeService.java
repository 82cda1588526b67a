/*
 * Shared base for the invocation styles. It holds two JVM-wide remoting clients, both initialised
 * once when the class loads, and picks one per call by the URL's protocol byte. Each subclass
 * invoke follows the same sequence: choose a client, build an InvokeContext carrying the serialize
 * type code, convert the RpcUrl into a remoting Url and call the client. Then, in a finally block,
 * it copies the connection details found in the context into the current tracer log context. The
 * two convenience invoke overloads both funnel into the five-argument invoke, using the all-SOFA
 * serializer.
 */
package com.alipay.sofa.rpc.remoting.tr.invoke;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.common.tracer.tracer.RpcTracer;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.tr.RpcClientAdapter;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.remoting.spi.InvokeService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;

import org.apache.log4j.Logger;

public abstract class AbstractInvokeService implements InvokeService {
    /**
     * Static, so every subclass instance and every call in the JVM shares these two clients and
     * whatever connections they hold.
     */
    static final RpcClient RPC_CLIENT    = new RpcClient();
    static final RpcClient RPC_CLIENT_TR = new RpcClientAdapter();

    static {
        // Runs once at class load, before any subclass can be used; a failure here surfaces as a
        // class initialisation error for every invoke component.
        RPC_CLIENT.init();
        RPC_CLIENT_TR.init();
    }

    protected static final Logger LOGGER = Logger.getLogger(AbstractInvokeService.class);

    /**
     * Returns the TR client for protocol code 13, otherwise the default client.
     *
     * @param protocol protocol code
     * @return client
     */
    public RpcClient getClient(byte protocol) {
        // Any protocol byte other than TR_PROTOCOL, including an unknown one, falls back to the
        // default client rather than failing.
        if (protocol == RpcUrl.TR_PROTOCOL) {
            return RPC_CLIENT_TR;
        }
        return RPC_CLIENT;
    }

    /**
     *
     *
     * @param request      request
     * @param metadata     service metadata
     * @param targetURL    targetURL
     * @param timeout      timeout
     * @throws com.alipay.sofa.rpc.core.exception.SofaRpcException
     */
    @Deprecated
    public Object invoke(RequestBase request, ServiceMetadata metadata, String targetURL,
                         long timeout) throws SofaRpcException {
        // Parses the string form of the address and narrows the long timeout with an int cast
        // before delegating.
        return invoke(request, metadata, RpcUrl.valueOf(targetURL),
            SerializeType.ALL_SOFA_SERIALIZER, (int) timeout);
    }

    /**
     * invoke,即调用远程服务
     *
     * @param request 具体请求
     * @param metadata 服务元数据
     * @param rpcUrl 目标调用地址
     * @param timeout 调用超时时间
     * @throws com.alipay.sofa.rpc.core.exception.SofaRpcException
     */
    public Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, int timeout)
                                                                                                   throws SofaRpcException {
        // Uses the same default serializer as the deprecated overload, so both overloads reach the
        // subclass invoke in the same way.
        return invoke(request, metadata, rpcUrl, SerializeType.ALL_SOFA_SERIALIZER, timeout);
    }

    /**
     * 转化成底层链接使用的URL
     *
     * @param rpcUrl url
     * @return
     */
    protected Url convertToRemotingUrl(RpcUrl rpcUrl) {
        // Connect timeout, connection count, protocol and serialize type are copied so the
        // remoting layer opens connections and codes the call with the caller's settings.
        Url remotingUrl = new Url(rpcUrl.getOriginUrl(), rpcUrl.getHost(), rpcUrl.getPort());
        remotingUrl.setConnectTimeout(rpcUrl.getConnectTimeout());
        remotingUrl.setConnNum(rpcUrl.getConnectNum());
        remotingUrl.setProtocol(rpcUrl.getProtocol());
        remotingUrl.setSerializer(rpcUrl.getSerializeType());
        return remotingUrl;
    }

    /**
     * 创建调用链路调用上下文
     *
     * @param serializeType 序列化类型
     * @return InvokeContext
     */
    protected InvokeContext createInvokeContext(SerializeType serializeType) {
        // A fresh context per call, because tracerContextAfterSent later reads per-connection keys
        // back from it; sharing one between calls would mix their values.
        InvokeContext invokeContext = new InvokeContext();
        // customerSerializer
        invokeContext.put("SerializeType", serializeType.getCode());
        return invokeContext;
    }

    /**
     * 调用完成,获取tracer信息
     *
     * @param invokeContext context
     */
    protected void tracerContextAfterSent(InvokeContext invokeContext) {
        // Null when the caller's try block failed before the context was assigned, so there is
        // nothing to read.
        if (invokeContext == null) {
            return;
        }
        try {
            // Fallbacks: when the context lacks a value, an empty IP and port -1 are still written
            // to the log context.
            String sourceIP = "";
            Integer sourcePort = -1;
            Object localIP = invokeContext.get("bolt.client.local.ip");
            Object localPort = invokeContext.get("bolt.client.local.port");
            Object connCreateTime = invokeContext.get("bolt.client.conn.createtime");
            RpcTracer rpcTracer = TracerFactory.getRpcTracer();
            // When this thread has no log context, nothing is recorded and the values read above
            // are dropped.
            RpcLogContext logContext = (RpcLogContext) rpcTracer.getLogContext();
            if (logContext != null) {
                if (localIP != null) {
                    sourceIP = (String) localIP;
                }
                if (localPort != null) {
                    sourcePort = (Integer) localPort;
                }
                logContext.setClinetIP(sourceIP);
                logContext.setClientPort(sourcePort);

                if (connCreateTime != null) {
                    // The creation time is stored as a Long, narrowed to int and added to the span
                    // already accumulated, so repeated calls in one trace sum up; for example, an
                    // existing 5 plus 12 gives 17.
                    int connCreateSpan = ((Long) connCreateTime).intValue();
                    logContext.setConnEstablishedSpan(logContext.getConnEstablishedSpan() + connCreateSpan);
                }
            }
        } catch (Exception e) {
            // Cast or tracer failures are only logged at debug level, so tracing never turns a
            // finished call into an error.
            LOGGER.debug("调用完毕,获取tracer信息失败!", e);

        }
    }
}
