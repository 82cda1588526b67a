/*
 * Holds the outcome of one heartbeat cycle for logging and metrics. HeartbeatThread fills in the
 * fields as the cycle goes on, and the two end-time setters work out request and response
 * durations from the matching start times. toString turns the record into one semicolon-separated
 * line, where the start and end timestamps appear only as those durations.
 */
package com.alipay.drm.client.logger;

public class HeartbeatLogContext {

    // 结果编码
    private String resultCode      = "";
    // 开始请求时间
    private long   startTimeRequest;
    // 结束请求时间
    private long   endTimeRequest;
    // 请求耗费时间
    private long   elapsedTimeRequest;
    // zone
    private String zone            = "";
    // 请求地址
    private String heartBeatUrl    = "";
    // 请求的数量
    private String requestCount    = "";
    // 不同数量
    private int    diffCount;
    // 返回处理开始时间
    private long   startTimeResponse;
    // 返回处理结束时间
    private long   endTimeResponse;
    // 返回处理耗费时间
    private long   elapsedTimeResponse;
    // 下一次心跳的时间
    private String nextWaitTime    = "";

    @Override
    public String toString() {
        // Writes code;zone;requestCount;requestMs;diffCount;responseMs;nextWaitTime;url with no
        // trailing separator. Unset strings print as "" and unset numbers as 0, so each field
        // keeps its position. For example, a cycle that returns early on a blank zone prints
        // "code;;;0ms;0;0ms;;". Reordering the appends shifts every later field.
        return new StringBuilder().append(this.resultCode).append(";").append(this.zone).append(";")
            .append(this.requestCount).append(";").append(elapsedTimeRequest).append("ms;")
            .append(this.diffCount).append(";").append(elapsedTimeResponse).append("ms;")
            .append(this.nextWaitTime).append(";").append(this.heartBeatUrl).toString();
    }

    public String getResultCode() {
        return resultCode;
    }

    /**
     * A later call overwrites an earlier code, so only the last code set reaches the log line.
     */
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getHeartBeatUrl() {
        return heartBeatUrl;
    }

    public void setHeartBeatUrl(String heartBeatUrl) {
        this.heartBeatUrl = heartBeatUrl;
    }

    public String getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(String requestCount) {
        this.requestCount = requestCount;
    }

    /**
     * Stays 0 unless set, as when a cycle ends before any response is processed.
     */
    public int getDiffCount() {
        return diffCount;
    }

    public void setDiffCount(int diffCount) {
        this.diffCount = diffCount;
    }

    public String getNextWaitTime() {
        return nextWaitTime;
    }

    public void setNextWaitTime(String nextWaitTime) {
        this.nextWaitTime = nextWaitTime;
    }

    public long getStartTimeRequest() {
        return startTimeRequest;
    }

    public void setStartTimeRequest(long startTimeRequest) {
        this.startTimeRequest = startTimeRequest;
    }

    public long getEndTimeRequest() {
        return endTimeRequest;
    }

    /**
     * Elapsed time is computed from the start time current at this call, so setStartTimeRequest
     * must come first. If the start is unset, the elapsed value equals the raw end timestamp. If
     * the end is never set, it stays 0.
     */
    public void setEndTimeRequest(long endTimeRequest) {
        this.endTimeRequest = endTimeRequest;
        // Recomputed on each call, so a second end time replaces the earlier duration instead of
        // adding to it.
        this.elapsedTimeRequest = this.endTimeRequest - this.startTimeRequest;
    }

    public long getElapsedTimeRequest() {
        return elapsedTimeRequest;
    }

    public long getStartTimeResponse() {
        return startTimeResponse;
    }

    public void setStartTimeResponse(long startTimeResponse) {
        this.startTimeResponse = startTimeResponse;
    }

    public long getEndTimeResponse() {
        return endTimeResponse;
    }

    /**
     * Same ordering rule as setEndTimeRequest: set the response start first.
     */
    public void setEndTimeResponse(long endTimeResponse) {
        this.endTimeResponse = endTimeResponse;
        this.elapsedTimeResponse = this.endTimeResponse - this.startTimeResponse;
    }

    public long getElapsedTimeResponse() {
        return elapsedTimeResponse;
    }

}
