package com.alipay.drm.client.assembly.tr;

/**
 * A read of an attribute's current value over TR, as over Bolt, sent to the client by the data id.
 */
public class AttributeGetRequest extends com.alipay.drm.client.api.model.AttributeGetRequest {

    private static final long serialVersionUID = 1L;
}
