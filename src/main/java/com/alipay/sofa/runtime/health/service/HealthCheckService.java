/*
 * Contract for starting a health check server on a default or given port, and stopping it.
 */
package com.alipay.sofa.runtime.health.service;

public interface HealthCheckService {

    void startDefault();

    void start(int port);

    void stop();
}
