package com.alipay.config.client.registration;

/**
 * Stand-in for the config registry client's publisher registration: the data id and group it publishes under.
 */
public class PublisherRegistration<T> extends Registration {

    public PublisherRegistration(String name, String dataId) {
        super(name, dataId);
    }
}
