package com.alipay.sofa.rpc.core.context;

/**
 * What a service or reference sets for one of its methods: invoke type and timeout.
 */
public class MethodSpecial {

    private String name;

    private String type;

    private long   timeout;

    private int    retries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * A method with no type is called synchronously.
     */
    public boolean isSync() {
        return type == null || "sync".equalsIgnoreCase(type);
    }

    /**
     * The form packed into a provider's URL: name._TIMEOUT=timeout.
     */
    @Override
    public String toString() {
        return name + "._TIMEOUT=" + timeout;
    }
}
