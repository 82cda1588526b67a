/* Stand-in for the outside config registry client (not served by any registry): the subscriber registry. */
package com.alipay.config.client;

import com.alipay.config.client.registration.SubscriberRegistration;
import com.alipay.config.client.work.ConfregConnection;

public class SubscriberRegistrar {

    public static Subscriber register(SubscriberRegistration registration) {
        return ConfregConnection.getInstance().addSubscriber(registration);
    }

    public static void unRegister(Subscriber subscriber) {
        ConfregConnection.getInstance().removeSubscriber(subscriber);
    }
}
