/*
 * Runs the JDK's built-in HttpServer to serve health checks at /checkService, with
 * ParameterParsingFilter in front of HealthCheckHttpHandler. start creates and starts the server
 * at most once per instance, guarded by a double check on started and a lock. stop shuts the
 * server down with a three-second grace period. Creation errors are logged rather than thrown,
 * which leaves a holder with no server.
 */
package com.alipay.sofa.runtime.health.service;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用http协议检查应用健康，请求路径为 /checkService
 *
 * 负责启动http服务
 */
public class HttpHealthCheckService implements HealthCheckService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpHealthCheckService.class);

    private static final int DEFAULT_PORT = 9500;

    private HttpServerHolder server;
    private Boolean started = false;
    private final Object lock = new Object();

    @Override
    public void stop() {
        synchronized (lock) {
            server.stopServer();
        }
    }

    @Override
    public void startDefault() {
        start(DEFAULT_PORT);
    }

    @Override
    public void start(int port) {
        if (!started) {
            synchronized (lock) {
                // The second check under the lock stops two threads that both saw started as false
                // from creating two servers.
                if (!started) {
                    server = new HttpServerHolder(port);
                    server.startServer();
                    // started becomes true even when server creation failed, so later start calls,
                    // with any port, do nothing.
                    started = true;
                }
            }
        }
    }

    class HttpServerHolder {

        private HttpServer server;
        private final int shutdownDelay = 3;

        HttpServerHolder(int port) {
            try {
                // A backlog of 0 lets the system choose its default connection queue length.
                server = HttpServer.create(new InetSocketAddress(port), 0);

                // 注册回调函数
                HttpContext contextCheckService = server.createContext("/checkService", new HealthCheckHttpHandler());
                // The filter runs before the handler, so the parameters attribute is set by the
                // time HealthCheckHttpHandler reads it.
                contextCheckService.getFilters().add(new ParameterParsingFilter());

                // A null executor selects HttpServer's default executor.
                server.setExecutor(null);
            } catch (IOException e) {
                LOGGER.error("健康检查初始化HttpServer异常!", e);
            }
        }

        /**
         * A server that could not be created (its error is logged) neither starts nor stops.
         */
        public void startServer() {
            if (server != null) {
                server.start();
            }
        }

        public void stopServer() {
            if (server != null) {
                // HttpServer.stop waits up to shutdownDelay seconds for in-progress exchanges to
                // finish before closing.
                server.stop(shutdownDelay);
            }
        }
    }
}
