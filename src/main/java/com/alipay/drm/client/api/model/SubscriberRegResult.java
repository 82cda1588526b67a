/*
 * A serializable bean saying whether registration succeeded, for which data id, with a message.
 */
package com.alipay.drm.client.api.model;

import java.io.Serializable;

/**
 * The data server's answer to a subscriber registration (SubscriberRegReq), over Bolt.
 */
public class SubscriberRegResult implements Serializable {

    /**
     * Kept at 1 so the serialized form stays readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private boolean           result;

    private String            dataId;

    private String            message;

    /**
     * The accessor is getResult, not isResult.
     */
    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
