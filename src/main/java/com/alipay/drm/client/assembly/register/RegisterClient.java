/*
 * Keeps one subscriber per dataId and sends each one's registration request to the server as a
 * oneway call. A background check task resends any subscriber that is not registered, not enabled,
 * or tied to a server node other than the current one. register(dataId) builds the request from
 * the pool's zone, uuid and instance id, stores the subscriber and then sends it.
 * register(Subscriber) adds signing attributes when credentials are available. The subscriber map
 * is shared with metrics and with the single check thread.
 */
package com.alipay.drm.client.assembly.register;

import com.alipay.drm.client.api.model.SubscriberRegReq;
import com.alipay.drm.client.assembly.register.model.DefaultSubscriber;
import com.alipay.drm.client.assembly.register.model.Register;
import com.alipay.drm.client.assembly.register.model.Subscriber;
import com.alipay.drm.client.data.ZdrmdataAddressPool;
import com.alipay.drm.client.logger.DrmLogger;
import com.alipay.drm.client.remoting.address.ServerInfo;
import com.alipay.drm.client.remoting.address.ServerListManager;
import com.alipay.drm.client.remoting.client.ClientManager;
import com.alipay.drm.client.util.MetricsUtil;
import com.alipay.sofa.cloud.auth.BasicCredentials;
import com.alipay.sofa.cloud.auth.Credentials;
import com.alipay.sofa.cloud.auth.HmacSHA256Signer;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 订阅关系注册Client
 */
public class RegisterClient {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile RegisterClient instance;

    /**
     * Keyed by dataId, so a later register of the same dataId replaces the entry. This same map is
     * passed to metrics registration. Read by the result processor's thread too.
     */
    private Map<String, Subscriber> subscribers;

    private ScheduledExecutorService executorService;

    private static final Charset                                           DEFAULT_CHARSET     = Charset.forName("UTF-8");

    private RegisterClient() {
        this.subscribers = new ConcurrentHashMap<String, Subscriber>();
        // register local subscribers data to metrics
        MetricsUtil.registerZdrmdataSubscriber(this.subscribers);

        // One daemon thread, so the periodic check never keeps the JVM alive on its own.
        executorService = new ScheduledThreadPoolExecutor(1,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    thread.setName(r.getClass().getName());
                    return thread;
                }
            });
        // The first check runs 30 seconds after construction, then 30 seconds after each run ends;
        // with fixed delay and one thread, runs never overlap.
        executorService.scheduleWithFixedDelay(new RegisterCheckTask(), 30, 30, TimeUnit.SECONDS);
    }

    public static RegisterClient getInstance() {
        if (null == instance) {
            synchronized (RegisterClient.class) {
                if (null == instance) {
                    instance = new RegisterClient();
                }
            }
        }
        return instance;
    }

    /**
     * The subscriber is stored before it is sent, so that the server's result finds it, and even
     * if sending fails, because send errors are only logged. Its registered flag starts false, so
     * the check task resends it.
     */
    public void register(String dataId) {
        SubscriberRegReq req = new SubscriberRegReq();
        req.setDataId(dataId);
        req.setZone(ZdrmdataAddressPool.getDrmClientZone());
        req.setUuid(ZdrmdataAddressPool.getUuid());
        req.setInstanceId(ZdrmdataAddressPool.getAntcloudInstanceId());
        Subscriber subscriber = new DefaultSubscriber(req);
        subscribers.put(dataId, subscriber);
        register(subscriber);
    }

    public void register(Subscriber subscriber) {
        try {
            SubscriberRegReq req = subscriber.getSubscriberRegReq();

            String accessKey = ZdrmdataAddressPool.getAccessKey();
            String secretKey = ZdrmdataAddressPool.getSecretKey();

            // Signing happens only when the access key, secret key and instance id are all
            // non-null; otherwise the request is sent unsigned.
            if (null != accessKey && null != secretKey && null != req.getInstanceId()) {
                req.putAttribute("!AccessKey", ZdrmdataAddressPool.getAccessKey());
                req.putAttribute("!Algorithm", "HmacSHA256");
                Credentials credentials = new BasicCredentials(ZdrmdataAddressPool.getAccessKey(), ZdrmdataAddressPool.getSecretKey());
                // timestamp aligned down to a multiple of the cache time
                long    timestamp = (System.currentTimeMillis()/ZdrmdataAddressPool.getCacheTime())*ZdrmdataAddressPool.getCacheTime();
                req.putAttribute("!Timestamp", String.valueOf(timestamp));
                // The signed bytes are the instance id followed by the decimal timestamp, encoded
                // as UTF-8, so the server can rebuild them from the attributes above.
                String signature = HmacSHA256Signer.INSTANCE.sign((req.getInstanceId()+timestamp).getBytes(DEFAULT_CHARSET), credentials);
                req.putAttribute("!Signature", signature);
            }

            // Oneway sends without waiting for a reply, so success here means only that the
            // request was handed off.
            ClientManager.getInstance().oneway(req);
            DrmLogger.log_monitor.info("[register] try regist to server, zone: "
                                       + req.getZone() + " dataId: " + req.getDataId() + " instanceId:" + req.getInstanceId());
        } catch (Exception e) {
            DrmLogger.log_monitor.error("[register] request error, subscriber: " + subscriber, e);
        }
    }

    /**
     * Calls reset on every stored subscriber; nothing is sent to the server here.
     */
    public void reset() {
        for(Subscriber subscriber: subscribers.values()) {
            subscriber.reset();
            DrmLogger.log_monitor.info("[register] reset register success, zone: "
                                       + subscriber.getZone() + " dataId: " + subscriber.getDataId());
        }
    }

    public boolean containsDataId(String dataId) {
        return subscribers.containsKey(dataId);
    }

    public Register getSubscriber(String dataId) {
        return subscribers.get(dataId);
    }

    /**
     * Only removes the local entry, which also stops the check task from resending it; no request
     * goes to the server.
     */
    public void unregisterSubscriber(String dataId) {
        subscribers.remove(dataId);
    }

    public class RegisterCheckTask implements Runnable {

        @Override
        public void run() {
            try {
                // The whole run is skipped until the address pool is initialized and a server is
                // available.
                if (!ZdrmdataAddressPool.isInited() || !ZdrmdataAddressPool.isServerAvailable()) {
                    return;
                }

                ServerInfo serverInfo = ServerListManager.getInstance().getServerInfo();
                if (null == serverInfo) {
                    return;
                }

                // The current server's node name is compared with each subscriber's recorded
                // remote address below.
                String remoteAddress = serverInfo.getNodeName();

                for (Subscriber subscriber : subscribers.values()) {
                    try {
                        // A subscriber is skipped only when it is registered, enabled and bound to
                        // the current node. If any of these fails, for example because the current
                        // server node has changed, it is sent again.
                        if (null == subscriber || (subscriber.isRegistered() && subscriber.isEnabled() && remoteAddress.equals(subscriber.getRemoteAddress()))) {
                            continue;
                        }

                        register(subscriber);
                    } catch (Exception e) {
                        DrmLogger.log_monitor.error("[register] check register status error, " + subscriber, e);
                    }
                }
            } catch (Throwable e) {
                DrmLogger.log_monitor.error("[register] check register catch throwable exception", e);
            }
        }
    }
}
