/*
 * Publishes and subscribes RPC services through the confreg client, using one eagerly created
 * shared instance. publish and unPublish run every registered RegistryServiceHook before and after
 * the client call. An optional ComponentPublishService can veto the client call itself while the
 * hooks still run. subscribe keeps one client Subscriber per service name in subscribers and
 * counts repeat subscriptions in subscribersNum, and unSubscribe releases the Subscriber only when
 * that count runs out. Data pushed for a subscription flows from the client observer through
 * handleRegistryData and formatTargetURL into the caller's SubscribeCallback.
 */
package com.alipay.sofa.rpc.registry;

import com.alipay.config.client.Publisher;
import com.alipay.config.client.PublisherRegistrar;
import com.alipay.config.client.Register;
import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.util.ConfigUtil;
import com.alipay.sofa.rpc.core.util.SofaConstants;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.rpc.registry.spi.RegistryService;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The implement of {@link RegistryService} for confreg client
 */
public class ConfregRegistryService implements RegistryService {

    /** Logger */
    private static final Log                        LOGGER          = LogFactory
                                                                        .getLog(ConfregRegistryService.class);
    /**
     * Registry-event logger: publish writes its messages to both loggers, while unPublish and
     * subscribe log their progress only here.
     */
    private static final Log                        LOGGER_REGISTRY = LogFactory
                                                                        .getLog("RPC-REGISTRY");

    /**
     * These prefixes turn a service name into the client registration id, so there is one id per
     * service name whatever the app name or group; subscribe and unSubscribe rebuild the id the
     * same way to find the stored Subscriber.
     */
    private static final String                     PUBLISHER_PREFIX                  = "SofaProvider-";
    private static final String                     SUBSCRIBER_PREFIX                 = "SofaSubscriber-";

    /** whether ignore register or not */
    private static final boolean                    RPC_REGISTER_CONFREG_IGNORE       = ConfigUtil
                                                                                          .isRpcRegisterConfregIgnore();

    /**
     * Keyed by SUBSCRIBER_PREFIX plus the service name; an entry exists from the end of a first
     * subscribe until the unSubscribe that releases it.
     */
    private final Map<String, Subscriber>           subscribers       = new ConcurrentHashMap<String, Subscriber>();
    /**
     * Counts subscribe calls per subscriber id, but an entry is only created on the first repeat:
     * after two subscribes the value is 2, and after a single subscribe there is no entry, which
     * unSubscribe treats as one.
     */
    private final ConcurrentHashMap<String, AtomicInteger> subscribersNum = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Replaced wholesale by setRegistryServiceHooks; each publish, unPublish, subscribe and
     * unSubscribe iterates whatever set is current at that moment.
     */
    private Set<RegistryServiceHook>                registryServiceHooks = new HashSet<RegistryServiceHook>();

    private static final ConfregRegistryService     instance        = new ConfregRegistryService();
    /**
     * Null means the client calls in publish and unPublish are not vetoed.
     */
    private ComponentPublishService                 componentPublishService;

    /**
     * singleton
     */
    private ConfregRegistryService() {
    }

    /**
     * getInstance
     * 
     * @return ConfregRegistryService
     */
    public static ConfregRegistryService getInstance() {
        return instance;
    }

    /**
     * @see RegistryService#publish(String, String,ServiceMetadata)
     */
    @Override
    public void publish(String serviceName, final String serviceData, ServiceMetadata serviceMetadata) {
        String appName = serviceMetadata.getAppName();
        String group = serviceMetadata.getGroup();

        // When the ignore setting is on, publish returns before any hook runs, so neither
        // beforePublish nor afterPublish sees the service.
        if (RPC_REGISTER_CONFREG_IGNORE) {
            LOGGER.il(appName, "00208");
            return;
        }
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            registryServiceHook.beforePublish(appName, serviceName, serviceData, group);
        }
        boolean needPublish = true;
        if (componentPublishService != null) {
            // The decision is made per service with the full metadata; unPublish instead asks the
            // app-wide needPublishInterface.
            needPublish = componentPublishService.needPublishSingleInterface(appName,serviceMetadata);
        }
        if (needPublish) {
            LOGGER.il(appName, "00205", serviceName);

            // publish to proxy by serviceName
            String cs_publisherId = PUBLISHER_PREFIX + serviceName;
            // The registration id and data id both come from the service name; appName, group and
            // instance id are set only when non-empty, otherwise the client defaults stay in
            // place.
            PublisherRegistration<String> cs_registration = new PublisherRegistration<String>(
                    cs_publisherId, serviceName);
            if (!Strings.isNullOrEmpty(appName)) {
                cs_registration.setAppName(appName);
            }
            if (!Strings.isNullOrEmpty(group)) {
                cs_registration.setGroup(group);
            }
            if (!Strings.isNullOrEmpty(SofaConstants.DSR_INSTANCE_ID_NAME)) {
                cs_registration.setInstanceId(SofaConstants.DSR_INSTANCE_ID_NAME);
            }

            // Registers with the client and pushes serviceData through the returned Publisher.
            Publisher<String> cs_publisher = PublisherRegistrar.register(cs_registration);
            cs_publisher.publish(serviceData);
            LOGGER.il(appName, "00206", serviceName);
            LOGGER_REGISTRY.il(appName, "00201", serviceName);
        }
        // After-hooks run even when the component vetoed the client publish.
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            registryServiceHook.afterPublish(appName, serviceName, serviceData, group);
        }
    }

    /**
     * @see RegistryService#unPublish(String,ServiceMetadata)
     */
    @Override
    public int unPublish(String serviceName, ServiceMetadata serviceMetadata) {
        String appName = serviceMetadata.getAppName();
        String group = serviceMetadata.getGroup();
        // The result adds up the hook return values and the client's unregister count; for
        // example, hooks returning 1 and 0 plus a client count of 2 give 3.
        int count = 0;
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            count += registryServiceHook.beforeUnPublish(appName, serviceName, group);
        }
        boolean isPublished = true;
        if (componentPublishService != null) {
            isPublished = componentPublishService.needPublishInterface(appName);
        }
        if (isPublished) {
            // unpublish to proxy
            int tempCount = PublisherRegistrar.unRegister(serviceName);
            count += tempCount;
            LOGGER_REGISTRY.il(appName, "00203", serviceName, tempCount);
        }
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            count += registryServiceHook.afterUnPublish(appName, serviceName, group);
        }
        return count;
    }

    /**
     * @see RegistryService#subscribe(String,String,SubscribeCallback,String)
     */
    @Override
    public synchronized void subscribe(String appName, String serviceName, final SubscribeCallback callback, String group) {
        // The method is synchronized so that the containsKey check and the later put cannot
        // interleave between two subscribe calls.
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            registryServiceHook.beforeSubscribe(appName, serviceName, callback, group);
        }
        String cs_subscriberId = SUBSCRIBER_PREFIX + serviceName;
        // A repeat subscription for the same service name is not sent to the client: the new
        // callback only gets subscribeRepeatNotify and is not attached to the existing Subscriber,
        // and only the count rises.
        if (subscribers.containsKey(cs_subscriberId)) {
            callback.subscribeRepeatNotify();
            AtomicInteger times = subscribersNum.get(cs_subscriberId);
            // On the first repeat no counter exists yet, so it starts at 1 for the original
            // subscription and the increment makes it 2; putIfAbsent followed by a re-read keeps
            // whichever instance ended up stored.
            if (times == null) {
                subscribersNum.putIfAbsent(cs_subscriberId, new AtomicInteger(1));
                times = subscribersNum.get(cs_subscriberId);
            }
            times.getAndIncrement();
            return;
        }
        SubscriberRegistration cs_registration = new SubscriberRegistration(cs_subscriberId,
            serviceName);
        if (!Strings.isNullOrEmpty(appName)) {
            cs_registration.setAppName(appName);
        }

        if (!Strings.isNullOrEmpty(group)) {
            cs_registration.setGroup(group);
        }

        if (!Strings.isNullOrEmpty(SofaConstants.DSR_INSTANCE_ID_NAME)) {
            cs_registration.setInstanceId(SofaConstants.DSR_INSTANCE_ID_NAME);
        }
        LOGGER_REGISTRY.i(appName, "00219", serviceName);
        
        Subscriber cs_subscriber = SubscriberRegistrar.register(cs_registration);
        // The observer is set after registration, and pushed data reaches only this call's
        // callback.
        cs_subscriber.setDataObserver(new SubscriberDataObserver() {

            public void handleData(String dataId, List<Object> datas) {
                handleRegistryData(dataId, datas, callback);
            }
        });
        
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            registryServiceHook.afterSubscribe(appName, serviceName, callback, group);
        }
        
        // Stored last, after the hooks, so containsKey in later subscribe or unSubscribe calls
        // sees only fully set-up subscriptions.
        subscribers.put(cs_subscriberId, cs_subscriber);
    }

    private void handleRegistryData(final String dataId, final List<Object> datas,
                                    SubscribeCallback callback) {

        List<String> urls = new ArrayList<String>();
        // A null list still reaches the callback as an empty list; each element is cast to String,
        // so a non-String entry throws ClassCastException.
        if (null != datas) {
            for (final Object serviceUrl : datas) {
                urls.add(formatTargetURL((String) serviceUrl));
            }
        }

        callback.handleData(dataId, urls);
    }

    /**
     * Order matters: "hessian2" is replaced before its prefix "hessian", so "codec=hessian2"
     * becomes "codec=4", whereas swapping the two lines would yield "codec=12". Every occurrence
     * is replaced, and null or empty input is returned unchanged.
     */
    public static String formatTargetURL(String targetURL) {
        if(Strings.isNullOrEmpty(targetURL)){
            return targetURL;
        }
        targetURL = targetURL.replace("hessian2", "4");
        targetURL = targetURL.replace("hessian", "1");
        return targetURL;
    }

    /**
     * Subscribes without an application name.
     */
    @Deprecated
    public void subscribe(String serviceName, SubscribeCallback callback, String group) {
        // Delegates with a null app name, so no app name is set on the registration.
        subscribe(null, serviceName, callback, group);
    }

    /**
     * @see RegistryService#unSubscribe(String,String)
     */
    @Override
    public boolean unSubscribe(String serviceName, String group) {
        // beforeUnSubscribe runs on every call, even for a service that was never subscribed,
        // while afterUnSubscribe runs only when the Subscriber is finally released.
        for (RegistryServiceHook registryServiceHook : registryServiceHooks){
            registryServiceHook.beforeUnSubscribe(serviceName, group);
        }
        String cs_subscriberId = SUBSCRIBER_PREFIX + serviceName;
        if (!subscribers.containsKey(cs_subscriberId)) {
            return false;
        }
        AtomicInteger times = subscribersNum.get(cs_subscriberId);
        // With a counter of 2 from two subscribes, the first unSubscribe leaves 1 and keeps the
        // Subscriber, and the second reaches 0 and releases it; with no counter, a single call
        // releases it.
        if (times == null || times.decrementAndGet() < 1) {
            // unsubscribe to proxy
            SubscriberRegistrar.unRegister(subscribers.get(cs_subscriberId));
            subscribers.remove(cs_subscriberId);
            subscribersNum.remove(cs_subscriberId);
            for (RegistryServiceHook registryServiceHook : registryServiceHooks){
                registryServiceHook.afterUnSubscribe(serviceName, group);
            }
        }
        // True whenever a subscription existed, whether or not this call released it.
        return true;
    }

    public Set<RegistryServiceHook> getRegistryServiceHooks() {
        return registryServiceHooks;
    }

    public void setRegistryServiceHooks(Set<RegistryServiceHook> registryServiceHooks) {
        // The set is stored as given, and getRegistryServiceHooks hands back that same set.
        this.registryServiceHooks = registryServiceHooks;
    }

    public ComponentPublishService getComponentPublishService() {
        return componentPublishService;
    }

    public void setComponentPublishService(ComponentPublishService componentPublishService) {
        this.componentPublishService = componentPublishService;
    }
}
