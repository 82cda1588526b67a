package com.alipay.drm.client.api.model;

/**
 * Switches read once from the system properties: drm_enabled (true) turns registration on,
 * drm_local_port_enable (false) starts the TR server even when the data server's own channel is
 * up in the cloud mode.
 */
public interface DistributedResourceConstant {

    public static final boolean DRM_ENABLED       = Boolean.parseBoolean(System.getProperty(
                                                      "drm_enabled", "true"));

    public static final boolean LOCAL_PORT_ENABLE = Boolean.parseBoolean(System.getProperty(
                                                      "drm_local_port_enable", "false"));
}
