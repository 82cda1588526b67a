/*
 * Base class for the remoting request processors: handleRequest runs the subclass's
 * doHandleRequest and catches and logs any Exception, so a failing handler never throws back to
 * the caller. A request the pool refuses is only logged. Each processor holds an Executor that
 * TRServer replaces with its own pool through setExecutor and shuts down on stop.
 */
package com.alipay.drm.client.assembly.tr;

import com.alipay.drm.client.logger.DrmLogger;
import com.taobao.remoting.RequestProcessor;

import java.util.concurrent.Executor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * DRM客户端TR消息处理父类，所有TR的消息处理子类都需要继承
 *
 */
public abstract class AbstractDrmRequestProcessor<T> implements RequestProcessor<T> {

    /**
     * 异步线程池
     */
    private Executor executor = new ThreadPoolTaskExecutor();

    /*
     * (non-Javadoc)
     * @see com.taobao.remoting.RequestProcessor#handleRequest(java.lang.Object, com.taobao.remoting.RequestProcessor.AppResponseOutput)
     */
    public void handleRequest(T appRequest, AppResponseOutput out) {
        try {
            // Only Exception is caught here; an Error thrown by the subclass still propagates.
            doHandleRequest(appRequest, out);
        } catch (Exception e) {
            DrmLogger.log_monitor.error("Handle TR request exception："
                    + appRequest, e);
        }
    }

    /**
     * Subclasses do the real work and may throw; handleRequest is the only caller shown and it
     * absorbs the failure.
     */
    protected abstract void doHandleRequest(T appRequest, AppResponseOutput out)
            throws Exception;

    /*
     * (non-Javadoc)
     * @see com.taobao.remoting.RequestProcessor#onRejectedExecutionException(java.lang.Object, com.taobao.remoting.RequestProcessor.AppResponseOutput)
     */
    public void onRejectedExecutionException(T appRequest, AppResponseOutput out) {
        // The rejected request and its response output are not used, so nothing is written back to
        // the caller.
        DrmLogger.log_monitor
                .error("DRM client TR thread pool rejected request! ");
    }

    /**
     * @return the executor
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * @param executor
     *            the executor to set
     */
    public void setExecutor(Executor executor) {
        // TRServer calls this during registration to swap in a configured pool.
        this.executor = executor;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // The reflective output also lists the executor field.
        return ToStringBuilder.reflectionToString(this);
    }

}
