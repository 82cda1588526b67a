package com.alipay.config.client;

/**
 * Stand-in for the config registry client's common type of publishers and subscribers.
 */
public interface Register {
}
