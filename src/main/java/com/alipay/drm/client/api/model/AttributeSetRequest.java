package com.alipay.drm.client.api.model;

import java.io.Serializable;

/**
 * An update command for a data id over Bolt: "value:L@DRM", or "CMD:version=N:R@DRM" to fetch
 * version N from the data server.
 */
public class AttributeSetRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            dataId;

    private String            value;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
