package com.alipay.config.client;

import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.client.work.ConfregConnection;

/**
 * Stand-in for the config registry client's subscriber registry.
 */
public class SubscriberRegistrar {

    public static Subscriber register(SubscriberRegistration registration) {
        return ConfregConnection.getInstance().addSubscriber(registration);
    }

    public static void unRegister(Subscriber subscriber) {
        ConfregConnection.getInstance().removeSubscriber(subscriber);
    }
}
