package com.alipay.config.client;

import java.util.List;

/**
 * Stand-in for the config registry client's observer of a subscription.
 */
public interface SubscriberDataObserver {

    void handleData(String dataId, List<Object> datas);
}
