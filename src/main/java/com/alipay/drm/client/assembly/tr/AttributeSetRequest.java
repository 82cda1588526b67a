package com.alipay.drm.client.assembly.tr;

/**
 * An update command for a data id over TR, as over Bolt: "value:L@DRM", or "CMD:version=N:R@DRM"
 * to fetch version N from the data server.
 */
public class AttributeSetRequest extends com.alipay.drm.client.api.model.AttributeSetRequest {

    private static final long serialVersionUID = 1L;
}
