/*
 * Keeps at most one config-client subscriber per data id, shared by every caller that subscribes
 * to that id. Repeat subscriptions are counted, so the subscriber is unregistered only when the
 * last caller leaves. Data pushed to the subscriber's observer is turned into a list of strings
 * and passed to the callback given with the first subscription.
 */
package com.alipay.sofa.rpc.registry.sofarouter;

import com.alipay.config.client.Subscriber;
import com.alipay.config.client.SubscriberDataObserver;
import com.alipay.config.client.SubscriberRegistrar;
import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;
import com.alipay.sofa.rpc.registry.spi.sofarouter.SofaRouterSubService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * sofa router subscribe service
 *
 */
public class SofaRouterSubServiceImpl implements SofaRouterSubService {

    private static final String SUBSCRIBER_PREFIX = "SofaRouterSubscriber-";

    /**
     * Instance id cached from the com.alipay.instanceid system property; it is read again on each
     * subscribe until it is non-empty.
     */
    private String dsrInstanceIdName = "";

    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();

    /**
     * Holds counts only for data ids subscribed more than once; a missing entry means a single
     * subscriber.
     */
    private final ConcurrentHashMap<String, AtomicInteger> subscribersNum = new ConcurrentHashMap<String, AtomicInteger>();

    public synchronized void subscribe(String appName, String dataId, final SubscribeCallback callback,
                          String group) {
        // The key depends only on dataId, so calls with a different app name or group for the same
        // dataId share one subscriber.
        String subscriberId = SUBSCRIBER_PREFIX + dataId;
        if (subscribers.containsKey(subscriberId)) {
            // notify the callback about the repeated subscription
            callback.subscribeRepeatNotify();

            AtomicInteger times = subscribersNum.get(subscriberId);
            if (times == null) {
                // The first repeat starts the count at 1 and the increment below lifts it to 2, so
                // after n subscriptions the count is n.
                subscribersNum.putIfAbsent(subscriberId, new AtomicInteger(1));
                times = subscribersNum.get(subscriberId);
            }
            times.getAndIncrement();
            return;
        }
        SubscriberRegistration registration = new SubscriberRegistration(subscriberId, dataId);

        if (!Strings.isNullOrEmpty(appName)) {
            registration.setAppName(appName);
        }
        if (!Strings.isNullOrEmpty(group)) {
            registration.setGroup(group);
        }

        if (Strings.isNullOrEmpty(dsrInstanceIdName)) {
            dsrInstanceIdName = System.getProperty("com.alipay.instanceid");
        }

        if (!Strings.isNullOrEmpty(dsrInstanceIdName)) {
            registration.setInstanceId(dsrInstanceIdName);
        }

        Subscriber subscriber = SubscriberRegistrar
                .register(registration);
        subscriber.setDataObserver(new SubscriberDataObserver() {
            public void handleData(String dataId, List<Object> datas) {
                // The observer captures the first caller's callback; later repeat subscribers are
                // only told of the repeat and never receive data through their own callback.
                handleRegistryData(dataId, datas, callback);
            }
        });
        subscribers.put(subscriberId, subscriber);
    }

    public boolean unSubscribe(String appName, String dataId, String group) {
        String subscriberId = SUBSCRIBER_PREFIX + dataId;
        if (!subscribers.containsKey(subscriberId)) {
            return false;
        } else {
            AtomicInteger times = subscribersNum.get(subscriberId);
            // Example: two subscribes leave a count of 2; the first unSubscribe drops it to 1 and
            // keeps the subscriber, and the second reaches 0 and unregisters it. With a single
            // subscribe there is no count, so it unregisters at once.
            if (times == null || times.decrementAndGet() < 1) {
                SubscriberRegistrar.unRegister(subscribers.get(subscriberId));
                subscribers.remove(subscriberId);
                subscribersNum.remove(subscriberId);
            }
            return true;
        }
    }

    private void handleRegistryData(String dataId, List<Object> datas, SubscribeCallback callback) {
        List<String> groupInfos = new ArrayList<String>();
        if (datas != null) {
            for (Object serviceUrl : datas) {
                // Each element is cast to String, so a non-string entry throws ClassCastException;
                // null data gives the callback an empty list.
                groupInfos.add((String) serviceUrl);
            }
        }
        callback.handleData(dataId, groupInfos);
    }
}
