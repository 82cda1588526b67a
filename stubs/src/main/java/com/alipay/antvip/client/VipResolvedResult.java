/* Stand-in for the outside antvip VIP resolution client (not served by any registry): the outcome of one resolution. */
package com.alipay.antvip.client;

public class VipResolvedResult {

    private final boolean resolved;

    private final String  resolvedUrl;

    public VipResolvedResult(boolean resolved, String resolvedUrl) {
        this.resolved = resolved;
        this.resolvedUrl = resolvedUrl;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getResolvedUrl() {
        return resolvedUrl;
    }
}
