/*
 * Collects published service data in memory and writes it out through FileAddressUtils when the
 * application-started runtime event arrives. publish is the only way entries are added, and
 * unPublish, subscribe and unSubscribe change nothing, so the write covers every service name
 * published up to that point.
 */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.util.FileAddressUtils;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 本地文件的注册中心实现
 */
@Singleton
public class LocalFileRegistryService implements RegistryService,SofaRuntimeEventListener {
    /**
     * Shared static instance: the registry service (RegistryServiceProvider) and the listener
     * named "localregistryPubfile" (ConfregRegistryModule) are this one object.
     */
    private static final LocalFileRegistryService instance = new LocalFileRegistryService();
    /**
     * Maps each service name to the data from its first publish.
     */
    private final ConcurrentMap<String, String> serviceRegistered = new ConcurrentHashMap<String, String>();

    /**
     * singleton
     */
    private LocalFileRegistryService() {
    }

    public static LocalFileRegistryService getInstance() {
        return instance;
    }

    /**
     * @see RegistryService#publish(String, String,ServiceMetadata)
     */
    @Override
    public void publish(String serviceName, String serviceData, ServiceMetadata serviceMetadata) {
        // putIfAbsent keeps the first data: a later publish of the same name with different data
        // is ignored.
        serviceRegistered.putIfAbsent(serviceName, serviceData);
    }


    /**
     * @see RegistryService#unPublish(String,ServiceMetadata)
     */
    @Override
    public int unPublish(String serviceName, ServiceMetadata serviceMetadata) {
        // Nothing is removed, so an unpublished service stays in what handleEvent writes; the
        // returned count is always 0.
        return 0;
    }

    /**
     * @see RegistryService#subscribe(String,String,SubscribeCallback,String)
     */
    @Override
    public void subscribe(String appName, String serviceName, final SubscribeCallback callback, String group) {

    }

    /**
     * No-op.
     */
    public void subscribe(String serviceName, SubscribeCallback callback, String group) {
    }

    /**
     * @see RegistryService#unSubscribe(String,String)
     */
    @Override
    public boolean unSubscribe(String serviceName, String group) {
        // Always false, as no subscription is kept.
        return false;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public boolean support(SofaRuntimeEvent event) {
        // Only application-started events pass this filter into handleEvent through the runtime.
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    /**
     * Also called with a null event (LocalFileRegistryProcess): then the file is the one of the
     * process-wide settings.
     */
    @Override
    public void handleEvent(SofaRuntimeEvent event) {
        // The app name is taken from the event's runtime context when both exist and is null
        // otherwise; the live map is passed rather than a copy.
        FileAddressUtils.writeServices(event == null || event.sofaRuntimeContext == null ? null
            : event.sofaRuntimeContext.getAppName(), serviceRegistered);
    }
}
