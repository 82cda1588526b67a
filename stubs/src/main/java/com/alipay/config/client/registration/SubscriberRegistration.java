/* Stand-in for the outside config registry client (not served by any registry): a subscriber registration. */
package com.alipay.config.client.registration;

/**
 * The data id and group it subscribes to.
 */
public class SubscriberRegistration extends Registration {

    public SubscriberRegistration(String name, String dataId) {
        super(name, dataId);
    }
}
