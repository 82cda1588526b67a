/* Stand-in for the outside tracer library (not served by any registry): the log context of one RPC call, on the calling side or on the serving side. */
package com.alipay.common.tracer.context;

import java.util.Map;

public class RpcLogContext extends AbstractLogContext {

    private final String       serviceName;

    private final String       methodName;

    /** the context this one was started in, whose penetrate attributes it takes on */
    private AbstractLogContext parent;

    private String             routeRecord;

    private String             protocol;

    private String             invokeType;

    private String             currentApp;

    private String             callerApp;

    private String             callerIp;

    private String             callerUrl;

    private String             targetUrl;

    private String             targetApp;

    private boolean            targetIPInCurrentHost;

    private String             clientIp;

    private Integer            clientPort;

    private int                requestSize;

    private int                clientSerializeSpan;

    private int                serverSerializeSpan;

    private int                connEstablishedSpan;

    private Long               processWaitTime;

    private final long         startTime = System.currentTimeMillis();

    private String             resultCode;

    public RpcLogContext() {
        this(null, null, null);
    }

    public RpcLogContext(String traceId, String serviceName, String methodName) {
        super(traceId);
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public void setParent(AbstractLogContext parent) {
        this.parent = parent;
    }

    /**
     * Takes on the penetrate attributes of the context the call was started in.
     */
    public void setPenetrateAttributes() {
        if (parent != null) {
            for (Map.Entry<String, String> attribute : parent.getPenetrateAttributes().entrySet()) {
                putPenetrateAttribute(attribute.getKey(), attribute.getValue());
            }
        }
    }

    /**
     * The route handlers the call's addresses went through, e.g. "LFR>CFS>SR".
     */
    public String getRouteRecord() {
        return routeRecord;
    }

    public void setRouteRecord(String routeRecord) {
        this.routeRecord = routeRecord;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public String getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    public String getCallerApp() {
        return callerApp;
    }

    public void setCallerApp(String callerApp) {
        this.callerApp = callerApp;
    }

    public void setCallerIp(String callerIp) {
        this.callerIp = callerIp;
    }

    public void setCallerUrl(String callerUrl) {
        this.callerUrl = callerUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetApp() {
        return targetApp;
    }

    public void setTargetApp(String targetApp) {
        this.targetApp = targetApp;
    }

    public void setTargetIPInCurrentHost(boolean targetIPInCurrentHost) {
        this.targetIPInCurrentHost = targetIPInCurrentHost;
    }

    public void setClinetIP(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setClientPort(Integer clientPort) {
        this.clientPort = clientPort;
    }

    public void setRequestSize(int requestSize) {
        this.requestSize = requestSize;
    }

    public void setClientSerializeSpan(int clientSerializeSpan) {
        this.clientSerializeSpan = clientSerializeSpan;
    }

    public void setServerSerializeSpan(int serverSerializeSpan) {
        this.serverSerializeSpan = serverSerializeSpan;
    }

    public int getConnEstablishedSpan() {
        return connEstablishedSpan;
    }

    public void setConnEstablishedSpan(int connEstablishedSpan) {
        this.connEstablishedSpan = connEstablishedSpan;
    }

    public void setProcessWaitTime(Long processWaitTime) {
        this.processWaitTime = processWaitTime;
    }

    /**
     * @return "00" success, "01" business exception, "02" RPC error, "03" timeout, "04" no
     *         address; null while the call runs
     */
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * The digest line of the call, as the tracer logs it when the call ends.
     */
    public String digest() {
        return getTraceId() + "," + currentApp + "," + serviceName + "," + methodName + "," + protocol + ","
               + invokeType + "," + (callerUrl != null ? callerUrl : targetUrl) + "," + targetApp + ","
               + clientIp + ":" + clientPort + "," + requestSize + "B," + clientSerializeSpan + "/"
               + serverSerializeSpan + "/" + connEstablishedSpan + "ms," + processWaitTime + ","
               + targetIPInCurrentHost + "," + resultCode + "," + (System.currentTimeMillis() - startTime)
               + "ms";
    }
}
