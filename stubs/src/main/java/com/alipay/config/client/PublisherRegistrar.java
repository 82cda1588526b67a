/* Stand-in for the outside config registry client (not served by any registry): the publisher registry. */
package com.alipay.config.client;

import com.alipay.config.client.registration.PublisherRegistration;
import com.alipay.config.client.work.ConfregConnection;

public class PublisherRegistrar {

    public static <T> Publisher<T> register(PublisherRegistration<T> registration) {
        return ConfregConnection.getInstance().addPublisher(registration);
    }

    /** Removes every publisher of the data id in this process; returns how many there were. */
    public static int unRegister(String dataId) {
        return ConfregConnection.getInstance().removePublishers(dataId);
    }
}
