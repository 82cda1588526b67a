/*
 * Mutable holder for the facts of one HTTP call, rendered by toString() as one semicolon-separated
 * line. String fields start empty, so unset ones print as nothing rather than null, while the
 * numeric ones print 0.
 */
package com.alipay.drm.client.logger;

public class HttpLogContext {

    private String resultCode         = "";
    private long   startTime;

    private long   endTime;

    /**
     * Derived only in setEndTime and never set directly, so it stays 0 until setEndTime is called.
     */
    private long   elapsedTime;

    private String zone               = "";
    
    private String instanceId               = "";

    private String zdrmdataRestUrl      = "";

    private String dataId             = "";

    /**
     * Both versions are kept as strings and printed exactly as given.
     */
    private String requestVersion     = "";

    private String responseVersion    = "";

    private String responseEncoding   = "";

    private String httpResponseCode   = "";

    /**
     * Printed as 0 when never set.
     */
    private int    httpResponseLength;

    private String responseServer     = "";

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Setting the start after the end does not refresh elapsedTime.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Computes elapsed time from the start already stored, so setStartTime must come first. For
     * example, start 1000 and end 1250 give 250, while calling this before setStartTime leaves the
     * raw end time as the elapsed value.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.elapsedTime = this.endTime - this.startTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZdrmdataRestUrl() {
        return zdrmdataRestUrl;
    }

    public void setZdrmdataRestUrl(String zdrmdataRestUrl) {
        this.zdrmdataRestUrl = zdrmdataRestUrl;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String responseEncoding) {
        this.responseEncoding = responseEncoding;
    }

    public String getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(String httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    @Override
    public String toString() {
        // The field order here fixes the log format: result, elapsed time with an ms suffix, zone,
        // URL, data ID, instance ID, request and response versions, encoding, HTTP code, length
        // and server. The last field has no trailing separator.
        StringBuilder sb = new StringBuilder();
        sb.append(resultCode).append(";");
        // The start and end times are never printed; only their difference is.
        sb.append(elapsedTime).append("ms;");
        sb.append(zone).append(";");
        sb.append(zdrmdataRestUrl).append(";");
        sb.append(dataId).append(";");
        sb.append(instanceId).append(";");
        sb.append(requestVersion).append(";");
        sb.append(responseVersion).append(";");
        sb.append(responseEncoding).append(";");
        sb.append(httpResponseCode).append(";");
        sb.append(httpResponseLength).append(";");
        sb.append(responseServer);
        return sb.toString();
    }

    public String getRequestVersion() {
        return requestVersion;
    }

    public void setRequestVersion(String requestVersion) {
        this.requestVersion = requestVersion;
    }

    public String getResponseVersion() {
        return responseVersion;
    }

    public void setResponseVersion(String responseVersion) {
        this.responseVersion = responseVersion;
    }

    public int getHttpResponseLength() {
        return httpResponseLength;
    }

    public void setHttpResponseLength(int httpResponseLength) {
        this.httpResponseLength = httpResponseLength;
    }

    public String getResponseServer() {
        return responseServer;
    }

    public void setResponseServer(String responseServer) {
        this.responseServer = responseServer;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

}
