/*
 * Wraps a remoting DefaultServer on a port. The default is 9877; the drm_tr_port system property
 * is read at construction, and setPort can change the port before start. start creates and starts
 * the server at most once, then registers the built-in get and set processors, each with its own
 * thread pool. stop stops the server, shuts those pools down and drops the built-in processors, so
 * a later start does not register them twice. start and stop are synchronized and log failures
 * instead of throwing. afterPropertiesSet lets a Spring container trigger start.
 */
package com.alipay.drm.client.assembly.tr;

import com.alipay.drm.client.logger.DrmLogger;
import com.taobao.remoting.Server;
import com.taobao.remoting.impl.DefaultServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * DRM T-REMOTING服务封装
 *
 */
public class TRServer implements InitializingBean {

    /**
     * tr server
     */
    private Server remotingServer;

    /**
     * 消息处理器
     */
    private List<AbstractDrmRequestProcessor<?>> processors = new ArrayList<AbstractDrmRequestProcessor<?>>();

    /**
     * 默认端口
     */
    private int port = 9877;

    /**
     * The port property is applied here, so a later setPort call wins over it. start uses whatever
     * port is set at that moment.
     */
    public TRServer() {
        setPortFromSystemProperty();
    }

    /**
     * 启动server
     */
    public synchronized void start() {
        try {
            // A second start while the server is running only logs an error.
            if (null == remotingServer) {
                remotingServer = new DefaultServer(port);
                remotingServer.start();
                // Processors are registered after the server has started; registerProcessors needs
                // remotingServer to be non-null.
                registerProcessors();
                if (DrmLogger.log_boot.isInfoEnabled()) {
                    DrmLogger.log_boot.info("DRM TR server started, port: "
                            + port);
                }
            } else {
                DrmLogger.log_boot
                        .error("DRM TR Server was already started!");
            }
        } catch (Throwable e) {
            // 不影响应用启动
            DrmLogger.log_boot.error("DRM TR server started failed!", e);
        }
    }

    /**
     * 关闭
     */
    public synchronized void stop() {
        // The finally block clears remotingServer even if stopping throws, so a later start always
        // builds a fresh server.
        try {
            if (null != remotingServer) {
                remotingServer.stop();
                // The processors' pools end with the server; the next start makes new ones and
                // adds the built-in processors again.
                for (Iterator<AbstractDrmRequestProcessor<?>> it = processors.iterator(); it.hasNext();) {
                    AbstractDrmRequestProcessor<?> processor = it.next();
                    // Only ThreadPoolTaskExecutor pools are shut down; any other Executor set from
                    // outside is left running.
                    if (processor.getExecutor() instanceof ThreadPoolTaskExecutor) {
                        ((ThreadPoolTaskExecutor) processor.getExecutor()).shutdown();
                    }
                    // Processors of other types, for example ones supplied through setProcessors,
                    // stay in the list and are registered again with a new pool on the next start.
                    // Iterator.remove avoids a ConcurrentModificationException during the loop.
                    if (processor instanceof AttributeGetRequestProcessor
                        || processor instanceof AttributeSetRequestProcessor) {
                        it.remove();
                    }
                }
                if (DrmLogger.log_monitor.isInfoEnabled()) {
                    DrmLogger.log_monitor.info("DRM TR server stopped");
                }
            } else {
                DrmLogger.log_monitor
                        .error("DRM TR server hasn't started, can't be stopped!");
            }
        } catch (Throwable e) {
            DrmLogger.log_monitor.error("DRM TR server stopped exception!", e);
        } finally {
            // Runs even when remotingServer was already null, which is harmless.
            this.remotingServer = null;
        }
    }

    public void setPort(int port) {
        // Accepts 256 through 65535. For example, 80 or 70000 keeps the current port and only logs
        // a warning.
        if (port > 255 && port <= 65535) {
            this.port = port;
        } else {
            DrmLogger.log_monitor.warn("Port must between 255 and 65535");
        }
    }

    /**
     * Each call appends another get and set processor before registering the whole list. It is
     * meant to run once per start, matched by the removal in stop.
     */
    public void registerProcessors() {
        // 属性查询
        this.processors.add(new AttributeGetRequestProcessor());
        // 属性更新
        this.processors.add(new AttributeSetRequestProcessor());
        // 注册请求处理器
        for (AbstractDrmRequestProcessor<?> requestProcessor : this.processors) {
            // Every processor in the list gets a new pool: 10 core threads and up to 50. Threads
            // beyond 10 are added only once the queue of 500 tasks is full, and idle extra threads
            // end after 30 seconds.
            ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
            threadPoolTaskExecutor.setCorePoolSize(10);
            threadPoolTaskExecutor.setMaxPoolSize(50);
            threadPoolTaskExecutor.setQueueCapacity(500);
            threadPoolTaskExecutor.setKeepAliveSeconds(30);
            requestProcessor.setExecutor(threadPoolTaskExecutor);
            // Initializes the pool so it can run tasks. The processor already holds the same
            // object, so the order relative to setExecutor does not matter.
            threadPoolTaskExecutor.afterPropertiesSet();
            this.remotingServer.registerProcessor(requestProcessor);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // Start failures are caught inside start, so bean initialization does not fail because of
        // them.
        this.start();
    }

    /**
     * @return the processors
     */
    public List<AbstractDrmRequestProcessor<?>> getProcessors() {
        return processors;
    }

    /**
     * @param processors
     *            the processors to set
     */
    public void setProcessors(
            List<AbstractDrmRequestProcessor<?>> processors) {
        // The supplied list is used directly; later start and stop calls add to it and remove from
        // it.
        this.processors = processors;
    }

    private void setPortFromSystemProperty() {
        String drm_tr_port = System.getProperty("drm_tr_port");
        // A missing or blank property keeps the current port.
        if (drm_tr_port == null || drm_tr_port.trim().length() == 0) {
            return;
        }
        try {
            // parseInt does not trim, so a value such as " 9000" or "abc" is only logged. A number
            // out of range reaches setPort and gets its warning.
            int port = Integer.parseInt(drm_tr_port);
            setPort(port);
        } catch (NumberFormatException e) {
            DrmLogger.log_boot.warn("Set DRM TR port " + drm_tr_port
                    + " exception", e);
        }
    }
}
