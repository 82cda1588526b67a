/*
 * Adapts service metadata to a RegistryService obtained from the Guice injector, and keeps one
 * lazily created instance for the whole process. Publishing and unpublishing walk every exporter
 * protocol in the metadata and send one entry per protocol, keyed by that protocol's unique name.
 * Subscribing and unsubscribing use only the first importer protocol. When the backing service is
 * a ConfregRegistryService, configured virtual host and port values can rewrite the published
 * address before it is sent.
 */
package com.alipay.sofa.rpc.registry.confreg;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.core.registry.RpcRegistry;
import com.alipay.sofa.rpc.core.registry.RpcRegistryCallback;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.ConfregRegistryService;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.alipay.sofa.rpc.remoting.spi.RpcUrlUtil;

import java.util.Map;
import java.util.Properties;

/**
 * Impl about dataserver.
 *
 */
public class ConfregRpcRegistry implements RpcRegistry {
    /**
     * registry name
     */
    public static final String CONFREG_RPC_REGISTRY_NAME  = ConfregRpcRegistry.class.getName();

    private static final Log   LOGGER_REGISTRY            = LogFactory.getLog("RPC-REGISTRY");
    /**
     * registry object
     */
    private static volatile ConfregRpcRegistry confregRpcRegistry  = null;
    /**
     * registry service object
     */
    private RegistryService    registryService;

    private ConfregRpcRegistry() {
        // Resolved once at construction, so every later call goes to this same RegistryService;
        // the global injector has to be usable before the first getConfregRpcRegistryInstance
        // call.
        registryService = GuiceSingleton.getGuice().getInstance(
            RegistryService.class);
    }

    /**
     * 单例模式获取注册中心的工厂
     *
     * @return 注册中心实例
     */
    public static ConfregRpcRegistry getConfregRpcRegistryInstance() {
        if (confregRpcRegistry == null) {
            synchronized (ConfregRpcRegistry.class) {
                // The second check under the class lock stops two threads that both saw null from
                // each building an instance.
                if (confregRpcRegistry == null) {
                    confregRpcRegistry = new ConfregRpcRegistry();
                }
            }
        }
        return confregRpcRegistry;
    }

    /**
     * Get registry name.
     *
     * @return rpc registry name
     */
    @Override
    public String getRpcRegistryName() {
        return CONFREG_RPC_REGISTRY_NAME;
    }

    /**
     * 注册服务
     * @param serviceMetadata 服务配置数据
     */
    public void publish(ServiceMetadata serviceMetadata) {
        // 一次可能发布多个协议的服务
        Map<String, Properties> exporters = serviceMetadata.getExporters();
        for (Map.Entry<String, Properties> entry : exporters.entrySet()) {
            String protocol = entry.getKey();
            // Port and name are looked up per protocol, so one service exported over two protocols
            // yields two separate registry entries.
            int port = serviceMetadata.getPublishPort(protocol);

            String serviceName = serviceMetadata
                    .getUniqueNameProtocol(protocol);

            String serviceData = RpcUrlUtil.getTarget(port,
                    serviceMetadata);

            // Virtual host and port are read on each iteration and applied only for
            // ConfregRegistryService; when neither is set, the address built by RpcUrlUtil is
            // published unchanged.
            String virtualHost = ConfigUtil.getPropertyConfig("rpc_register_virtual_host", null);
            if (registryService instanceof ConfregRegistryService) {
                if (virtualHost != null) {
                    serviceData = serviceData.replaceFirst(NetworkAddressUtil.getLocalIP(), virtualHost);
                }
                String virtualPort = ConfigUtil.getPropertyConfig("rpc_register_virtual_port", null);
                if (virtualPort != null) {
                    // Only the first match of ':' plus the port is swapped: with port 12200 and
                    // rpc_register_virtual_port 8080, the first ':12200' in the address becomes
                    // ':8080'.
                    serviceData = serviceData.replaceFirst(":" + port , ":" + virtualPort);
                }
            }

            registryService.publish(serviceName, serviceData, serviceMetadata);
        }
    }

    /**
     * 取消注册服务
     * @param serviceMetadata 服务配置数据
     * @return 取消服务个数（多协议暴露）
     */
    public int unPublish(ServiceMetadata serviceMetadata) {
        int num = 0;
        // 一次可能取消注册多个协议的服务
        Map<String, Properties> exporters = serviceMetadata.getExporters();
        for (Map.Entry<String, Properties> entry : exporters.entrySet()) {
            String serviceName = serviceMetadata.getUniqueNameProtocol(entry
                    .getKey());
            try {
                // A failure for one protocol is logged under code 00203 and skipped, so the
                // remaining protocols are still unpublished and the returned count sums only what
                // the successful calls returned.
                num += registryService.unPublish(serviceName, serviceMetadata);
            } catch (Exception e) {
                LOGGER_REGISTRY.e(serviceMetadata.getAppName(), "00203",
                        new Object[] {serviceName, e, e.getMessage() });
            }
        }
        return num;
    }

    /**
     * 订阅服务
     * @param serviceMetadata 服务配置
     * @param subscribeCallback 订阅回调
     */
    public void subscribe(ServiceMetadata serviceMetadata,
                          RpcRegistryCallback subscribeCallback) {
        // 一次只可能用到一个协议
        String protocol = serviceMetadata.getImporters().keySet().iterator().next();

        // Only the first importer key is used; an empty importer map makes the iterator call above
        // throw NoSuchElementException before this line is reached.
        String serviceName = serviceMetadata.getUniqueNameProtocol(protocol);

        // The cast throws ClassCastException at run time if the callback is not a
        // SubscribeCallback.
        registryService.subscribe(serviceMetadata.getAppName(), serviceName,
                (SubscribeCallback) subscribeCallback, serviceMetadata.getGroup());
    }

    /**
     * 取消订阅
     * @param serviceMetadata 服务配置
     * @return 取消是否成功
     */
    public boolean unSubscribe(ServiceMetadata serviceMetadata) {
        // 一次只可能用到一个协议
        String protocol = serviceMetadata.getImporters().keySet().iterator().next();
        String serviceName = serviceMetadata.getUniqueNameProtocol(protocol);

        // Returns whatever the registry service reports; unlike subscribe, no app name is passed
        // on here.
        return registryService.unSubscribe(serviceName, serviceMetadata.getGroup());
    }

}
