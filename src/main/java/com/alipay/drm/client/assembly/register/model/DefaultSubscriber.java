/*
 * Holds one subscription request together with the state the register check task in RegisterClient
 * reads: whether the server confirmed it, which server node it is bound to, and whether it is
 * enabled. RegisterClient creates it unregistered and enabled, and skips it on a check only when
 * it is registered, enabled and bound to the current node. Identity rests on the request alone, so
 * the flags and the address can change without affecting equality.
 */
package com.alipay.drm.client.assembly.register.model;

import com.alipay.drm.client.api.model.SubscriberRegReq;

/**
 * 默认订阅对象
 */
public class DefaultSubscriber implements Subscriber {

    /**
     * The request alone decides equals and hashCode.
     */
    private SubscriberRegReq subscriberRegReq;

    /**
     * Null until setRemoteAddress is called, and the check task's equals test against the current
     * node name is then false, so the subscriber is resent.
     */
    private String           remoteAddress;

    /**
     * Set true only through setRegistered. A false value makes the check task resend the request
     * on its next run.
     */
    private boolean          registered;

    private boolean          enabled;

    /**
     * Starts unregistered and enabled. A null request is rejected.
     */
    public DefaultSubscriber(SubscriberRegReq subscriberRegReq) {
        this.registered = false;
        this.enabled = true;
        if (null == subscriberRegReq) {
            throw new IllegalArgumentException("订阅信息不可为空");
        }
        this.subscriberRegReq = subscriberRegReq;
    }

    /**
     * Keeps the enabled flag and clears only the registered flag, so the subscriber is resent.
     */
    @Override
    public void reset() {
        this.registered = false;
    }

    /**
     * Clears both flags.
     */
    @Override
    public void unregister() {
        // The check task skips only enabled subscribers, so after this it resends the request
        // while the subscriber stays in RegisterClient's map.
        this.registered = false;
        this.enabled = false;
    }

    @Override
    public String getDataId() {
        return subscriberRegReq.getDataId();
    }

    @Override
    public String getZone() {
        return subscriberRegReq.getZone();
    }

    @Override
    public String getUUID() {
        return subscriberRegReq.getUuid();
    }

    @Override
    public String getAttribute(String name) {
        // Returns null when the request has no attribute map.
        return null == subscriberRegReq.getAttributes() ? null : subscriberRegReq.getAttributes().get(name);
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public SubscriberRegReq getSubscriberRegReq() {
        return subscriberRegReq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultSubscriber)) {
            return false;
        }

        DefaultSubscriber that = (DefaultSubscriber) o;

        // Flags and remote address are left out, so a reset or rebound subscriber still equals its
        // earlier state.
        return subscriberRegReq != null ? subscriberRegReq.equals(that.subscriberRegReq)
            : that.subscriberRegReq == null;
    }

    @Override
    public int hashCode() {
        return subscriberRegReq != null ? subscriberRegReq.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DefaultSubscriber{" +
                "subscriberRegReq=" + subscriberRegReq +
                ", remoteAddress='" + remoteAddress + '\'' +
                ", registed=" + registered +
                ", enabled=" + enabled +
                '}';
    }
}
