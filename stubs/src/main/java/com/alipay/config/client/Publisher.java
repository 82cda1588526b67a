package com.alipay.config.client;

/**
 * Stand-in for the config registry client's publisher: each publish replaces this publisher's
 * data under its data id and group.
 */
public interface Publisher<T> extends Register {

    void publish(T data);
}
