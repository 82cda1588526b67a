package com.alipay.drm.client.logger;

/**
 * One context per attribute read or update: the channel it came by, the data id, the result code
 * (00 success, 03 failure) and the time it took.
 */
public class ProcessLogContext {

    private long   startTime;

    private long   endTime;

    private long   elapsedTime;

    private String channel    = "";

    private String dataId     = "";

    private String resultCode = "";

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * The elapsed time is taken from the start time set before.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.elapsedTime = this.endTime - this.startTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
}
