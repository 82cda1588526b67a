package com.alipay.config.client.registration;

/**
 * Stand-in for the config registry client's subscriber registration: the data id and group it subscribes to.
 */
public class SubscriberRegistration extends Registration {

    public SubscriberRegistration(String name, String dataId) {
        super(name, dataId);
    }
}
