package com.alipay.sofa.rpc.api;

/**
 * What a generic call sets for itself, passed as the last argument of
 * {@link GenericService#$genericInvoke}: its timeout.
 */
public class GenericContext {

    /** a context that sets nothing */
    public static final GenericContext EMPTY_GENERIC_CONTEXT = new GenericContext();

    private long                       clientTimeout;

    /**
     * @return the call's timeout in ms; 0 or less for the reference's
     */
    public long getClientTimeout() {
        return clientTimeout;
    }

    public void setClientTimeout(long clientTimeout) {
        this.clientTimeout = clientTimeout;
    }
}
