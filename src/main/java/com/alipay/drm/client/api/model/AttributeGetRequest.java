package com.alipay.drm.client.api.model;

import java.io.Serializable;

/**
 * A read of an attribute's current value over Bolt, sent to the client by the data id.
 */
public class AttributeGetRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            dataId;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
