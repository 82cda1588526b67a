/* Stand-in for the outside config registry client (not served by any registry): a publisher. */
package com.alipay.config.client;

/**
 * Each publish replaces this publisher's data under its data id and group.
 */
public interface Publisher<T> extends Register {

    void publish(T data);
}
