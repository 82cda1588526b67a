/*
 * Read-side view of one dataId registration: its zone, identity, server node, attributes and
 * registered/enabled status, plus reset and unregister.
 */
package com.alipay.drm.client.assembly.register.model;

/**
 * 订阅注册关系抽象
 */
public interface Register {

    void reset();

    void unregister();

    String getDataId();

    String getZone();

    String getUUID();

    String getRemoteAddress();

    String getAttribute(String name);

    boolean isRegistered();

    boolean isEnabled();
}
