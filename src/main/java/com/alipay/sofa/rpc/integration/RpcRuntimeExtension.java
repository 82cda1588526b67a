/*
 * Supplies the runtime with its RPC extensions, keyed by extension type. It pulls three named
 * listeners from the RPC injector and hands the local-registry listener to the shared
 * LocalFileRegistryProcess. It also wraps the server-start listener. The returned map holds two
 * lists: the SofaRuntimeEventListener list has the wrapper and the transmit-init listener, and the
 * AfterProcessExtension list has the shared process instance. Each call builds a fresh map but
 * reconfigures the same singleton.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.slite.extension.AfterProcessExtension;
import com.alipay.slite.extension.SliteRuntimeExtension;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Descrption:rpc扩展类
 */
public class RpcRuntimeExtension implements SliteRuntimeExtension {
    @Override
    public Map<Class, List<Object>> extensionMap() {
        SofaRuntimeEventListener providerServerStartListener =
                GuiceSingleton.getGuice().getInstance(
                        Key.get(SofaRuntimeEventListener.class, Names.named("serverStart")));
        SofaRuntimeEventListener rpcTransmitInitListener = 
                GuiceSingleton.getGuice().getInstance(
                        Key.get(SofaRuntimeEventListener.class, Names.named("transmitInit")));
        SofaRuntimeEventListener localRegistryListener =
                GuiceSingleton.getGuice().getInstance(
                        Key.get(SofaRuntimeEventListener.class, Names.named("localregistryPubfile")));
        // LocalFileRegistryProcess.process calls this listener directly, so it has to be set
        // before the after-process step runs.
        LocalFileRegistryProcess.getInstance().setLocalRegistryListener(localRegistryListener);
        //包装服务提供者启动监听，仅在存在服务组件时启动
        ProviderServerWrapper wrapper = new ProviderServerWrapper(providerServerStartListener);
        List<Object> listeners = new ArrayList<>(2);
        listeners.add(wrapper);
        listeners.add(rpcTransmitInitListener);
        Map<Class, List<Object>> map = new HashMap<>();
        //key定义为类,用以定义下面整个组件通过type用以注册
        map.put(SofaRuntimeEventListener.class, listeners);
        //注册后置处理
        List<Object> afterProcessExtensions = new ArrayList<>();
        afterProcessExtensions.add(LocalFileRegistryProcess.getInstance());
        map.put(AfterProcessExtension.class, afterProcessExtensions);
        return map;
    }
}
