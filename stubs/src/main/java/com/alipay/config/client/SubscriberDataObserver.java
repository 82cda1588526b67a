/* Stand-in for the outside config registry client (not served by any registry): the observer of a subscription. */
package com.alipay.config.client;

import java.util.List;

public interface SubscriberDataObserver {

    void handleData(String dataId, List<Object> datas);
}
