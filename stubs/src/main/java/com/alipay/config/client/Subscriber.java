package com.alipay.config.client;

/**
 * Stand-in for the config registry client's subscriber: its observer gets the data of every
 * publisher of the data id and group, now and on each change.
 */
public interface Subscriber extends Register {

    void setDataObserver(SubscriberDataObserver observer);
}
