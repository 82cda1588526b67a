package com.alipay.drm.client.assembly.tr;

import java.io.Serializable;

/**
 * A read of an attribute's current value over TR, sent to the client by the data id.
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
