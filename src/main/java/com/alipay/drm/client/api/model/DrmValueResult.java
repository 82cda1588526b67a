/*
 * A mutable bean filled through its setters one field at a time. Nothing here ties the code, the
 * success flag and the value to each other.
 */
package com.alipay.drm.client.api.model;

/**
 * The answer of pullDrmValue: whether the data server answered, its result code (00 success,
 * 01 no zone, 02 no data server URL, 03 request failed), and the value with its version.
 */
public class DrmValueResult {

    /**
     * True only when the data server answered. resultCode and resultMessage then tell the outcome.
     */
    private boolean success;

    private String  resultCode;

    private String  resultMessage;

    /**
     * The server's version of stringValue.
     */
    private int     version;

    private String  stringValue;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        // Prints all five fields, stringValue included, so a logged result shows the pulled value
        // itself.
        return "DrmValueResult{success=" + success + ", resultCode=" + resultCode
               + ", resultMessage=" + resultMessage + ", version=" + version + ", stringValue="
               + stringValue + "}";
    }
}
