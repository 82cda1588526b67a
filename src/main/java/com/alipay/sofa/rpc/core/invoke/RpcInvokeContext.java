package com.alipay.sofa.rpc.core.invoke;

/**
 * What the calling thread sets for its next calls: a target URL that bypasses the routing (used
 * once) and a timeout.
 */
public class RpcInvokeContext {

    private static final ThreadLocal<RpcInvokeContext> CONTEXT = new ThreadLocal<RpcInvokeContext>() {
        @Override
        protected RpcInvokeContext initialValue() {
            return new RpcInvokeContext();
        }
    };

    private String targetURL;

    private Long   timeout;

    public static RpcInvokeContext getContext() {
        return CONTEXT.get();
    }

    public String getTargetURL() {
        return targetURL;
    }

    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }

    /**
     * @return the timeout in ms of this thread's calls, or null for the configured one
     */
    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }
}
