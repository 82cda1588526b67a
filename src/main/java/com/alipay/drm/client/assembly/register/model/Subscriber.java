/*
 * Register whose server node and registered flag can be set, and which carries its registration
 * request.
 */
package com.alipay.drm.client.assembly.register.model;

import com.alipay.drm.client.api.model.SubscriberRegReq;

/**
 * 订阅对象
 */
public interface Subscriber extends Register {

    void setRemoteAddress(String remoteAddress);

    void setRegistered(boolean registered);

    SubscriberRegReq getSubscriberRegReq();
}
