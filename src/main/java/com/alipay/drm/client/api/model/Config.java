package com.alipay.drm.client.api.model;

/**
 * Values given at registration that override the bean's @DResource: id, application and region.
 * An empty value leaves the annotation's.
 */
public class Config {

    private String id;

    private String appName;

    private String region;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
