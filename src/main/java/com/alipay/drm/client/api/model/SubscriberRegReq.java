/*
 * Serializable request model that adds an origin IP to the inherited base info, with equality,
 * hashing and text form taken from the base class.
 */
package com.alipay.drm.client.api.model;

import java.io.Serializable;

/**
 * drm client subscriber 注册请求体类
 *
 */
public class SubscriberRegReq extends BaseInfo implements Serializable {

    private static final long serialVersionUID = -6186844015626799348L;

    private String            originIp         = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails this check and returns false.
        if (!(o instanceof SubscriberRegReq)) {
            return false;
        }
        // Only base fields are compared, so two requests differing only in originIp are equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Matches equals, which also ignores originIp.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "SubscriberRegReq{" + super.toString() + "}";
    }

    public String getOriginIp() {
        return originIp;
    }

    public void setOriginIp(String originIp) {
        this.originIp = originIp;
    }
}
