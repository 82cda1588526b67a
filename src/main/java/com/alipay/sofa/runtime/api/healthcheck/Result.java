package com.alipay.sofa.runtime.api.healthcheck;

/**
 * HealthCheck result.
 */
public class Result {

    /**
     * Shared instance: every healthy() call returns this same object, so it never carries a fail
     * message.
     */
    private static final Result HEALTHY = new Result(true);
    private boolean             isHealthy;
    private String              failMsg;

    /**
     * Create a Result without fail message.
     * @param isHealthy whether the check is healthy
     */
    private Result(boolean isHealthy) {
        this.isHealthy = isHealthy;
    }

    private Result(boolean isHealthy, String failMsg) {
       this.isHealthy = isHealthy;
       this.failMsg = failMsg;
    }

    public boolean isHealthy() {
        return isHealthy;
    }

    /**
     * Always null for healthy results.
     */
    public String getFailMsg() {
        return failMsg;
    }

    /**
     * Method to create an healthy {@code Result}.
     */
    public static Result healthy() {
        return HEALTHY;
    }

    /**
     * Method to create an unhealthy {@code Result}.
     */
    public static Result unhealthy(String failMsg){
        // Each call builds a new instance; failMsg is kept as given, null included.
        return new Result(false, failMsg);
    }
}
