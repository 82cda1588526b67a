package com.alipay.config.client;

import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.work.ConfregConnection;

/**
 * Stand-in for the config registry client's publisher registry.
 */
public class PublisherRegistrar {

    public static <T> Publisher<T> register(PublisherRegistration<T> registration) {
        return ConfregConnection.getInstance().addPublisher(registration);
    }

    /** Removes every publisher of the data id in this process; returns how many there were. */
    public static int unRegister(String dataId) {
        return ConfregConnection.getInstance().removePublishers(dataId);
    }
}
