/* Stand-in for the outside config registry client (not served by any registry): a subscriber. */
package com.alipay.config.client;

/**
 * Its observer gets the data of every publisher of the data id and group, now and on each change.
 */
public interface Subscriber extends Register {

    void setDataObserver(SubscriberDataObserver observer);
}
