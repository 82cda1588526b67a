package com.alipay.sofa.rpc.core.response;

import java.io.Serializable;

/**
 * A provider's answer: the method's result (or the exception it threw), or the error message of
 * the RPC layer. A generic reader rebuilds it from its fields errorMsg and appResponse.
 */
public class SofaResponse implements Serializable {

    private static final long serialVersionUID = -4364536436151723421L;

    private String            errorMsg;

    private Object            appResponse;

    public boolean isError() {
        return errorMsg != null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }
}
