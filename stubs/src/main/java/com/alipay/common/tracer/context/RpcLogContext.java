// Stand-in for the tracer (com.alipay.common.tracer): the log context of one RPC call.
package com.alipay.common.tracer.context;

public class RpcLogContext extends AbstractLogContext {

    private String routeRecord;

    /**
     * The route handlers the call's addresses went through, e.g. "LFR>CFS>SR".
     */
    public String getRouteRecord() {
        return routeRecord;
    }

    public void setRouteRecord(String routeRecord) {
        this.routeRecord = routeRecord;
    }
}
