/* Stand-in for the outside config registry client (not served by any registry): a publisher registration. */
package com.alipay.config.client.registration;

/**
 * The data id and group it publishes under.
 */
public class PublisherRegistration<T> extends Registration {

    public PublisherRegistration(String name, String dataId) {
        super(name, dataId);
    }
}
